/*
 * Wraps one static local memory cache shared by every caller in the process; entries are only read
 * and invalidated here. The lookup builds one key per business group and returns a `LinkedHashMap`
 * in the order of the given ids.
 */
package kd.epm.epbs.business.permission.data.helper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.epm.epbs.common.cache.CustomLocalMemoryCache;
import kd.epm.epbs.common.cache.ICache;

/**
 * The data permissions kept in this process, one entry per user, role, model and business group, keyed
 * "userId_roleId_modelId_bizGroupId".
 */
public class DataPermCacheHelper {

    private static final ICache<String, Object> LOCAL = new CustomLocalMemoryCache<>(new CacheConfigInfo());

    private DataPermCacheHelper() {
    }

    public static void clearLocalCache() {
        LOCAL.invalidateAll();
    }

    /** Drops the entries whose key starts with the given one (e.g. a user id and "_"). */
    public static void clearLocalCache(String key) {
        // This is a prefix match, so "12" also drops the keys of user 120; pass "12_" to limit it
        // to one user.
        LOCAL.invalidateStartsWithKey(key);
    }

    /** The cached permissions of a user's role in a model, by business group (groups not cached are left out). */
    public static Map<Long, Object> getQueryLocalCacheData(Long userId, Long roleId, Long modelId, Collection<Long> bizGroupIds) {
        Map<Long, Object> result = new LinkedHashMap<>();
        for (Long bizGroupId : bizGroupIds) {
            Object value = LOCAL.getIfPresent(userId + "_" + roleId + "_" + modelId + "_" + bizGroupId);
            // Absent or null entries are left out, so the result can be smaller than
            // `bizGroupIds`.
            if (value != null) {
                result.put(bizGroupId, value);
            }
        }
        return result;
    }
}
