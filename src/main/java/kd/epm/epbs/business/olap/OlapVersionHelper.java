/*
 * Fetches the OLAP server's version string per cube and model, keeps it in a local cache with a
 * timeout and a size limit, and compares dotted version strings. getServerVersionString checks the
 * cache first; otherwise it runs the getServerInfo function on a connection it closes afterwards
 * and caches only a successful answer. isVersionAtLeast compares prefixes first and then segment
 * by segment, with parseVersion and hasVersionPrefix doing the splitting, and
 * isServerVersionAtLeast chains the fetch and the comparison.
 */
package kd.epm.epbs.business.olap;

import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.cache.CustomLocalMemoryCache;
import kd.epm.epbs.common.cache.ICache;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

/**
 * title: olap服务版本信息查询工具类<br>
 */
public class OlapVersionHelper {

    private static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, OlapVersionHelper.class);
    private static final CacheConfigInfo cacheConfig = new CacheConfigInfo();

    static {
        // Entries expire after this timeout and the cache holds at most 200 of them; clearCache
        // and clearAllCache drop them sooner.
        cacheConfig.setTimeout(600);
        cacheConfig.setMaxItemSize(200);
    }

    // 版本缓存，key 为 前缀 + "cubeNumber_modelId"
    private static final ICache<String, String> versionCache = new CustomLocalMemoryCache<>(cacheConfig);

    private static final String CACHE_KEY_PREFIX = "epbs_OlapVersionHelper_";

    private OlapVersionHelper() {
    }

    /**
     * 获取服务端完整版本字符串
     *
     * @param cubeNum cube编号
     * @param modelId 模型id
     * @return 版本字符串，如 "V6.6.20211291"，获取失败返回空字符串
     */
    public static String getServerVersionString(String cubeNum, Long modelId) {
        // The key joins cube number and model id with an underscore; a null model id becomes the
        // text "null" in the key.
        String cacheKey = CACHE_KEY_PREFIX + cubeNum + "_" + modelId;
        String cached = versionCache.getIfPresent(cacheKey);
        if (cached != null) {
            return cached;
        }

        // Try-with-resources closes the connection whether the function succeeds or throws.
        try (OlapConnectionCloseable connWrapper = new OlapConnectionCloseable(OlapServiceHelper.getOlapConnection(cubeNum, modelId))) {
            OlapConnection conn = connWrapper.getConnection();
            FunctionCommandInfo command = new FunctionCommandInfo("getServerInfo");
            OlapCommand cmd = new OlapCommand(conn, command);
            PropertyBag bag = cmd.executeFunction();
            Map<String, String> map = JSONUtils.cast(bag.get("version"), Map.class);
            // The version is read from the stringValue entry of the version map; any other reply
            // shape falls through to the empty result.
            if (map != null && map.containsKey("stringValue")) {
                String version = map.get("stringValue");
                versionCache.put(cacheKey, version);
                return version;
            }
        } catch (Exception e) {
            // Failures are logged and not cached, so the next call asks the server again.
            logger.error("getServerVersionString fail, cubeNum=" + cubeNum + ", modelId=" + modelId, e);
        }
        // An empty string here makes isVersionAtLeast return false.
        return "";
    }

    private static class OlapConnectionCloseable implements AutoCloseable {
        private final OlapConnection connection;

        OlapConnectionCloseable(OlapConnection connection) {
            this.connection = connection;
        }

        OlapConnection getConnection() {
            return connection;
        }

        @Override
        public void close() {
            // A null connection is skipped, so closing does not touch it.
            if (connection != null) {
                connection.Close();
            }
        }
    }

    /**
     * 清除所有缓存
     */
    public static void clearAllCache() {
        versionCache.invalidateAll();
    }

    /**
     * 清除指定缓存
     *
     * @param cubeNum cube编号
     * @param modelId 模型id
     */
    public static void clearCache(String cubeNum, Long modelId) {
        String cacheKey = CACHE_KEY_PREFIX + cubeNum + "_" + modelId;
        versionCache.invalidateByKey(cacheKey);
    }

    // ========== 版本比较相关方法 ==========

    /**
     * 检查实际版本是否大于等于要求版本
     * <p>
     * 规则：
     * <ul>
     *   <li>如果要求版本含前缀，实际版本也必须含前缀才行</li>
     *   <li>如果要求版本不含前缀，实际版本含前缀，视为满足</li>
     *   <li>前缀情况一致时，按版本号逐段比较</li>
     * </ul>
     * <p>
     * 示例：
     * <ul>
     *   <li>"6.6.9.1" 满足 "6.6.9.1" -> true</li>
     *   <li>"6.6.9.1" 满足 "6.6.8.1" -> true</li>
     *   <li>"6.6.9.1" 满足 "6.6.10.1" -> false</li>
     *   <li>"V6.6.9.1" 满足 "V6.6.9.1" -> true</li>
     *   <li>"6.6.9.1" 满足 "V6.6.9.1" -> false（要求含前缀，实际不含）</li>
     *   <li>"V6.6.9.1" 满足 "6.6.9.1" -> true（要求不含前缀，实际含）</li>
     * </ul>
     *
     * @param actualVersion   实际版本
     * @param requiredVersion 要求版本
     * @return 实际版本是否大于等于要求版本
     */
    public static boolean isVersionAtLeast(String actualVersion, String requiredVersion) {
        if (StringUtils.isEmpty(actualVersion)) {
            return false;
        }

        // 检查前缀兼容性
        boolean actualHasPrefix = hasVersionPrefix(actualVersion);
        boolean requiredHasPrefix = hasVersionPrefix(requiredVersion);

        // 要求版本含前缀，实际版本必须含前缀
        if (requiredHasPrefix && !actualHasPrefix) {
            return false;
        }

        // 要求版本不含前缀，如果实际版本含前缀，视为满足
        if (actualHasPrefix && !requiredHasPrefix) {
            return true;
        }

        // 解析版本号
        int[] actual = parseVersion(actualVersion);
        int[] required = parseVersion(requiredVersion);

        // 比较版本
        int len = Math.max(actual.length, required.length);
        for (int i = 0; i < len; i++) {
            int a = i < actual.length ? actual[i] : 0;
            int r = i < required.length ? required[i] : 0;
            if (a > r) {
                return true;
            }
            if (a < r) {
                return false;
            }
        }

        return true; // 相等，满足要求
    }

    /**
     * 检查版本字符串是否包含字母前缀
     *
     * @param version 版本字符串
     * @return true 如果包含字母前缀
     */
    private static boolean hasVersionPrefix(String version) {
        if (StringUtils.isEmpty(version)) {
            return false;
        }
        // Any leading character that is not a digit counts as a prefix, not just V.
        return !Character.isDigit(version.charAt(0));
    }

    /**
     * 解析版本字符串为整数数组
     * 支持 "V6.6.9.1"、"6.6.9.1" 等格式
     *
     * @param version 版本字符串
     * @return 版本号数组
     */
    private static int[] parseVersion(String version) {
        if (StringUtils.isEmpty(version)) {
            // An empty version parses as [0], the same as "0".
            return new int[]{0};
        }
        // 移除字母前缀（如 V, v, b 等）
        String cleaned = version.replaceFirst("^[^0-9]+", "");
        if (StringUtils.isEmpty(cleaned)) {
            return new int[]{0};
        }
        String[] parts = cleaned.split("\\.");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                result[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                // A segment that is not a whole number, such as "9a", counts as 0 instead of
                // failing the parse.
                result[i] = 0;
            }
        }
        return result;
    }

    /**
     * 检查服务端版本是否大于等于指定版本
     *
     * @param cubeNum         cube编号
     * @param modelId         模型id
     * @param requiredVersion 要求版本
     * @return 服务端版本是否大于等于指定版本
     */
    public static boolean isServerVersionAtLeast(String cubeNum, Long modelId, String requiredVersion) {
        String actualVersion = getServerVersionString(cubeNum, modelId);
        return isVersionAtLeast(actualVersion, requiredVersion);
    }
}
