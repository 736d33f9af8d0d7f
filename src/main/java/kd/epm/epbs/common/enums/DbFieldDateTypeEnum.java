/*
 * Each column type carries a lower-case number, which BizModelErDataTypeEnum matches stored
 * numbers against, ignoring case.
 */
package kd.epm.epbs.common.enums;

/** Column types of business-model tables, by the number kept in field definitions. */
public enum DbFieldDateTypeEnum {
    VARCHAR("varchar"), INTEGER("integer"), BIGINT("bigint"), DECIMAL("decimal"),
    BIGDECIMAL("bigdecimal"), DATETIME("datetime"), LONG("long"), BOOLEAN("boolean"), TEXT("text");

    private final String number;

    DbFieldDateTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
