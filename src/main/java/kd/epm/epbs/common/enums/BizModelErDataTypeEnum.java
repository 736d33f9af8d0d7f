/*
 * Maps stored data-type codes to field types, and each field type to its column type. Lookups in
 * either direction fall back to STRING, so a caller always gets a type.
 */
package kd.epm.epbs.common.enums;

/**
 * Data type of a business-model field as kept in epbs_relationmodelentity.datatye, with the
 * column type it is stored in.
 */
public enum BizModelErDataTypeEnum {
    /**
     * Codes "1" to "8" follow declaration order; STRING and ENUMTP are both stored as VARCHAR.
     */
    STRING("1", DbFieldDateTypeEnum.VARCHAR), ENUMTP("2", DbFieldDateTypeEnum.VARCHAR),
    NUMBER("3", DbFieldDateTypeEnum.DECIMAL), CURRENCY("4", DbFieldDateTypeEnum.DECIMAL),
    RATIO("5", DbFieldDateTypeEnum.DECIMAL), DATETIME("6", DbFieldDateTypeEnum.DATETIME),
    INTEGER("7", DbFieldDateTypeEnum.INTEGER), LONG("8", DbFieldDateTypeEnum.BIGINT);

    private final String code;
    private final DbFieldDateTypeEnum dbFieldDateTypeEnum;

    BizModelErDataTypeEnum(String code, DbFieldDateTypeEnum dbFieldDateTypeEnum) {
        this.code = code;
        this.dbFieldDateTypeEnum = dbFieldDateTypeEnum;
    }

    public String getCode() {
        return code;
    }

    public DbFieldDateTypeEnum getDbFieldDateTypeEnum() {
        return dbFieldDateTypeEnum;
    }

    public boolean isString() {
        // True for STRING and ENUMTP.
        return dbFieldDateTypeEnum == DbFieldDateTypeEnum.VARCHAR;
    }

    public boolean isDecimal() {
        // True for NUMBER, CURRENCY and RATIO.
        return dbFieldDateTypeEnum == DbFieldDateTypeEnum.DECIMAL;
    }

    public boolean isDate() {
        return this == DATETIME;
    }

    /** Decimal or whole numbers. */
    public boolean isDigital() {
        // True for every type except STRING, ENUMTP and DATETIME.
        return isDecimal() || this == INTEGER || this == LONG;
    }

    /** A missing or unknown code is STRING. */
    public static BizModelErDataTypeEnum getByCode(String code) {
        for (BizModelErDataTypeEnum e : values()) {
            // Compares with equals on the constant's code, so a null code matches nothing and
            // gives STRING.
            if (e.code.equals(code)) {
                return e;
            }
        }
        return STRING;
    }

    /** The first type stored in the given column type (by its number); STRING when none. */
    public static BizModelErDataTypeEnum getByDbFieldDateTypeEnum(String dbType) {
        for (BizModelErDataTypeEnum e : values()) {
            // Several types share a column type, so the first in declaration order wins: "varchar"
            // gives STRING, "decimal" gives NUMBER and "bigint" gives LONG. "text" and "boolean"
            // have no type and give STRING. The match ignores case.
            if (e.dbFieldDateTypeEnum.getNumber().equalsIgnoreCase(dbType)) {
                return e;
            }
        }
        return STRING;
    }
}
