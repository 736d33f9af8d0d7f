/*
 * Remaps the reference id of an imported field-definition record to the id its referenced object
 * received in the target model. The constructor resolves the entity names for views, dimensions
 * and enum items from the model cache. setExtInfo chooses which id map to use from the field's
 * data type. For dimension fields it also remaps the view ids stored in the field's JSON.
 */
package kd.epm.epbs.business.model.transfer.impor.action;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.field.service.FieldManageService;
import kd.epm.epbs.business.model.transfer.context.ModelContext;
import kd.epm.epbs.common.enums.model.ModelFieldDataTypeEnum;

public class FieldManageImportAction extends BaseImportAction {
    private String viewFormId;
    private String dimFormId;
    private String enumFormId;

    public FieldManageImportAction(ModelContext modelContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(modelContext, entityKey, dynamicObjects);
        this.viewFormId = modelContext.getModelCache().getMetaDataEntity("epbs_struct_view");
        this.dimFormId = modelContext.getModelCache().getMetaDataEntity("epbs_dimension");
        this.enumFormId = modelContext.getModelCache().getMetaDataEntity("epbs_enum_item");
    }

    protected String getViewFormId() {
        return viewFormId;
    }

    @Override
    protected void setExtInfo(DynamicObject newDy) {
        super.setExtInfo(newDy);
        // 修改关联的id
        Map<String, Map<Long, Long>> oldNewIdMap = getImportContext().getOldNewIdMap();
        long refId = newDy.getLong(FieldManageService.REF_ID_KEY);
        // A ref id of zero or less is left untouched.
        if (refId > 0) {
            String dataType = newDy.getString(FieldManageService.DATATYPE_KEY);
            // For any other data type the lookup uses an empty key and, unless a map is stored
            // under it, resets the ref id to 0.
            String formId = "";
            if (ModelFieldDataTypeEnum.BASEDATA.getCode().equals(dataType)) {
                formId = "epbs_basedataobject";
            } else if (ModelFieldDataTypeEnum.ENUMTP.getCode().equals(dataType)) {
                formId = enumFormId;
            } else if (ModelFieldDataTypeEnum.DIMENSION.getCode().equals(dataType)) {
                formId = dimFormId;
                Map<Long, Long> viewIdMap = oldNewIdMap.getOrDefault(getViewFormId(), Collections.emptyMap());
                // View ids are mapped in order and unmapped ones become 0. For example, [11, 12]
                // with {11→91} gives [91, 0].
                List<Long> viewIds = FieldManageService.getJSonValue(newDy, FieldManageService.DIM_VIEWS_KEY)
                        .toJavaList(Long.class).stream()
                        .map(e->viewIdMap.getOrDefault(e, 0L))
                        .collect(Collectors.toList());
                // The JSON value is replaced by an object that holds only the views key.
                newDy.set(FieldManageService.JSON_KEY, JSONObject.toJSONString(Collections.singletonMap(FieldManageService.DIM_VIEWS_KEY, viewIds)));
            }
            // A ref id missing from the chosen map becomes 0.
            Long newId = oldNewIdMap.getOrDefault(formId, Collections.emptyMap()).getOrDefault(refId, 0L);
            newDy.set(FieldManageService.REF_ID_KEY, newId);
        }
    }
}
