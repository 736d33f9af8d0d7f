/*
 * Holds one field definition of a business model as it travels between FieldManageService and its
 * stored row, and is Serializable so it can be cached or passed between services. The meaning of
 * refId depends on dataType: getEnumId and getDimensionId return it only when the type matches,
 * otherwise 0. The view ids, for DIMENSION, and the base data entries, for BASEDATA, are kept as
 * lists here but stored as one JSON text column by the service.
 */
package kd.epm.epbs.business.model.field.entity;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.epbs.common.enums.model.ModelFieldDataTypeEnum;
import kd.epm.epbs.common.model.bean.RelationFieldBaseDatasBean;

public class FieldManageBean implements Serializable {
    /**
     * 序列化id
     */
    private static final long serialVersionUID = 1L;

    /**
     * 主键ID
     */
    private long id;
    /**
     * 编码
     */
    private String number;
    /**
     * 名称
     */
    private ILocaleString name;
    /**
     * 描述
     */
    private ILocaleString description;
    /**
     * 字段长度
     */
    private int fieldSize;
    /**
     * 业务模型ID
     */
    private Long modelId;
    /**
     * 数据类型
     */
    private ModelFieldDataTypeEnum dataType;

    /**
     * 是否启用
     */
    private boolean enable;
    /**
     * 如果是主数据，远程业务模型
     */
    private long refId;

    /**
     * 创建类型 基础/扩展
     */
    private String createType;
    /**
     * Always written to the ismustinput column by formatDynamicByBean, overriding the default true
     * from the type's initial values.
     */
    private boolean isMustInput;
    /**
     * 是否动态成员
     */
    private boolean isDynamicCalc;
    /**
     * 是否度量动态成员
     */
    private boolean isMetricDynamicCalc;
    /**
     * 是否度量
     */
    private boolean isMetric;
    /**
     * 视图
     */
    private List<Long> viewIds;

    /**
     * Used only for BASEDATA fields; the service stores each entry as a JSON object in an array
     * under the baseDatas key.
     */
    private List<RelationFieldBaseDatasBean> baseDatas;



    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public ILocaleString getName() {
        return name;
    }

    public List<RelationFieldBaseDatasBean> getBaseDatas() {
        return baseDatas;
    }

    /**
     * A null or empty list makes formatDynamicByBean skip the json column, so whatever JSON the
     * row already holds stays as it was.
     */
    public void setBaseDatas(List<RelationFieldBaseDatasBean> baseDatas) {
        this.baseDatas = baseDatas;
    }

    public Long getModelId() {
        return modelId;
    }

    /**
     * Must be set before saving: formatDynamicByBean calls getCode on it, so a null type throws a
     * NullPointerException there.
     */
    public ModelFieldDataTypeEnum getDataType() {
        return dataType;
    }

    public long getRefId() {
        return refId;
    }

    public String getCreateType() {
        return createType;
    }

    /**
     * When IDUtils.isNull accepts the id, formatDynamicByBean treats the row as new and writes a
     * generated global id back into this bean, so callers of batchSave see the new ids afterwards.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public ILocaleString getDescription() {
        return description;
    }

    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Written to both model_id and model only when the row is created; updates keep the stored
     * model.
     */
    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setDataType(ModelFieldDataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setRefId(long refId) {
        this.refId = refId;
    }

    public void setCreateType(String createType) {
        this.createType = createType;
    }

    public boolean isMustInput() {
        return isMustInput;
    }

    public void setMustInput(boolean mustInput) {
        isMustInput = mustInput;
    }

    public boolean isDynamicCalc() {
        return isDynamicCalc;
    }

    public void setDynamicCalc(boolean dynamicCalc) {
        isDynamicCalc = dynamicCalc;
    }

    public boolean isMetricDynamicCalc() {
        return isMetricDynamicCalc;
    }

    public void setMetricDynamicCalc(boolean metricDynamicCalc) {
        isMetricDynamicCalc = metricDynamicCalc;
    }

    public boolean isMetric() {
        return isMetric;
    }

    public void setMetric(boolean metric) {
        isMetric = metric;
    }

    /**
     * For DIMENSION fields this list is stored as {"dimviews": [...]} in the json column and read
     * back from it by fromDynamicObject.
     */
    public List<Long> getViewIds() {
        return viewIds;
    }

    public void setViewIds(List<Long> viewIds) {
        this.viewIds = viewIds;
    }

    /**
     * Example: dataType ENUMTP with refId 42 returns 42, while any other type returns 0 whatever
     * refId holds.
     */
    public long getEnumId() {
        return ModelFieldDataTypeEnum.ENUMTP == dataType ? this.refId : 0L;
    }

    public int getFieldSize() {
        return fieldSize;
    }

    public void setFieldSize(int fieldSize) {
        this.fieldSize = fieldSize;
    }

    @Override
    public String toString() {
        return "EpbsFieldManage{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", modelid=" + modelId +
                ", datatype='" + dataType + '\'' +
                ", enable='" + enable + '\'' +
                ", refid=" + refId +
                ", createtype='" + createType + '\'' +
                ", viewIds=" + viewIds +
                ", baseDatas=" + baseDatas +
                ", isDynamicCalc=" + isDynamicCalc +
                ", isMetric=" + isMetric +
                ", isMetricDynamicCalc=" + isMetricDynamicCalc +
                ", isMustInput=" + isMustInput +
                '}';
    }

    /**
     * Same rule as getEnumId but for DIMENSION; e.g. a BASEDATA field with refId 42 still returns
     * 0.
     */
    public Long getDimensionId() {
        return ModelFieldDataTypeEnum.DIMENSION == dataType ? this.refId : 0L;
    }
}
