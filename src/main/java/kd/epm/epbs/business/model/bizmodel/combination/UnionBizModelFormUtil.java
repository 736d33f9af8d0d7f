/*
 * Opens the data-model edit form in combination-model mode after checking and preparing the fields
 * it will show. Fields are grouped by source data model. Each group is first resolved against that
 * data model's existing business-model fields, and numbers are then checked for duplicates within
 * the group. The domain's control dimensions must all be present, and they are removed from the
 * result. A lone new measure field marks the bean as a non-extension model. The surviving fields
 * and the bean are serialized into the form's custom parameters.
 */
package kd.epm.epbs.business.model.bizmodel.combination;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.BizModelFieldInfoBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IUnionBizModelField;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.Pair;

public class UnionBizModelFormUtil {

	/**
	 * Convenience entry for creation mode, so no existing model id is required.
	 */
	public static  void openAddNewUnionBizModelForm(IFormView formView, long modelId,  long domainId, UnionModelBean unionModelBean, List<UnionBizModelField> unionBizModelFieldList) {
		openUnionBizModelForm(formView, modelId, domainId, unionModelBean, unionBizModelFieldList, true);
	}

	public static  void openUnionBizModelForm(IFormView formView, long modelId,  long domainId, UnionModelBean unionModelBean, List<UnionBizModelField> unionBizModelFieldList,
											 boolean isAddNew) {
		EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
		// 将当前模型id作为数据模型的编辑参数传递
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(modelCache.getMetaDataEntity("epbs_datamodel_edit"));
		OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, formView, formView.getFormShowParameter().getAppId());
		formShowParameter.setCaption(ResManager.loadKDString("组合模型", "UnionBizModelFormUtil_1", "epm-epbs-business"));
		formShowParameter.setCustomParam("modelId", modelId);
		formShowParameter.setCustomParam("businessdomainid", domainId);
		formShowParameter.setCustomParam("isUnionModel", true);
		// In edit mode the combination bean must carry the id of the model being edited; 0 is read
		// as unset and stops the form from opening.
		if (!isAddNew) {
			if (unionModelBean.getBizModelId() == 0) {
				throw new KDBizException(ResManager.loadKDString("请传模型ID", "UnionBizModelFormUtil_2", "epm-epbs-business"));
			}
			formShowParameter.setCustomParam("id", unionModelBean.getBizModelId());
		}

		// Checking happens before anything is shown, so a KDBizException here means no form opens.
		// It can also clear the bean's extension flag, which is why the bean is serialized only
		// after this call.
		Collection<UnionBizModelField> unionBizFieldCollection = getUnionBizModelFieldList(unionModelBean, modelCache, domainId, unionBizModelFieldList);
		// The map's values view is copied into an ArrayList so a plain list is serialized.
		formShowParameter.setCustomParam("unionBizModelFieldList", ObjectSerialUtil.toByteSerialized(new ArrayList<>(unionBizFieldCollection)));
		formShowParameter.setCustomParam("unionModelBean", ObjectSerialUtil.toByteSerialized(unionModelBean));
		formView.showForm(formShowParameter);
	}

	/**
	 * Returns the fields to show, keyed by number in first-seen order, with control dimensions
	 * removed. Field numbers and links may be changed in place by initDataModelFields.
	 */
	public static  Collection<UnionBizModelField> getUnionBizModelFieldList(UnionModelBean unionModelBean, EpbsModelCache modelCache, long domainId, List<UnionBizModelField> unionBizModelFieldList) {

		// 同一数据模型内编码重复时报错
		Map<String, UnionBizModelField> bizModelFieldMap = new LinkedHashMap<>(16);
		// Duplicates are checked only inside one data model's group. If two groups share a number,
		// such as "org", no error is raised and the later group's field replaces the earlier one
		// in the map.
		for (Map.Entry<Long, List<UnionBizModelField>> entrySet : unionBizModelFieldList.stream().collect(Collectors.groupingBy(UnionBizModelField::getDataModelId)).entrySet()) {
			// Resolution runs before the duplicate check, so two input numbers that resolve to the
			// same business-model field number are reported as duplicates.
			initDataModelFields(modelCache.getModel().getId(), entrySet.getKey(), entrySet.getValue());
			Set<String> numberSet = new HashSet<>(16);
			for (UnionBizModelField field : entrySet.getValue()) {
				if (numberSet.add(field.getNumber())) {
					bizModelFieldMap.put(field.getNumber(), field);
				} else {
					throw new KDBizException(String.format(ResManager.loadKDString("字段“%s”重复，组合模型不允许字段重复。", "UnionBizModelFormUtil_4", "epm-epbs-business"), field.getNumber()));
				}
			}
		}
		BizModelDomainBean bizModelDomain = modelCache.getBizModelDomainById(domainId);
		// Every dimension in the domain's view map must match a field number, or the error names
		// the missing number; matched entries are removed, so control dimensions never reach the
		// result.
		for (Map.Entry<Long, List<Long>> entrySet : bizModelDomain.getDimViewMap().entrySet()) {
			DimensionBean dimension = modelCache.getDimensionById(entrySet.getKey());
			IUnionBizModelField iUnionBizModelField = bizModelFieldMap.get(dimension.getNumber());
			if (iUnionBizModelField == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("组合模型必须包含业务模型的管控维度，缺少编码为“%s”的字段", "UnionBizModelFormUtil_3", "epm-epbs-business"), dimension.getNumber()));
			}
			bizModelFieldMap.remove(dimension.getNumber());
		}
		// 除管控维度外，新增字段只剩度量字段时，判定为非扩展模型。
		List<UnionBizModelField> newFields = bizModelFieldMap.values().stream().filter(o -> o.getBizModelFieldInfo() == null || (o.getBizModelFieldInfo() != null && o.getBizModelFieldInfo().isNewField())).collect(Collectors.toList());
		// Fields with no link, or linked to a field created as new, count as new. Example:
		// remaining fields are the measure field (no link) and "amount" (linked, not new); only
		// the measure is new, so it is dropped and the bean becomes a non-extension model.
		if (newFields.size() == 1 && DimConstant.MEASURE_KEY.equals(newFields.get(0).getNumber())){
			bizModelFieldMap.remove(DimConstant.MEASURE_KEY);
			unionModelBean.setExtModel(false);
		}
		// This is the map's live values view in insertion order.
		return bizModelFieldMap.values();
	}

	/**
	 * Links fields to existing business-model fields when the data model belongs to the given
	 * model; id 0 or an unknown data model leaves the list unchanged. The pair holds the owning
	 * model id (p1) and the business model id (p2).
	 */
	protected static void initDataModelFields(long modelId, long dataModelId, List<UnionBizModelField> fieldList) {
		if (dataModelId == 0) {
			return ;
		}
		Pair<Long, Long> bizModelInfo = DataModelHelper.getBizModelInfo(dataModelId);
		if (bizModelInfo != null) {
			ModelCache modelCache = ModelCacheHelper.get(bizModelInfo.p1);
			if (modelId == bizModelInfo.p1) {
				//同一个模型下的建模才进行更新。
				AbstractBizModelBean bizModel = modelCache.getBizModelById(bizModelInfo.p2);
				Collection<IBaseBizModelDim> bizModelDimCollection = bizModel.getBizModelDimCollection();
				// Keys are database column names; if two dimensions share a column, the first one
				// is kept.
				Map<String, IBaseBizModelDim> dbFieldMap = bizModelDimCollection.stream().collect(Collectors.toMap(IBaseBizModelDim::getDbFieldName, o -> o, (o1, o2) -> o1));
				for (UnionBizModelField unionBizModelField : fieldList) {
					// Field numbers are lower-cased with the English locale to match column keys,
					// so "F_Amount" finds "f_amount" regardless of the server's locale.
					BizModelFieldBean bizModelFieldBean = (BizModelFieldBean)dbFieldMap.get(unionBizModelField.getNumber().toLowerCase(Locale.ENGLISH));
					if (bizModelFieldBean != null) {
						try {
						// If this call throws KDBizException, the two updates below are skipped
						// and the field keeps its original number and stays unlinked.
						bizModelFieldBean.getDimensionBean();
						unionBizModelField.setNumber(bizModelFieldBean.getNumber());
						// The new-field flag is true only when the matched field's create type
						// equals the new-field value.
						unionBizModelField.setBizModelFieldInfo(new BizModelFieldInfoBean(bizModelInfo.p1, bizModelInfo.p2, bizModelFieldBean.getId(), BizModelCreateTypeEnum.NEW_FIELD.getValue().equals(bizModelFieldBean.getCreateType())));
						} catch (KDBizException kdBizException) {
						}
					}
				}
			}
		}
	}

}
