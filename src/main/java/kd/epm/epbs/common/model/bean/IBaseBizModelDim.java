/*
 * Gives the minimal read-only view of a business-model field that code can use without its
 * dimension or members.
 */
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

/** A field of a business model. */
public interface IBaseBizModelDim {

    Long getId();

    String getNumber();

    /**
     * The owning business model's id, as a primitive long.
     */
    long getBizModelId();

    long getDimensionId();

    BizModelErDataTypeEnum getDataType();

    MDDimTypeEnum getMdDimType();

    boolean isMetric();

    Boolean getEnable();

    /** The field's column name: its number in lower case. */
    String getDbFieldName();
}
