/*
 * Reads one named value from the parameter-setting JSON stored under id 0 for the given enum
 * number, or returns null when there is no JSON.
 */
package kd.epm.epbs.business.paramsetting;

import com.alibaba.fastjson.JSONObject;

public class EpicParamEnumHelper {

    public static String getValue(String paramEnumNumber, String paramNumber) {

        JSONObject json = ParamSettingServiceHelper.getJSON(0L, paramEnumNumber);
        if (json != null) {
            return json.getString(paramNumber);
        }
        return null;
    }


}
