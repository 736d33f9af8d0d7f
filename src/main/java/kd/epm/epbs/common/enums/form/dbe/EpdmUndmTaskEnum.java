/*
 * Names the fields of the epdm_undm_task entity by constant name and gives its form id. It reads a
 * field of a loaded row as text or as a long.
 */
package kd.epm.epbs.common.enums.form.dbe;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Fields of the storage-scheme (materialization) task entity: what it runs, how it writes, its schedule
 * parts (month, week, day, hour, minute) and its run and deploy status.
 */
public enum EpdmUndmTaskEnum {
    id, number, act, type, content, varcfg, linkmodelid, runstatus, depstatus, month, week, day, hour, minute;

    public static String getFormId() {
        return "epdm_undm_task";
    }

    public String s() {
        return name();
    }

    public String getString(DynamicObject dy) {
        return dy.getString(name());
    }

    /**
     * Reads the field as a long, as for id or linkmodelid; the conversion of the stored value is
     * done by DynamicObject.getLong.
     */
    public long getLong(DynamicObject dy) {
        return dy.getLong(name());
    }
}
