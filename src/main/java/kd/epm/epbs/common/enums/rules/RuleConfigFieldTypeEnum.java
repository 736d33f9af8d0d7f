/*
 * Holds the text code written to a rule configuration's field_type for each field kind, "normal"
 * or "virtual", read through getCode.
 */
package kd.epm.epbs.common.enums.rules;

/**
 * Kind of a field in a rule configuration (memo "field_type"): a real field, or a virtual one that only
 * rules compute and that no table holds.
 */
public enum RuleConfigFieldTypeEnum {
    NORMAL("normal"), VIRTUAL("virtual");

    private final String code;

    RuleConfigFieldTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
