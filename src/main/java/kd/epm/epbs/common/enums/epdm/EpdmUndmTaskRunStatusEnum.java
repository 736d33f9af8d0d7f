/*
 * Maps task run states to the one-character codes stored in runstatus, read through getCode; there
 * is no reverse lookup from code to constant.
 */
package kd.epm.epbs.common.enums.epdm;

/**
 * Run status of a storage-scheme task (epdm_undm_task.runstatus): waiting for its schedule ("0", the status a
 * new task has), running ("1"), or finished ("2", a task run once).
 */
public enum EpdmUndmTaskRunStatusEnum {
    WAITING("0"), RUNNING("1"), FINISH("2");

    private final String code;

    EpdmUndmTaskRunStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
