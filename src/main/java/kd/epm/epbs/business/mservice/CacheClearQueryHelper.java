/*
 * Serves an admin operation that clears or reads caches, chosen by an operation key, a cache type
 * and an optional key. clearappcache wipes the app-level, data-permission, upgrade and static map
 * caches whatever the type; datapermCache clears or queries the local data-permission cache; any
 * other type selects the common or temporary global cache, which is then cleared entirely, by
 * prefix or by exact key, or read by key. Results come back as an EpbsOperationResult with a
 * success flag, message and optional data.
 */
package kd.epm.epbs.business.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.UpgradeServiceHelper;
import kd.epm.epbs.common.cache.ICache;
import kd.epm.epbs.common.cache.factory.CacheGenFactory;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.CacheTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

public class CacheClearQueryHelper {
    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(EpbsBizCommonMsServiceImpl.class);

    public static EpbsOperationResult clearCache(String opKey, String cacheType, String cacheKey) {
        log.info(String.format("start clean cache:opKey=%s,cacheType=%s,cacheKey=%s",opKey,cacheType,cacheKey));
        if("clearappcache".equals(opKey)){
            AppCacheServiceHelper.clear();
            DataPermCacheHelper.clearLocalCache();
            UpgradeServiceHelper.clear();
            CacheGenFactory.getStaticMapCache().invalidateAll();
            return new EpbsOperationResult(true, "clear success!");
        }

        // Every path past app-cache clearing needs a cache type.
        if(StringUtils.isEmpty(cacheType)){
            return new EpbsOperationResult(false, ResManager.loadKDString("请选择“缓存类型”。","CacheClearQueryHelper_1","epm-epbs-business",new Object[0]));
        }
        if("datapermCache".equals(cacheType)){
            if("clear".equals(opKey)){
                if(StringUtils.isEmpty(cacheKey)) {
                    DataPermCacheHelper.clearLocalCache();
                }else{
                    DataPermCacheHelper.clearLocalCache(cacheKey);
                }
                return new EpbsOperationResult(true, "clear success!");
            }else{
                // Any non-clear operation on the data-permission cache reads cacheKey as JSON with
                // userId, roleId, modelId and a bizGroupIds array, for example
                // {"userId":0,"modelId":1,"roleId":2,"bizGroupIds":[2,3]} passes groups 2 and 3 to
                // getQueryLocalCacheData; any parse or lookup failure returns a failure carrying
                // that format.
                try{
                    JSONObject jsonObject = JSONObject.parseObject(cacheKey);
                    Collection<Long> bizGroupIds = jsonObject.getJSONArray("bizGroupIds").stream().map(e -> IDUtils.toLong(e)).collect(Collectors.toList());
                    return new EpbsOperationResult(true, null, DataPermCacheHelper.getQueryLocalCacheData(jsonObject.getLong("userId"),
                            jsonObject.getLong("roleId"),
                            jsonObject.getLong("modelId"),
                            bizGroupIds));
                }catch (Exception e){
                    return new EpbsOperationResult(false, "dataperm.key format:{\"userId\":0,\"modelId\":1,\"roleId\":2,\"bizGroupIds\":[2,3]}" );
                }

            }
        }

        ICache cache;
        // CommonCache is matched by name ignoring case; every other type, including misspelled
        // ones, falls to the temporary cache.
        if(CacheTypeEnum.CommonCache.name().equalsIgnoreCase(cacheType)){
            cache = GlobalCacheServiceHelper.getCommonCache();
        }else{
            cache = GlobalCacheServiceHelper.getTemporaryCache();
        }
        if("clear".equals(opKey)){
            if(StringUtils.isEmpty(cacheKey)) {
                cache.invalidateAll();
            }else if(cacheKey.endsWith("*")){
                cache.invalidateStartsWithKey(cacheKey.substring(0,cacheKey.length()-1));
            }else{
                cache.invalidateByKey(cacheKey);
            }
        }
        if("query".equals(opKey)){
            if(StringUtils.isEmpty(cacheKey)){
                return new EpbsOperationResult(false, ResManager.loadKDString("请填写“缓存key值”。","CacheClearQueryHelper_2","epm-epbs-business",new Object[0]));
            }
            Object value = cache.getIfPresent(cacheKey);
            // A missing entry is still reported as success, with a no-content message as the data.
            if(value == null){
                return new EpbsOperationResult(true, null, ResManager.loadKDString("无缓存内容。","CacheClearQueryHelper_3","epm-epbs-business",new Object[0]));
            }
            return  new EpbsOperationResult(true, null, value);
        }
        // Reached after a clear, and also for an operation key other than clear or query, in which
        // case nothing was done.
        return  new EpbsOperationResult(true, "clear success!");
    }
}
