/*
 * Pushes an edited model field's definition into every data-model field that references it,
 * validates each reference, and then saves the references and the field together.
 * syncDataModelAndSave gets the references through a FieldManageService that is created lazily for
 * the bean's model id. It passes them to check(), which rewrites each reference row from the bean
 * and validates it with the save action the subclass supplies. Both saves then run in one
 * transaction, and the model cache is invalidated afterwards. The class is Serializable so a
 * background task can receive it as a serialized parameter.
 */
package kd.epm.epbs.business.model.field.service;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.action.BizModelModelSaveAction;
import kd.epm.epbs.business.model.field.entity.FieldManageBean;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.ModelFieldDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.TXUtils;

/**
 * @Description 多线程操作数据模型并执行保存操作
 */
public abstract class FieldManageSyncSaveAction implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The edited field definition; every value written into the reference rows comes from it.
     */
    private FieldManageBean fieldManageBean;
    /**
     * Null until getFieldManageService first builds it for the bean's model id.
     */
    protected FieldManageService fieldManageService;

    public FieldManageSyncSaveAction(FieldManageBean fieldManageBean) {
        this.fieldManageBean = fieldManageBean;
    }

    public FieldManageBean getFieldManageBean(){
        return this.fieldManageBean;
    }

    /**
     * Supplied by subclasses; the returned action validates one reference row against its owning
     * data model.
     */
    protected abstract BizModelModelSaveAction getBizModelModelSaveAction(DynamicObject bizmodel, DynamicObject dimRefDy);
    /**
     * 批操数据模型安全性校验
     *
     * @param dataList 数据模型引用字段
     */
    protected void check(FieldManageBean fieldManageBean, Collection<DynamicObject> dataList) {
        // 数据模型安全性校验
        EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(fieldManageBean.getModelId());
        // Each row is one data-model field that references the edited field; its "bizmodel" object
        // is read directly, so it must be present.
        for (DynamicObject dimRefDy : dataList) {
            // 数据模型Bean
            BizModelBean bizModelBean = modelCache.getBizModelById(dimRefDy.getLong("bizmodel_id"));
            // 数据模型
            DynamicObject bizmodel = dimRefDy.getDynamicObject("bizmodel");
            // 已启用提示不能编辑
            if (bizmodel.getBoolean("enable")) {
                // Throwing here stops the whole sync before the transaction starts, so no
                // reference and not the field itself is saved.
                throw new KDBizException(String.format(ResManager.loadKDString("数据模型“%s”已启用，不允许修改字段。", "FieldManageSyncSaveAction_1",
                        "epm-epbs-business", new Object[0]), bizmodel.getString("name")));
            }
            // Plain types copy their code into "datatye"; dimension and base-data fields are
            // stored as strings and get a typed relation instead.
            ModelFieldDataTypeEnum dataType = fieldManageBean.getDataType();
            // Stays NOTHING unless the field is a dimension or base-data field.
            String relationType = RelationTypeEnum.NOTHING.getType();
            if(dataType != ModelFieldDataTypeEnum.DIMENSION && dataType != ModelFieldDataTypeEnum.BASEDATA){
                // 设置字段类型
                dimRefDy.set("datatye", dataType.getCode());
            }else{
                dimRefDy.set("datatye", BizModelErDataTypeEnum.STRING.getCode());
                relationType = dataType == ModelFieldDataTypeEnum.DIMENSION ? RelationTypeEnum.DIMLIB.getType() : RelationTypeEnum.BASICDATA.getType();
                // Member views are rebuilt only when a dimension id is set; with id 0 the row's
                // existing "dimmembers" entries are left untouched.
                if(fieldManageBean.getDimensionId() != 0L){
                    DynamicObjectCollection dys = dimRefDy.getDynamicObjectCollection("dimmembers");
                    // Cleared first so the bean's views replace the old entries rather than being
                    // appended; each view id goes into both "view_id" and "view".
                    dys.clear();
                    for(Long viewId : fieldManageBean.getViewIds()){
                        DynamicObject dynamicObject = dys.addNew();
                        dynamicObject.set("view_id", viewId);
                        dynamicObject.set("view", viewId);
                    }
                }

            }
            dimRefDy.set("name", fieldManageBean.getName());
            dimRefDy.set("description", fieldManageBean.getDescription());
            // 关联类型
            dimRefDy.set("type", relationType);
            // Written for every data type, so a non-dimension field gets the bean's dimension id
            // (possibly 0) as well.
            dimRefDy.set("dimension", fieldManageBean.getDimensionId());
            dimRefDy.set("dimension_id", fieldManageBean.getDimensionId());
            dimRefDy.set("ismustinput", fieldManageBean.isMustInput());

            boolean isDynamicCalc = false;
            // The data type decides which flag counts: a type that supports metric dynamic
            // calculation uses isMetricDynamicCalc, any other type uses isDynamicCalc.
            if(fieldManageBean.getDataType().isSupportMetricDynamicCalc()){
                isDynamicCalc = fieldManageBean.isMetricDynamicCalc();
            }else{
                isDynamicCalc = fieldManageBean.isDynamicCalc();
            }
            dimRefDy.set("aggoprttype",  isDynamicCalc ? BizModelStorageTypeEnum.DYNAMIC_CALC.getValue() : BizModelStorageTypeEnum.STORED.getValue());
            // 枚举、长度、是否指标; the size defaults first, as the field's own row gets them
            FieldManageService.applyFieldSizeDefault(fieldManageBean);
            dimRefDy.set("enum", fieldManageBean.getEnumId());
            dimRefDy.set("fieldsize", fieldManageBean.getFieldSize());
            dimRefDy.set("ismetric", fieldManageBean.isMetric());

            // Validation runs after all values are set, so it sees the new definition; an empty
            // map is passed as its extra context.
            BizModelModelSaveAction saveAction = getBizModelModelSaveAction(bizmodel, dimRefDy);
            saveAction.validateAndResetRefField(bizModelBean, Collections.emptyMap(), dimRefDy);
        }
    }

    /**
     * Lazy and unsynchronized; the first call fixes the service to the bean's model id.
     */
    protected FieldManageService getFieldManageService() {
        if (fieldManageService == null){
            fieldManageService = new FieldManageService(fieldManageBean.getModelId());
        }

        return fieldManageService;
    }

    /**
     * 同步数据模型字段
     */
    public EpbsOperationResult<Void> syncDataModelAndSave() {
        EpbsOperationResult<Void> result = new EpbsOperationResult<>();
        // The reference rows for this field id; check() edits these same objects, and they are
        // what gets saved below.
        Map<Object, DynamicObject> map = getFieldManageService().queryDataModelRefField(fieldManageBean.getId());
        // The referencing fields are checked and updated first; the field itself is saved even
        // when nothing refers to it.
        if (MapUtils.isNotEmpty(map)) {
            // Skipped when nothing references the field; the field itself is still saved below.
            check(fieldManageBean, map.values());
        }
        // 同步模型字段
        TXUtils.required(tx -> {
            // References and the field are saved in one required transaction, so a failure in
            // either rolls back both.
            SaveServiceHelper.save(map.values().toArray(new DynamicObject[0]));
            getFieldManageService().batchSave(Collections.singletonList(fieldManageBean));
        });
        // Runs only after the transaction succeeds, so later reads rebuild the model from the
        // saved data.
        EpbsModelCacheHelper.invalidateModelKeyById(fieldManageBean.getModelId());
        // Carries no data; failures surface as exceptions, not through this result.
        return result;
    }

}
