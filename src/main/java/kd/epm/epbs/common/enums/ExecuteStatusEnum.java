/*
 * Two execution outcomes, each with the number stored for it.
 */
package kd.epm.epbs.common.enums;

/**
 * 执行状态 (the rule log's "executestatus" field).
 */
public enum ExecuteStatusEnum {
    SUCCESS(1),
    FAILED(2);

    private final int index;

    ExecuteStatusEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
