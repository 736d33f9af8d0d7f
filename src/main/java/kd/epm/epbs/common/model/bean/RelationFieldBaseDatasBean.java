/*
 * Carries one base-data entry of a relation field as a mutable, serializable bean with plain
 * getters and setters. Every property is boxed and stays null until set.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

/** A base-data value bound to a relation field (an entry of "dimbasedatas"). */
public class RelationFieldBaseDatasBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * Id of the base-data object the value belongs to.
     */
    private Long bdObjectId;
    /**
     * The base-data field number the value is read from.
     */
    private String bdFieldNumber;
    private String bdValue;
    /**
     * Boxed, so null means the flag was never set, which is distinct from false.
     */
    private Boolean bdIsCustom;
    private Boolean bdEnableFlag;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBdObjectId() {
        return bdObjectId;
    }

    public void setBdObjectId(Long bdObjectId) {
        this.bdObjectId = bdObjectId;
    }

    public String getBdFieldNumber() {
        return bdFieldNumber;
    }

    public void setBdFieldNumber(String bdFieldNumber) {
        this.bdFieldNumber = bdFieldNumber;
    }

    public String getBdValue() {
        return bdValue;
    }

    public void setBdValue(String bdValue) {
        this.bdValue = bdValue;
    }

    public Boolean getBdIsCustom() {
        return bdIsCustom;
    }

    public void setBdIsCustom(Boolean bdIsCustom) {
        this.bdIsCustom = bdIsCustom;
    }

    public Boolean getBdEnableFlag() {
        return bdEnableFlag;
    }

    public void setBdEnableFlag(Boolean bdEnableFlag) {
        this.bdEnableFlag = bdEnableFlag;
    }
}
