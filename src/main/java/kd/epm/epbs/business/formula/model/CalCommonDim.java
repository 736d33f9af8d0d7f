/*
 * Serializable holder for one common dimension: its dimension number, group number and group name,
 * an entity value, and optionally the member data attached to it. The objects are plain mutable
 * beans, so any field can be reassigned through its setter after construction.
 */
package kd.epm.epbs.business.formula.model;

import java.io.Serializable;

public class CalCommonDim implements Serializable {
    //公共维表
    private static final long serialVersionUID = -1018993426318399382L;

    //公共维度number
    private String dimNum;

    //公共维度组number
    private String fieldNum;

    //公共维度组name
    private String fieldName;

    //公共维组number
    private String entity;

    //成员信息
    private CalMember member;

    /**
     * Leaves member null; use the five-argument constructor or setMember to attach member data.
     */
    public CalCommonDim(String dimNum, String fieldNum, String fieldName, String entity) {
        this.dimNum = dimNum;
        this.fieldNum = fieldNum;
        this.fieldName = fieldName;
        this.entity = entity;
    }

    public CalCommonDim(String dimNum, String fieldNum, String fieldName, String entity, CalMember calMember) {
        // Delegates to the four-argument constructor so both paths set the same four fields before
        // member is assigned.
        this(dimNum, fieldNum, fieldName, entity);
        this.member = calMember;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public String getFieldNum() {
        return fieldNum;
    }

    public void setFieldNum(String fieldNum) {
        this.fieldNum = fieldNum;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public CalMember getMember() {
        return member;
    }

    public void setMember(CalMember member) {
        this.member = member;
    }
}
