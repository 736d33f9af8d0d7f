/*
 * Creates EpbsModelCache instances and holds them in the thread cache under a key per model id. A
 * model cache is removed together with the member caches of its dimensions, so no member cache
 * outlives the model it was built from.
 */
package kd.epm.epbs.common.model.cache;

import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.DimensionBean;

/**
 * Model caches, kept for the request (the thread cache) and read again after an invalidation.
 */
public class EpbsModelCacheHelper {

    private static final String KEY = "epbs_model_cache_";

    public static EpbsModelCache get(long modelId) {
        return ThreadCache.get(KEY + modelId, () -> new EpbsModelCache(modelId));
    }

    /** Whether a model with this id is stored. */
    public static boolean exists(long modelId) {
        // A cached model counts as existing without a query; otherwise epbs_model is checked
        // directly, and no cache is built.
        return ThreadCache.exists(KEY + modelId)
                || QueryServiceHelper.exists("epbs_model", new QFilter[]{new QFilter("id", "=", modelId)});
    }

    /** Drops the cached model so the next read sees what was saved, and returns a fresh cache. */
    public static EpbsModelCache getCacheClearThreadOnlyForBuildModel(long modelId) {
        invalidateModelKeyById(modelId);
        return get(modelId);
    }

    /** Drops the cached model and the member caches of its dimensions. */
    public static void invalidateModelKeyById(long modelId) {
        Object cached = ThreadCache.get(KEY + modelId);
        // instanceof is false for null, so when nothing is cached no member caches are cleared;
        // only the dimensions of the cached copy are known here.
        if (cached instanceof EpbsModelCache) {
            for (DimensionBean dimension : ((EpbsModelCache) cached).getDimensions()) {
                EpbsMemberCacheHelper.invalidate(modelId, dimension.getId());
            }
        }
        ThreadCache.remove(KEY + modelId);
    }
}
