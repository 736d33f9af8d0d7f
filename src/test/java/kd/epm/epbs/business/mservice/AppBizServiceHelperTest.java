/*
 * Calls the common business service in three ways: by app type, by the service enum and through
 * the proxy. Each call gets the same permission query context and must return the same model ids.
 * The data is loaded before each test into the entity store and into a SQL permission table, and
 * the current user is set to 7.
 */
package kd.epm.epbs.business.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import host.Database;
import kd.bos.exception.KDBizException;
import host.EntityStore;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.enums.AppTypeEnum;

/** The common service reached by app type, by the service enum and through the proxy; an unknown operation refused. */
class AppBizServiceHelperTest {

    /**
     * Everything is reset and reloaded before each test, so rows never pile up. User 7 holds role
     * R1 on models 1 and 3, user 8 on model 2, and R1 grants item P1 on epbs_f7 in both the emr
     * and eb apps.
     */
    @BeforeEach
    void seed() {
        EntityStore.get().clear();
        EntityStore.get().load("epbs_model", JSON.parseArray("[{id:1,number:'M1',srcappnum:'emr',appnums:',emr,'},"
                + "{id:2,number:'M2',srcappnum:'emr',appnums:',emr,'},{id:3,number:'M3',srcappnum:'eb',appnums:',eb,'}]"));
        EntityStore.get().load("perm_userrole", JSON.parseArray("[{id:1,user:7,role:'R1',org:1,dimtype:'epbs_model'},"
                + "{id:2,user:7,role:'R1',org:3,dimtype:'epbs_model'},{id:3,user:8,role:'R1',org:2,dimtype:'epbs_model'}]"));
        Database.execute("create table if not exists t_perm_rolepermdetial (froleid varchar(64), fbizappid varchar(64), "
                + "fentitytypeid varchar(64), fpermitemid varchar(64))", null);
        Database.execute("delete from t_perm_rolepermdetial", null);
        Database.execute("insert into t_perm_rolepermdetial values ('R1','emr','epbs_f7','P1'),('R1','eb','epbs_f7','P1')", null);
        RequestContext.get().setCurrUserId(7L);
    }

    /**
     * The op string picks the operation; the parameters name the entity and permission item the
     * permission query looks up.
     */
    private static EpbsContext<Object> ctx(String op) {
        Map<String, Object> param = new HashMap<>();
        param.put("entityNum", "epbs_f7");
        param.put("permItemId", "P1");
        return new EpbsContext<>(op, param);
    }

    @Test
    void dispatchesTheCommonService() {
        EpbsContext<Object> byApp = AppBizServiceHelper.invokeBizService(AppTypeEnum.EMR, ctx("QueryModelPerm"));
        // Model 3 belongs to the eb app, yet it is returned for EMR, so the result covers every
        // app in which user 7's role grants the item; model 2 is left out because only user 8
        // holds it.
        assertEquals("[1, 3]", String.valueOf(byApp.getData()));
        EpbsContext<Object> byEnum = AppBizServiceHelper.invokeBizService(AppBizServiceEnum.QueryModelPerm, ctx("QueryModelPerm"));
        assertEquals("[1, 3]", String.valueOf(byEnum.getData()));
        assertEquals("[1, 3]", String.valueOf(AppBizServiceHelper.proxy(AppTypeEnum.BG).bizCommonMethod(ctx("QueryModelPerm")).getData()));
        // An operation the common service does not know is refused with KDBizException.
        assertThrows(KDBizException.class, () -> AppBizServiceHelper.invokeBizService(AppTypeEnum.EMR, ctx("queryDims")));
    }
}
