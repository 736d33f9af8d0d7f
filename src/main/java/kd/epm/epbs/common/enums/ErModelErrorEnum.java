/*
 * Holds the error messages for setting up business-model tables. Each text is loaded in the
 * current language when getDesc's bridge is read.
 */
package kd.epm.epbs.common.enums;

/**
 * Errors of setting up a business model's table in the data model.
 */
public enum ErModelErrorEnum {
    CREATE_TB_ERROR(new MultiLangEnumBridge("创建业务库表失败。", "ErModelErrorEnum_1", "epm-epbs-business"));

    private final MultiLangEnumBridge desc;

    ErModelErrorEnum(MultiLangEnumBridge desc) {
        this.desc = desc;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }
}
