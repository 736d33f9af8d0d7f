/*
 * Reads the global dimension-management parameter and turns its JSON into a DimensionEMR01Param.
 * The settings are looked up under id 0 and the "DimensionManageMaxSize" key, and the callback
 * copies the "maxmembersize" and "displaytype" integers into a new param object. A missing JSON
 * object, or a missing field, leaves that part of the param at its default.
 */
package kd.epm.epbs.business.model.dimension;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.model.dimension.bean.DimensionEMR01Param;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;

public class DimensionParmProvider {

    public static final String PARAM_DIMENSIONMANAGEMAXSIZE = "DimensionManageMaxSize";
    /**
     * This and the next constant are JSON field names that also serve as switch case labels, so
     * they must stay compile-time constants.
     */
    public static final String MAXMEMBERSIZE = "maxmembersize";
    public static final String DISPLAYTYPE = "displaytype";

    public static DimensionEMR01Param getDimensionEMR01() {

        return ParamSettingServiceHelper.<DimensionEMR01Param>getJSON(0L, PARAM_DIMENSIONMANAGEMAXSIZE, jsonObject -> {
            DimensionEMR01Param vo = new DimensionEMR01Param();
            // A null JSON object still gives a param object, just with no fields set from the
            // stored settings.
            if (jsonObject!=null){
                setSingleFieldVal(jsonObject,MAXMEMBERSIZE,vo);
                setSingleFieldVal(jsonObject,DISPLAYTYPE,vo);
            }
            return vo;
        });

    }

    protected static void setSingleFieldVal(JSONObject jsonObject, String fieldNum, DimensionEMR01Param vo) {
        if (jsonObject != null) {
            Integer val = jsonObject.getInteger(fieldNum);
            // Absent or null fields are skipped, so the param keeps whatever default it was
            // constructed with.
            if (val != null) {
                switch (fieldNum) {
                    case MAXMEMBERSIZE: {
                        vo.setMaxMemberSize(val.intValue());
                        break;
                    }
                    case DISPLAYTYPE: {
                        // The stored integer is an index, mapped to an enum constant by
                        // getDisplayTypeEnum.
                        vo.setDisplaytype(getDisplayTypeEnum(val.intValue()));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }


    protected static DimensionEMR01Param.DisplayTypeEnum getDisplayTypeEnum(int val) {
        // ALL is the fallback, so an index that matches no constant, for example 99, yields ALL.
        DimensionEMR01Param.DisplayTypeEnum displaytype = DimensionEMR01Param.DisplayTypeEnum.ALL;
        DimensionEMR01Param.DisplayTypeEnum[] displayTypes = DimensionEMR01Param.DisplayTypeEnum.values();
        int count = displayTypes.length;

        for (int i = 0; i < count; ++i) {
            DimensionEMR01Param.DisplayTypeEnum item = displayTypes[i];
            // The loop does not stop at a match, so if two constants shared an index the later one
            // would win.
            if (item.getIndex() == val) {
                displaytype = item;
            }
        }

        return displaytype;
    }
}
