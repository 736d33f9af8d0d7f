/*
 * Puts entries into the temporary global cache, then runs CacheClearQueryHelper.clearCache through
 * MiscRun with input files from d15 to query, clear and test a permission key. The test and the
 * helper share the same cache, so every put is visible to the later calls.
 */
package kd.epm.epbs.business.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;

/** Temporary cache entries queried, cleared by a key prefix (another entry kept); a malformed permission key. */
class CacheClearQueryHelperTest {

    /**
     * No seed is passed; the input file alone decides the operation, and only the call's result
     * object is returned.
     */
    static JSONObject run(String input) throws Exception {
        return MiscRun.run(null, input, "call", CacheClearQueryHelper.class.getName(), "clearCache").getJSONObject("result");
    }

    @Test
    void queryThenClear() throws Exception {
        GlobalCacheServiceHelper.getTemporaryCache().put("rate.2024", 6.5);
        GlobalCacheServiceHelper.getTemporaryCache().put("rate.2025", 7.1);
        GlobalCacheServiceHelper.getTemporaryCache().put("fx", 1.2);
        // The query input selects an entry whose value is 6.5.
        assertEquals("6.5", run("d15/query.json").getString("data"));
        assertEquals("clear success!", run("d15/clear.json").getString("message"));
        // After the clear, the same query gets the no-content message instead of a value.
        assertEquals("无缓存内容。", run("d15/query.json").getString("data"));
        // "fx" does not share the cleared key prefix, so it survives the clear.
        assertEquals(1.2, GlobalCacheServiceHelper.getTemporaryCache().getIfPresent("fx"));
        // A malformed data permission key comes back as success false with a message that starts
        // "dataperm.key format", not as an exception.
        JSONObject bad = run("d15/perm.json");
        assertFalse(bad.getBooleanValue("success"));
        assertEquals(true, bad.getString("message").startsWith("dataperm.key format"));
    }
}
