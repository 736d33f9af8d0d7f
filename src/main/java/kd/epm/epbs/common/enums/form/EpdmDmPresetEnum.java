/*
 * Names the fields of the epdm_dm_preset entity and gives its form id. It reads a field of a
 * loaded row as text and builds a select list of every field.
 */
package kd.epm.epbs.common.enums.form;

import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Fields of the data-model field entity: one row per column of a data model's table.
 */
public enum EpdmDmPresetEnum {
    mainmodel, field, datatype, isunique, datamodel;

    public static String getFormId() {
        return "epdm_dm_preset";
    }

    /**
     * Always returns mainmodel. selectFields gives the same text whichever constant it is called
     * on.
     */
    public static EpdmDmPresetEnum get() {
        return mainmodel;
    }

    public String s() {
        return name();
    }

    public String getString(DynamicObject dy) {
        return dy.getString(name());
    }

    /**
     * Every field of the entity, comma separated.
     */
    public String selectFields() {
        // Follows declaration order, giving "mainmodel,field,datatype,isunique,datamodel".
        StringJoiner sj = new StringJoiner(",");
        for (EpdmDmPresetEnum e : values()) {
            sj.add(e.name());
        }
        return sj.toString();
    }
}
