/*
 * Looks up one data-model record by id and returns a JSON summary with its id, number and name,
 * plus the app id and two ids split out of its comma-separated business-extension field. If no
 * record has that id, the id is treated as a resource main-data id, mapped to a data-model main id
 * through DataModelHelper, and the lookup is retried once with the mapped id. A single shared
 * instance is handed out by get().
 */
package kd.epm.epbs.business.integratedmode;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.Map;
import java.util.Stack;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * @Description 模型扩展信息获取
 */
public class mdModelExt {

    private static mdModelExt instance;

    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static mdModelExt get() {
        return instance == null ? instance = new mdModelExt() : instance;
    }

    /**
     * 获取模型业务扩展信息
     */
    public JSONObject queryDataModelBizExt(Long dataModelId) {
        JSONObject result = new JSONObject();
        String select = String.join(",", EpdmDatamodelEnum.id.s(), EpdmDatamodelEnum.number.s(),
                EpdmDatamodelEnum.name.s(), EpdmDatamodelEnum.bizext.s(), EpdmDatamodelEnum.appid.s());
        // A null result here sends control to the fallback lookup through getDataModelMainId.
        DynamicObject dmModelDyn = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), select,
                new QFilter(EpdmDatamodelEnum.id.s(), "=", dataModelId).toArray());
        if (dmModelDyn == null) {
            // 数据可能是资源主数据id，需要转换下
            Long dataModelMainId = getDataModelMainId(dataModelId);
            // 有可能直接传入的是主数据
            dmModelDyn = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), select,
                    new QFilter(EpdmDatamodelEnum.id.s(), "=", dataModelMainId).toArray());
        }
        if (dmModelDyn != null) {
            result.put("id", dmModelDyn.getLong("id"));
            result.put("number", dmModelDyn.getString("number"));
            result.put("name", dmModelDyn.getString("name"));
            String bizExt = dmModelDyn.getString(EpdmDatamodelEnum.bizext.s());
            if (StringUtils.isNotEmpty(bizExt)) {
                String[] bizExts = bizExt.split(",");
                // Example: bizext "11,22,33" gives modelId 11 and busModelId 33; the middle part
                // is never read. With fewer than three parts, app, modelId and busModelId are all
                // left out.
                if (bizExts.length >= 3) {
                    result.put("app", dmModelDyn.getString(EpdmDatamodelEnum.appid.s()));
                    result.put("modelId",IDUtils.toLong(bizExts[0]));
                    result.put("busModelId",IDUtils.toLong(bizExts[2]));
                }
            }

            return result;
        }

        // Reached when neither lookup matched, including when the mapping had no entry and the
        // retry ran with a null id.
        return null;
    }

    /**
     * Wraps the single id in a collection for the batch helper and returns its mapped id, or null
     * when the map is null or has no entry for it.
     */
    Long getDataModelMainId(Long resMainId) {
        Collection<Long> resMainIds = new Stack<>();
        resMainIds.add(resMainId);
        Map<Long, Long> dataModelMainIdMap = DataModelHelper
                .getDataModelMainIdMap(resMainIds);
        return (dataModelMainIdMap != null) ? dataModelMainIdMap.get(resMainId) : null;
    }

}
