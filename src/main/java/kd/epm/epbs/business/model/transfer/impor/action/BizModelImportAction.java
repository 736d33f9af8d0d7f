/*
 * Adjusts a business model record copied from a source model before it is saved into the target
 * model, as the base import action's setExtInfo hook. Records that were enabled are noted in the
 * context, and every record gets enable set to "2". Each record also has its data model and vla
 * account ids zeroed and its cube number set. The comma-separated dimension ids in priority and
 * entity ids in uniquecheck are remapped through the context's old-to-new id map.
 */
package kd.epm.epbs.business.model.transfer.impor.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.util.StringUtils;

public abstract  class BizModelImportAction extends BaseImportAction {

    public BizModelImportAction(ModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(importContext, entityKey, dynamicObjects);
    }

    @Override
    protected void setExtInfo(DynamicObject newDy){
        super.setExtInfo(newDy);
        ModelImportContext importContext = getImportContext();
        // 记录已启用的模型，导入时在目标模型中先置为禁用
        if ("1".equals(newDy.getString("enable"))) {
            importContext.getEnableBizModelIdSet().add(newDy.getLong("id"));
        }

        newDy.set("enable", "2");
        newDy.set("datamodelid", 0L);
        newDy.set("vlaaccountid", 0L);

        String modelType = newDy.getString("type");
        if (BizModelTypeEnum.isMuitlModel(modelType)) {
            newDy.set("cubenumber", BizModelServiceHelper.getNewBizModelCubeNumber(newDy));
        } else {
            // Types that are not multidimensional get a single-space cube number.
            newDy.set("cubenumber", " ");
        }
        
        // 优先级中的维度id也需要转换
        String priority = newDy.getString("priority");
        if (StringUtils.isNotBlank(priority)) {
            String[] ids = priority.split(",");
            String metaDataEntity = importContext.getModelCache().getMetaDataEntity("epbs_dimension");
            Map<Long, Long> oldNewIdMap = getImportContext().getOldNewIdMap().get(metaDataEntity);
            // With no id map for the dimension entity, the whole priority value is cleared rather
            // than kept with old ids.
            if (oldNewIdMap != null) {
                List<String> idList = getNewIds(ids, oldNewIdMap);
                newDy.set("priority", String.join(",", idList));
            } else {
                newDy.set("priority", "");
            }
        }
        
        // 模型中的唯一校验实体字段值也需要处理
        String uniquecheck = newDy.getString("uniquecheck");
        if (StringUtils.isNotBlank(uniquecheck)) {
            String[] ids = uniquecheck.split(",");
            String metaDataEntity = importContext.getModelCache().getMetaDataEntity("epbs_relationmodelentity");
            Map<Long, Long> oldNewIdMap = getImportContext().getOldNewIdMap().get(metaDataEntity);
            if (oldNewIdMap != null) {
                List<String> idList = getNewIds(ids, oldNewIdMap);
                newDy.set("uniquecheck", String.join(",", idList));
            } else {
                newDy.set("uniquecheck", "");
            }
        }
    }

    /**
     * Trims and parses each id, then maps it. Non-numeric ids and ids with no mapping are dropped.
     * For example, "101, x,102" with the map {101→501} gives ["501"].
     */
    private List<String> getNewIds(String[] ids, Map<Long, Long> oldNewIdMap) {
        List<String> idList = new ArrayList<>(ids.length);
        for (String id : ids) {
            try {
                Long newId = oldNewIdMap.get(Long.parseLong(id.trim()));
                if (newId != null) {
                    idList.add(String.valueOf(newId));
                }
            } catch (NumberFormatException ignored) {
                // 非数字的id直接跳过
            }
        }
        return idList;
    }

}
