/*
 * Names the fields of the epdm_undm_tkmonitor entity, where task_id ties a run row to its task.
 * Each constant's name is the key used to read a loaded row's field as text.
 */
package kd.epm.epbs.common.enums.form.dbe;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Fields of the monitor entity: one row per run attempt of a storage-scheme task, with its status
 * ("1" running, "0" failed, "2" finished), progress, progress text and error.
 */
public enum EpdmUndmTkMonitorEnum {
    id, task_id, number, runstatus, percent, content, err, createtime;

    public static String getFormId() {
        return "epdm_undm_tkmonitor";
    }

    public String s() {
        return name();
    }

    public String getString(DynamicObject dy) {
        return dy.getString(name());
    }
}
