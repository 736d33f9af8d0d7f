/*
 * Records each deployment of an integrated model: a deploy appends a row with the next version
 * number, the model serialized as JSON, the target table name and a description from comparing
 * with the latest earlier row. deploy(UiData) only derives the table name and hands off to
 * deploy(UiData, String), which queries earlier rows, builds the new record and saves it with an
 * operation log entry.
 */
package kd.epm.epbs.business.integratedmode;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.TXUtils;

public class IntegratedModeDeployManageHelper {


    /**
     * Entity holding the deployment rows; also used as the target of the operation log.
     */
    public static final String BASEDATA_ID = "epdm_dm_deploy_manage_t";

    public static final String FORM_ID = "epdm_dm_deploy_manage";

    /**
     * 保存集成模型部署记录
     */
    public static void deploy(UiData data) {

        // Example: number "sales" gives "t_epdm_sales"; "EPDM_sales" passes the case-insensitive
        // prefix test and gives "t_EPDM_sales" with its case kept.
        String table = "t_" + (data.getNumber().toLowerCase().startsWith("epdm") ? data.getNumber() : "epdm_" + data.getNumber());
        deploy(data, table);
    }

    /**
     * 保存集成模型部署记录
     */
    public static void deploy(UiData data, String table) {

        QFilter filter = new QFilter("linkedmodelid", "=", IDUtils.toLong(data.getId()));
        // Rows are sorted by version, so the last one is taken as the latest deployment.
        DynamicObjectCollection result = QueryServiceHelper.query(BASEDATA_ID,
                "version, content", new QFilter[]{filter}, "version");

        int version = 1;
        String description = ResManager.loadKDString("首次部署", "IntegratedModeDeployManageHelper_1", "epm-epml-business", new Object[0]);
        if (!result.isEmpty()) {

            DynamicObject old = result.get(result.size() - 1);
            // Example: latest version 3 gives 4; with no earlier rows the version stays 1 with the
            // first-deploy description.
            version = old.getInt("version") + 1;

            UiData data_old = JSONUtils.parse(old.getString("content"), UiData.class);
            // If the stored content parses to null, the version still increases but the
            // first-deploy description is kept.
            if (data_old != null) {
                FlowNodeSerialize lastNode_old = IntegratedModeConverter.getLastNode(data_old);
                FlowNodeSerialize lastNode_new = IntegratedModeConverter.getLastNode(data);

                List<TableField> fields_old = IntegratedModeUtils.getFields(lastNode_old, data_old.getFlowNodes(), data_old.getFlowEdges());
                List<TableField> fields_new = IntegratedModeUtils.getFields(lastNode_new, data.getFlowNodes(), data.getFlowEdges());

                // Only the counts of fields reached from each last flow node are compared, so
                // swapping one field for another is described as a redeploy.
                if (fields_new.size() > fields_old.size()) {
                    description = ResManager.loadKDString("增加字段", "IntegratedModeDeployManageHelper_2", "epm-epml-business", new Object[0]);
                } else if (fields_new.size() < fields_old.size()) {
                    description = ResManager.loadKDString("删除字段", "IntegratedModeDeployManageHelper_3", "epm-epml-business", new Object[0]);
                } else {
                    description = ResManager.loadKDString("重新部署", "IntegratedModeDeployManageHelper_4", "epm-epml-business", new Object[0]);
                }
            }
        }

        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject(BASEDATA_ID);
        // A new global id per deploy means every deploy adds a row and none is overwritten.
        Long id = DB.genGlobalLongId();
        cfg.set("id", id);
        cfg.set("table", table);

        cfg.set("createrfield", RequestContext.get().getCurrUserId());
        cfg.set("createdatefield", new Date());
        cfg.set("linkedmodelid", data.getId());
        cfg.set("version", version);

        cfg.set("content", JSONUtils.toString(data));
        cfg.set("description", description);

        // The save and the log entry are issued together inside the block given to
        // TXUtils.requiresNew.
        TXUtils.requiresNew(tx -> {

            SaveServiceHelper.save(new DynamicObject[]{cfg});

            // 记录日志
            OperationLogUtil.writeLog(EpbsIntegratedModelHelper.APP_ID, BASEDATA_ID,
                    OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber(data.getNumber()));
        });
    }


}
