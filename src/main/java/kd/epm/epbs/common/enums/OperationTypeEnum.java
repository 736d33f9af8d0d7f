package kd.epm.epbs.common.enums;

/**
 * Operations written to the operation log.
 */
public enum OperationTypeEnum {
    SAVE("save", new MultiLangEnumBridge("保存", "OperationTypeEnum_1", "epm-epbs-common"));

    private final String opKey;
    private final MultiLangEnumBridge opName;

    OperationTypeEnum(String opKey, MultiLangEnumBridge opName) {
        this.opKey = opKey;
        this.opName = opName;
    }

    public String getOpKey() {
        return opKey;
    }

    public MultiLangEnumBridge getOpName() {
        return opName;
    }
}
