/*
 * Static helpers that read pieces of job JSON into engine types. Type names become algo DataTypes
 * through toDataType, which toRowMeta, toQFilter and getParamValue all use to convert fields and
 * values, so every unknown type name ends up as StringType. JobWrapper uses getParamValue to bind
 * filter parameters.
 */
package kd.epm.epbs.business.dataengine.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;

/**
 * Reading the job JSON: beans, row layouts, types, QFilters and parameter values.
 */
public final class ScheduleUtils {

    /**
     * The types toDataType can return, matched on their names; any other name falls back to
     * StringType.
     */
    private static final DataType[] TYPES = {DataType.StringType, DataType.IntegerType, DataType.LongType,
            DataType.DoubleType, DataType.BigDecimalType, DataType.BooleanType, DataType.DateType,
            DataType.TimestampType, DataType.NullType, DataType.AnyType};

    private ScheduleUtils() {
    }

    /** The object under key as a bean of that class; an absent key gives a bean with nothing set. */
    public static <T> T getFromJSONObjectProperty(JSONObject jo, String key, Class<T> clazz) {
        // An absent key gives an empty JSON object, so callers always get a bean, never null.
        JSONObject obj = jo.getJSONObject(key);
        return (obj == null ? new JSONObject() : obj).toJavaObject(clazz);
    }

    /** A type named "LongType" or "Long" (any case); empty or unknown names are StringType. */
    public static DataType toDataType(String name) {
        if (name != null) {
            String n = name.trim();
            // A trailing "type" in any case is cut, so "LongType" and "long" both reach the
            // comparison as a bare name; ROOT lower-casing keeps the check independent of the
            // server locale.
            if (n.toLowerCase(Locale.ROOT).endsWith("type")) {
                n = n.substring(0, n.length() - 4);
            }
            for (DataType t : TYPES) {
                if (t.getName().equalsIgnoreCase(n)) {
                    return t;
                }
            }
        }
        return DataType.StringType;
    }

    /** The layout of a "rowMeta" array of {name, alias, type}; a missing alias is the name. */
    public static RowMeta toRowMeta(JSONArray array) {
        // A missing array gives a layout with no fields rather than null.
        if (array == null) {
            return new RowMeta(new Field[0]);
        }
        Field[] fields = new Field[array.size()];
        for (int i = 0; i < fields.length; i++) {
            JSONObject f = array.getJSONObject(i);
            String name = f.getString("name");
            String alias = f.getString("alias");
            // A blank alias repeats the name; e.g. {name: amount, type: BigDecimal} gives the
            // field amount with alias amount and BigDecimalType. The last argument is true for
            // every field.
            fields[i] = new Field(name, alias == null || alias.isEmpty() ? name : alias, toDataType(f.getString("type")), true);
        }
        return new RowMeta(fields);
    }

    /**
     * The filters under key, each a QFilterEntity {property, cp, value, type, and[], or[]}: the value converted
     * to its type and the nested entities linked with and/or. envs and meta are not read here.
     */
    public static QFilter[] jsonObjectToQFilters(JSONObject jo, String key, Map<String, FuncEnv> envs, RowMeta meta) {
        // A null object or a missing key yields an empty array, never null.
        JSONArray array = jo == null ? null : jo.getJSONArray(key);
        List<QFilter> filters = new ArrayList<>(array == null ? 0 : array.size());
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                filters.add(toQFilter(array.getJSONObject(i)));
            }
        }
        return filters.toArray(new QFilter[0]);
    }

    private static QFilter toQFilter(JSONObject e) {
        String cp = e.getString("cp");
        // "equals" in any case becomes "="; every other operator string reaches QFilter unchanged.
        if ("equals".equalsIgnoreCase(cp)) {
            cp = "=";
        }
        Object value = e.get("value");
        // An array value is converted element by element into a List; e.g. type Long with
        // ["1","2"] gives a list of two values converted to LongType.
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : (JSONArray) value) {
                list.add(toDataType(e.getString("type")).convertValue(o));
            }
            value = list;
        } else if (value != null) {
            value = toDataType(e.getString("type")).convertValue(value);
        }
        QFilter f = new QFilter(e.getString("property"), cp, value);
        // Nested entities are built recursively the same way; all and entities are attached before
        // any or entities, and the grouping of the result is whatever QFilter's and/or calls
        // produce.
        JSONArray and = e.getJSONArray("and");
        if (and != null) {
            for (int i = 0; i < and.size(); i++) {
                f.and(toQFilter(and.getJSONObject(i)));
            }
        }
        JSONArray or = e.getJSONArray("or");
        if (or != null) {
            for (int i = 0; i < or.size(); i++) {
                f.or(toQFilter(or.getJSONObject(i)));
            }
        }
        return f;
    }

    /**
     * A ParamEntity {type, value[, ref]} as a typed value; with ref ENV the value names an environment variable
     * (exact key first, then upper-cased) whose value is taken.
     */
    public static Object getParamValue(JSONObject paramJson, Map<String, FuncEnv> envs) {
        Object value = paramJson.get("value");
        // Only ref ENV with a non-null value is looked up; any other ref, a missing one included,
        // converts value by the entity's type.
        if (FuncParamRefEnum.ENV.name().equalsIgnoreCase(paramJson.getString("ref")) && value != null) {
            // Exact key first, then the key upper-cased with English rules; e.g. value "period"
            // finds an env keyed "PERIOD".
            FuncEnv env = envs == null ? null : envs.get(value.toString());
            if (env == null && envs != null) {
                env = envs.get(value.toString().toUpperCase(Locale.ENGLISH));
            }
            // An unknown variable yields null rather than an error, and the env's value is
            // returned without type conversion.
            return env == null ? null : env.getValue();
        }
        return toDataType(paramJson.getString("type")).convertValue(value);
    }
}
