/*
 * Maps a storage scheme's run mode to the text code stored for it, read through getValue.
 */
package kd.epm.epbs.common.enums.epdm;

/**
 * When a storage scheme runs (epdm_undm_task.act): on its schedule ("1") or once ("2").
 */
public enum EpdmUndmTaskActEnum {
    SCHEDULE("1"), ONCE("2");

    private final String value;

    EpdmUndmTaskActEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
