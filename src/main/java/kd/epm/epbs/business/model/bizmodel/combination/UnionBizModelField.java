/*
 * A serializable description of one field in a combination model: its number, localized name,
 * storage type and size, mandatory, unique, dynamic-calculation and metric flags, and, once
 * resolved, a link to an existing business-model field. UnionBizModelFormUtil fills the link,
 * checks lists of these objects and byte-serializes them into form parameters. beanToDynamicObject
 * turns one instance into a relation-model entity row.
 */
package kd.epm.epbs.business.model.bizmodel.combination;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelFieldInfoBean;
import kd.epm.epbs.common.model.bean.IUnionBizModelField;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.GlobalIdUtil;

public class UnionBizModelField implements IUnionBizModelField, Serializable {

	/**
	 * Instances are byte-serialized into form custom parameters, so this fixed UID lets a stored
	 * byte array be read back after the class is recompiled.
	 */
	private static final long serialVersionUID = 602264923264425415L;
	/** 关联的业务建模ID */
	private long dataModelId;
	private String number;
	private ILocaleString name;
	/** 物理字段的类型 */
	private String dbDataType = DbFieldDateTypeEnum.VARCHAR.getNumber();
	/** 物理字段的长度 */
	private int fieldSize = 50;
	/** 是否必录 */
	private Boolean isMustInput = false;
	/** 是否业务唯一 */
	private boolean isUnique;
	/** 计算类型 true动态计算 false存储值 */
	private boolean isDynamicCal;
	/** 是否度量 */
	private boolean isMetric;
	/**
	 * Null until initDataModelFields matches this field's number to a database column of an
	 * existing business model field; a null value is counted as a new field when the field list is
	 * checked.
	 */
	private BizModelFieldInfoBean bizModelFieldInfo;

	public UnionBizModelField() {
	}

	/**
	 * Only identity is set here; the storage type stays VARCHAR, the size 50 and the mandatory
	 * flag false unless the setters change them.
	 */
	public UnionBizModelField(long dataModelId, String number, ILocaleString name) {
		this.dataModelId = dataModelId;
		this.number = number;
		this.name = name;
	}

	@Override
	public String getNumber() {
		return number;
	}

	@Override
	public void setNumber(String number) {
		this.number = number;
	}

	@Override
	public ILocaleString getName() {
		return name;
	}

	@Override
	public void setName(ILocaleString name) {
		this.name = name;
	}

	@Override
	public String getDbDataType() {
		return dbDataType;
	}

	@Override
	public void setDbDataType(String dbDataType) {
		this.dbDataType = dbDataType;
	}

	@Override
	public int getFieldSize() {
		return fieldSize;
	}

	@Override
	public void setFieldSize(int fieldSize) {
		this.fieldSize = fieldSize;
	}

	@Override
	public Boolean getMustInput() {
		return isMustInput;
	}

	@Override
	public void setMustInput(Boolean mustInput) {
		isMustInput = mustInput;
	}

	@Override
	public boolean isUnique() {
		return isUnique;
	}

	@Override
	public void setUnique(boolean unique) {
		isUnique = unique;
	}

	@Override
	public boolean isDynamicCal() {
		return isDynamicCal;
	}

	@Override
	public void setDynamicCal(boolean dynamicCal) {
		isDynamicCal = dynamicCal;
	}

	@Override
	public boolean isMetric() {
		return isMetric;
	}

	@Override
	public void setMetric(boolean metric) {
		isMetric = metric;
	}

	public long getDataModelId() {
		return dataModelId;
	}

	public void setDataModelId(long dataModelId) {
		this.dataModelId = dataModelId;
	}

	@Override
	public BizModelFieldInfoBean getBizModelFieldInfo() {
		return bizModelFieldInfo;
	}

	@Override
	public void setBizModelFieldInfo(BizModelFieldInfoBean bizModelFieldInfo) {
		this.bizModelFieldInfo = bizModelFieldInfo;
	}

	/**
	 * Builds an unsaved row of the entity that the model cache maps to "epbs_relationmodelentity",
	 * copying this bean's values and fixing the relation type, create type and dimension type to
	 * constants.
	 */
	public DynamicObject beanToDynamicObject(EpbsModelCache modelCache) {
		String metaDataEntity = modelCache.getMetaDataEntity("epbs_relationmodelentity");
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(metaDataEntity);
		// A new global id is generated on each call, so converting the same bean twice gives two
		// rows with different ids.
		dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
		dynamicObject.set("number", getNumber());
		dynamicObject.set("name", getName());
		dynamicObject.set("type", RelationTypeEnum.NOTHING.getType());
		String dbDataType = getDbDataType();
		// The database type is mapped to a modelling data type, and numeric whole-number types are
		// then stored as text; for example a field whose type maps to LONG or INTEGER is written
		// with STRING's code.
		BizModelErDataTypeEnum erDataType = BizModelErDataTypeEnum.getByDbFieldDateTypeEnum(dbDataType);
		if (erDataType == BizModelErDataTypeEnum.LONG || erDataType == BizModelErDataTypeEnum.INTEGER) {
			erDataType = BizModelErDataTypeEnum.STRING;
		}
		dynamicObject.set("datatye", erDataType.getCode());
		dynamicObject.set("ismustinput", getMustInput());
		dynamicObject.set("createtype", BizModelCreateTypeEnum.NEW_FIELD.getValue());
		dynamicObject.set("fieldSize", getFieldSize());
		dynamicObject.set("ismetric", isMetric());
		// The aggregation type follows the calculation flag: true gives the dynamic-calculation
		// value, false gives the stored value.
		dynamicObject.set("aggoprttype", isDynamicCal() ? BizModelStorageTypeEnum.DYNAMIC_CALC.getValue() : BizModelStorageTypeEnum.STORED.getValue());
		dynamicObject.set("mddimtype", MDDimTypeEnum.EXDEND.getType());
		return dynamicObject;
	}

}
