/*
 * Loads every epbs_dimtype row in one query when an instance is built and keeps two maps keyed by
 * type id: the type beans and their app numbers. A lookup by id throws on an unknown id. A lookup
 * by app and type enum scans every type and returns null when none matches.
 */
package kd.epm.epbs.common.model.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;

/** The dimension types (epbs_dimtype rows), read once per request. */
public class DimTypeCacheHelper {

    private static final String KEY = "epbs_dimtype_cache";

    /**
     * Both maps are filled together in the constructor and never changed afterwards, so every id
     * in types also has an entry in appNums, which may be null.
     */
    private final Map<Long, DimTypeBean> types = new LinkedHashMap<>();
    private final Map<Long, String> appNums = new LinkedHashMap<>();

    private DimTypeCacheHelper() {
        for (DynamicObject row : QueryServiceHelper.query("epbs_dimtype",
                "id,number,name,membertreemodel,membertreetable,basemembermodel,appnum", null)) {
            appNums.put(row.getLong("id"), row.getString("appnum"));
            types.put(row.getLong("id"), new DimTypeBean(row.getLong("id"), row.getString("number"), row.getString("name"),
                    row.getString("membertreemodel"), row.getString("membertreetable"), row.getString("basemembermodel")));
        }
    }

    public static DimTypeCacheHelper get() {
        // The constructor is private, so this is the only way to get an instance, and the query
        // runs only when the thread cache builds a new one.
        return ThreadCache.get(KEY, DimTypeCacheHelper::new);
    }

    public DimTypeBean getDimTypeById(long id) {
        DimTypeBean type = types.get(id);
        if (type == null) {
            throw new KDBizException("dimension type not found: " + id);
        }
        return type;
    }

    /** The dimension type of the app ("appnum") with the type's number, or null when the app has none. */
    public DimTypeBean getDimType(String appNum, DimTypeEnum dimType) {
        for (DimTypeBean type : types.values()) {
            // A null appNum never matches, not even types stored with a null app number; the first
            // match in query order is returned.
            if (type.getDimTypeEnum() == dimType && appNum != null && appNum.equals(appNums.get(type.getId()))) {
                return type;
            }
        }
        return null;
    }
}
