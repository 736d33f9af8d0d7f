/*
 * Each getter starts from `getValue`, one query on model and number, and then interprets the text.
 * `getBoolean` trims and parses it, `getJSON` parses it as an object, and `getBooleanWithChild`
 * reads one key from that object. Missing or blank values become false or null, and malformed JSON
 * text makes fastjson throw.
 */
package kd.epm.epbs.business.paramsetting;

import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the module's parameter settings (entity epbs_paramsetting: model, number, value). A value is JSON
 * text or a plain true/false; model 0 holds the settings that are not bound to a model.
 */
public class ParamSettingServiceHelper {

    public static final String ENTITY = "epbs_paramsetting";

    private ParamSettingServiceHelper() {
    }

    /** The stored text of a parameter of a model, or null when it is not set. */
    public static String getValue(long modelId, String number) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "=", number);
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value", filter.toArray());
        return row == null ? null : row.getString("value");
    }

    /** True only when the parameter is set to true. */
    public static boolean getBoolean(long modelId, String number) {
        // Example: " TRUE " trims to "TRUE" and parses as true, since the match ignores case; null
        // and "yes" both give false.
        return Boolean.parseBoolean(trim(getValue(modelId, number)));
    }

    /** True only when the parameter's JSON holds true under the key. */
    public static boolean getBooleanWithChild(long modelId, String number, String key) {
        JSONObject json = getJSON(modelId, number);
        // fastjson's `getBooleanValue` gives false for a missing key.
        return json != null && json.getBooleanValue(key);
    }

    /** The parameter's JSON object, or null when it is not set. */
    public static JSONObject getJSON(long modelId, String number) {
        String value = getValue(modelId, number);
        // Blank text counts as unset, so `parseObject` never sees it.
        return value == null || value.trim().isEmpty() ? null : JSON.parseObject(value);
    }

    /** The parameter's JSON (null when not set) turned into a value by the reader. */
    public static <T> T getJSON(long modelId, String number, Function<JSONObject, T> reader) {
        // The reader is still called when the parameter is unset, so it must accept a null
        // argument.
        return reader.apply(getJSON(modelId, number));
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
