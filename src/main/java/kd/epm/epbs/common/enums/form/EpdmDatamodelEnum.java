/*
 * Names the fields of the epdm_datamodel entity. Each constant's own name is the field key that
 * getString reads from a loaded DynamicObject.
 */
package kd.epm.epbs.common.enums.form;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Fields of the data-model entity.
 */
public enum EpdmDatamodelEnum {
    id, number, name, table, type, bizext, appid;

    public static String getFormId() {
        return "epdm_datamodel";
    }

    public String s() {
        return name();
    }

    public String getString(DynamicObject dy) {
        return dy.getString(name());
    }
}
