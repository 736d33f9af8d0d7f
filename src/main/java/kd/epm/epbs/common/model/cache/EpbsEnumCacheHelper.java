/*
 * Caches one EpbsEnumCache per model and enum id in the thread cache; for example, model 5 and
 * enum 9 use the key epbs_enum_cache_5_9.
 */
package kd.epm.epbs.common.model.cache;

import kd.bos.cache.ThreadCache;

/** Enum caches per model and enum id, kept for the request like the model caches. */
public class EpbsEnumCacheHelper {

    public static EpbsEnumCache get(long modelId, long enumId) {
        return ThreadCache.get("epbs_enum_cache_" + modelId + "_" + enumId,
                () -> new EpbsEnumCache(EpbsModelCacheHelper.get(modelId), enumId));
    }
}
