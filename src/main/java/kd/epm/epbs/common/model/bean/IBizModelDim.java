/*
 * Extends the basic field view with storage type, database and cube types, the dimension and its
 * type, enum and size settings, and access to members through the field's views. Members can come
 * from the cache (getMembers, getMember, getDefaultMember) or be read afresh (getMembersNoCache).
 * RelationMetricDim implements it without a dimension, views or id.
 */
package kd.epm.epbs.common.model.bean;

import java.util.List;

import kd.bos.algo.Field;
import kd.bos.olap.metadata.OlapDataTypes;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;

/** A field of a business model with its dimension, views and members. */
public interface IBizModelDim extends IBaseBizModelDim {

    String getName();

    String getNameString();

    BizModelStorageTypeEnum getBizModelStorageType();

    DbFieldDateTypeEnum getDbFieldDateTypeEnum();

    /** The cube measure type of the field's data type. */
    OlapDataTypes getOlapDataType();

    /** A dataset field named by the field number, of the field's data type. */
    Field getField();

    /** The type of the field's dimension, or null for a field without a dimension. */
    DimTypeEnum getDimType();

    /**
     * The dimension bean the field's dimension id refers to.
     */
    DimensionBean getDimensionBean();

    /**
     * The EnumBean id for an enum-typed field.
     */
    long getEnumId();

    int getFieldSize();

    Boolean getMustInput();

    /** Views the field takes its members from; the dimension's default view when none is set. */
    List<Long> getViewIds();

    /** The member with this number in the field's views, or null. */
    MemberBean getMember(String number);

    /**
     * RelationMetricDim returns its own prebuilt list here and from getMembersNoCache.
     */
    List<MemberBean> getMembers();

    /** As getMembers, read afresh from the store. */
    List<MemberBean> getMembersNoCache();

    /** The member named as default by the dimension, or null. */
    MemberBean getDefaultMember();

    /**
     * Whether the field is a metric computed when queried instead of stored.
     */
    boolean isDynamicCalcMetric();

    /** Whether the field came with the business domain. */
    boolean isFromDomain();

    /** Whether the field was added by consolidation (the from-entity and route dimensions). */
    boolean isConsolidationEntityDim();
}
