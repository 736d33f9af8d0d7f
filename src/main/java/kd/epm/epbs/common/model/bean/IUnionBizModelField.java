/*
 * Describes a union business-model field in a mutable form, with a getter and setter for each
 * property, so a designer can edit it and trace it back through BizModelFieldInfoBean.
 */
package kd.epm.epbs.common.model.bean;

import kd.bos.dataentity.entity.ILocaleString;

/** A field of a union (combined) business model being designed. */
public interface IUnionBizModelField {

    String getNumber();

    void setNumber(String number);

    ILocaleString getName();

    void setName(ILocaleString name);

    String getDbDataType();

    void setDbDataType(String dbDataType);

    int getFieldSize();

    void setFieldSize(int fieldSize);

    Boolean getMustInput();

    void setMustInput(Boolean mustInput);

    boolean isUnique();

    void setUnique(boolean unique);

    boolean isDynamicCal();

    void setDynamicCal(boolean dynamicCal);

    boolean isMetric();

    void setMetric(boolean metric);

    /**
     * The source model, business model and field, or a mark that the field is new.
     */
    BizModelFieldInfoBean getBizModelFieldInfo();

    void setBizModelFieldInfo(BizModelFieldInfoBean bizModelFieldInfo);
}
