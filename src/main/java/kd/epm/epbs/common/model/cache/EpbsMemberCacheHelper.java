/*
 * Holds one EpbsMemberCache per model and dimension in the thread cache, built from the model
 * cache so that the dimension's type is known. Invalidation removes the entry of one dimension,
 * and can also drop the whole model cache, which removes the member caches of all its dimensions.
 */
package kd.epm.epbs.common.model.cache;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.model.bean.DimensionBean;

/** Member caches per model and dimension, kept for the request like the model caches. */
public class EpbsMemberCacheHelper {

    private static final String KEY = "epbs_member_cache_";

    private static String key(long modelId, long dimensionId) {
        // Model 5 and dimension 12 give the key epbs_member_cache_5_12; get and invalidate build
        // it the same way, so removal finds the entry.
        return KEY + modelId + "_" + dimensionId;
    }

    public static EpbsMemberCache get(long modelId, long dimensionId) {
        return ThreadCache.get(key(modelId, dimensionId), () -> new EpbsMemberCache(EpbsModelCacheHelper.get(modelId), dimensionId));
    }

    /** By dimension number. */
    public static EpbsMemberCache get(long modelId, String dimensionNumber) {
        DimensionBean dimension = EpbsModelCacheHelper.get(modelId).getDimension(dimensionNumber);
        if (dimension == null) {
            throw new KDBizException("dimension not found: " + dimensionNumber);
        }
        return get(modelId, dimension.getId());
    }

    /** Drops the cached members of the dimension and returns them read afresh. */
    public static EpbsMemberCache getCacheClearThreadOnlyForBuildModel(long modelId, long dimensionId) {
        // Removing the entry first makes the constructor query again, so members saved earlier in
        // the same thread are seen.
        invalidate(modelId, dimensionId);
        return get(modelId, dimensionId);
    }

    public static void invalidate(long modelId, long dimensionId) {
        ThreadCache.remove(key(modelId, dimensionId));
    }

    /**
     * As invalidate; with clearModel the model cache goes too (its business models hold member
     * lookups of the dimension).
     */
    public static void invalidate(long modelId, long dimensionId, boolean clearModel) {
        invalidate(modelId, dimensionId);
        if (clearModel) {
            // This also removes the member caches of every dimension of the model, not only this
            // one.
            EpbsModelCacheHelper.invalidateModelKeyById(modelId);
        }
    }

}
