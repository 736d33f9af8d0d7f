/*
 * Maps the stored storage-kind numbers to constants, falling back to MDD.
 */
package kd.epm.epbs.common.enums;

/**
 * Where a business model keeps its data: MDD is a cube with the single money measure, MDDX a
 * cube with a measure per metric field, RDS a relational table.
 */
public enum DataSourceTypeEnum {
    MDD("1"), MDDX("2"), RDS("3");

    private final String number;

    DataSourceTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** Empty means the default MDD. */
    public static DataSourceTypeEnum getByNumber(String number) {
        for (DataSourceTypeEnum e : values()) {
            // Any unmatched number gives MDD, including null and "4", not only an empty one.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return MDD;
    }
}
