/*
 * Stores and reads one text value per current user, record id and form id in epbs_userformconfig.
 * getUserFormConfig finds the row for that triple. saveConfig creates or updates the row under a
 * distributed lock, and getConfig parses the stored text back into the requested type.
 */
package kd.epm.epbs.business.userSelect;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.user.UserFormConfigBean;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * <h1>用户表单配置服务类</h1>
 */
public class UserFormConfigHelper {

    /**
     * 加载某一用户表单配置
     * @param config
     * @return
     */
    public static DynamicObject getUserFormConfig(UserFormConfigBean config) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and("recordid", "=", config.getRecordId());
        filter.and("formid", "=", config.getFormId());
        return BusinessDataServiceHelper.loadSingle("epbs_userformconfig", "id,user,recordid,formid,isolatesign,modifytime,json", filter.toArray());
    }

    /**
     * 保存用户表单配置 Value如果是字符串将直接保存到文本字段，非字符串将序列化存入
     * @param config
     * @param value
     */
    public static void saveConfig(UserFormConfigBean config, Object value) {
        long userId = RequestContext.get().getCurrUserId();
        // The lock key joins user, record id and form id; user 5, record 7 and form "f" give
        // "epbs/saveUserFormConfig/5_7_f". Saves for the same triple therefore run one at a time,
        // and the second finds the row the first created.
        DLock lock = DLock.create("epbs/saveUserFormConfig/" + String.join("_", String.valueOf(userId),
                String.valueOf(config.getRecordId()), config.getFormId()));
        try {
            // Waits up to 2000 ms for the lock. If it is not obtained, a business exception asks
            // the user to retry, and the finally block closes the lock in both cases.
            if (lock.tryLock(2000)) {
                DynamicObject save = getUserFormConfig(config);
                if (null == save) {
                    save = BusinessDataServiceHelper.newDynamicObject("epbs_userformconfig");
                    save.set("user", userId);
                    save.set("recordid", config.getRecordId());
                    save.set("formid", config.getFormId());
                    // isolatesign is set only when the row is created; later saves keep the stored
                    // value.
                    save.set("isolatesign", config.getIsolatesign());
                }
                // A String value is stored as is, null becomes an empty string, and anything else
                // is serialised with JSONUtils.
                String json = value instanceof String ? (String) value : (null != value ? JSONUtils.toJson(value) : "");
                save.set("json", json);
                SaveServiceHelper.save(new DynamicObject[] { save });
            } else {
                throw new KDBizException(ResManager.loadKDString("保存用户记录失败，请重试。", "UserFormConfigHelper_1", "epm-epbs-business"));
            }
        } finally {
            lock.close();
        }

    }

    /**
     * 读取用户表单配置
     * @param config
     * @param valueType
     * @param <T>
     * @return
     */
    public static <T> T getConfig(UserFormConfigBean config, Class<T> valueType) {
        DynamicObject dyn = getUserFormConfig(config);
        if (null != dyn) {
            String json = dyn.getString("json");
            // Returns null when no row exists or the stored text is empty, as after saving null.
            if (StringUtils.isNotEmpty(json)) {
                return JSONUtils.parse(json, valueType);
            }
        }
        return null;
    }

}
