// Stand-in for the host's dataset field types: named singletons with a public ordinal and lenient value conversion.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public final class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType NullType = new DataType("Null", 0);
    public static final DataType StringType = new DataType("String", 1);
    public static final DataType IntegerType = new DataType("Integer", 2);
    public static final DataType LongType = new DataType("Long", 3);
    public static final DataType DoubleType = new DataType("Double", 4);
    public static final DataType BigDecimalType = new DataType("BigDecimal", 5);
    public static final DataType BooleanType = new DataType("Boolean", 6);
    public static final DataType DateType = new DataType("Date", 7);
    public static final DataType TimestampType = new DataType("Timestamp", 8);
    public static final DataType AnyType = new DataType("Any", 9);

    private static final DataType[] ALL = {NullType, StringType, IntegerType, LongType, DoubleType, BigDecimalType,
            BooleanType, DateType, TimestampType, AnyType};

    public final int ordinal;

    private final String name;

    private DataType(String name, int ordinal) {
        this.name = name;
        this.ordinal = ordinal;
    }

    public String getName() {
        return name;
    }

    public static DataType fromSqlType(int sqlType) {
        switch (sqlType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return StringType;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return IntegerType;
            case Types.BIGINT:
                return LongType;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return DoubleType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return BigDecimalType;
            case Types.BIT:
            case Types.BOOLEAN:
                return BooleanType;
            case Types.DATE:
                return DateType;
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return TimestampType;
            case Types.NULL:
                return NullType;
            default:
                return AnyType;
        }
    }

    public static Object convertValue(DataType type, Object value) {
        return type.convertValue(value);
    }

    /**
     * Converts a value to this type, accepting numbers, text, booleans and dates in any of their usual forms.
     * Null and blank text (for non-string types) give null; text that cannot be read throws AlgoException.
     */
    public Object convertValue(Object value) {
        if (value == null) {
            return null;
        }
        if (ordinal == StringType.ordinal) {
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).toPlainString();
            }
            return value.toString();
        }
        if (ordinal == NullType.ordinal || ordinal == AnyType.ordinal) {
            return value;
        }
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        try {
            switch (ordinal) {
                case 2:
                    return value instanceof Integer ? value : toDecimal(value).intValue();
                case 3:
                    return value instanceof Long ? value : toDecimal(value).longValue();
                case 4:
                    return value instanceof Double ? value : toDecimal(value).doubleValue();
                case 5:
                    return toDecimal(value);
                case 6:
                    if (value instanceof Boolean) {
                        return value;
                    }
                    if (value instanceof Number) {
                        return ((Number) value).doubleValue() != 0;
                    }
                    String s = value.toString().trim();
                    return "true".equalsIgnoreCase(s) || "1".equals(s);
                case 7:
                    return toDate(value);
                default:
                    return new Timestamp(toDate(value).getTime());
            }
        } catch (NumberFormatException | ParseException e) {
            throw new AlgoException("Can't convert value '" + value + "' to " + name + "Type.");
        }
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return new BigDecimal(value.toString().trim());
    }

    private static Date toDate(Object value) throws ParseException {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        String s = value.toString().trim().replace('T', ' ').replace('/', '-');
        String pattern = s.length() > 19 ? "yyyy-MM-dd HH:mm:ss.SSS" : s.length() > 16 ? "yyyy-MM-dd HH:mm:ss"
                : s.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern).parse(s);
    }

    private Object readResolve() {
        return ordinal >= 0 && ordinal < ALL.length ? ALL[ordinal] : this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataType && ((DataType) o).ordinal == ordinal;
    }

    @Override
    public int hashCode() {
        return ordinal;
    }

    @Override
    public String toString() {
        return name + "Type";
    }
}
