/*
 * Stores and updates distribution notices in epbs_mc_scheme_notice through the platform's data
 * services, using one shared instance. saveNewList turns beans into new rows in state NEW and
 * saves them in one call. updateSingleStatus loads the rows matching all five keys, then sets
 * their state and modification time. queryList reads rows back into beans, so a bean filled there
 * carries the state's code string, not the enum.
 */
package kd.epm.epbs.business.erp.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;

/**
 * Distribution notices (entity epbs_mc_scheme_notice): saved when a subsystem is told of a batch, then
 * moved through their states.
 */
public class McSchemeNoticeService {

    public static final String ENTITY = "epbs_mc_scheme_notice";
    /**
     * These are the columns read into a bean; updateSingleStatus adds modifytime so that it can be
     * set on the loaded rows.
     */
    private static final String FIELDS = "id,scheme,batchid,tarmodel,tarbizmodel,tenantinfo,status,msg";

    private static final McSchemeNoticeService INSTANCE = new McSchemeNoticeService();

    public static McSchemeNoticeService getInstance() {
        return INSTANCE;
    }

    /** Saves each notice as new (state NEW) and answers with their ids. */
    public CustomApiResult<Object> saveNewList(List<McSchemeNoticeBean> notices) {
        // notices must not be null. An empty list still reaches the save call, with an empty
        // array.
        List<DynamicObject> rows = new ArrayList<>(notices.size());
        for (McSchemeNoticeBean bean : notices) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("scheme", bean.getSchemeId());
            row.set("batchid", bean.getBatchId());
            row.set("tarmodel", bean.getTarModelId());
            row.set("tarbizmodel", bean.getTarBizModelId());
            row.set("tenantinfo", bean.getTenantInfo());
            // The bean's own status is ignored: every saved notice starts as NEW.
            row.set("status", McSchemeNoticeStatusEnum.NEW.getCode());
            row.set("msg", bean.getMsg());
            // now() is read once per row, so rows of one call may carry slightly different
            // creation times.
            row.set("createtime", TimeServiceHelper.now());
            rows.add(row);
        }
        // The save result becomes the success payload; the beans' ids are neither read nor updated
        // here.
        return CustomApiResult.success(SaveServiceHelper.save(rows.toArray(new DynamicObject[0])));
    }

    /** Sets the state of the notice of this scheme, batch, target model, business model and tenant. */
    public void updateSingleStatus(Long schemeId, Long batchId, Long tarModelId, Long tarBizModelId, String tenantInfo,
                                   McSchemeNoticeStatusEnum status) {
        // The five conditions are joined with and, so a row changes only when scheme, batch, both
        // models and tenant all match. Every matching row is updated; with no match, the save call
        // gets an empty array.
        QFilter filter = new QFilter("scheme", "=", schemeId);
        filter.and("batchid", "=", batchId);
        filter.and("tarmodel", "=", tarModelId);
        filter.and("tarbizmodel", "=", tarBizModelId);
        filter.and("tenantinfo", "=", tenantInfo);
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, FIELDS + ",modifytime", filter.toArray());
        for (DynamicObject row : rows) {
            // A null status writes a null state instead of being skipped.
            row.set("status", status == null ? null : status.getCode());
            row.set("modifytime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(rows);
    }

    /** The notices the filter selects, at most top of them (-1: all). */
    public List<McSchemeNoticeBean> queryList(QFilter filter, int top) {
        // Rows come sorted by id. filter must not be null, because toArray is called on it.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, FIELDS, filter.toArray(), "id", top);
        List<McSchemeNoticeBean> beans = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            McSchemeNoticeBean bean = new McSchemeNoticeBean();
            bean.setId(row.getLong("id"));
            bean.setSchemeId(row.getLong("scheme"));
            bean.setBatchId(row.getLong("batchid"));
            bean.setTarModelId(row.getLong("tarmodel"));
            bean.setTarBizModelId(row.getLong("tarbizmodel"));
            bean.setTenantInfo(row.getString("tenantinfo"));
            bean.setStatus(row.getString("status"));
            bean.setMsg(row.getString("msg"));
            beans.add(bean);
        }
        return beans;
    }
}
