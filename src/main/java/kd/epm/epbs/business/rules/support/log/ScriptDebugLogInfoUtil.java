/*
 * Reads the rule-script log messages stored in the current thread's cache under a key.
 */
package kd.epm.epbs.business.rules.support.log;

import java.util.List;

import kd.bos.cache.ThreadCache;

/**
 * Messages logged during this request's rule runs, by key (the business model id, or 0).
 */
public class ScriptDebugLogInfoUtil {

    /**
     * Cache keys are this prefix plus the key, so key "0" reads "ScriptDebugLogInfo.0".
     */
    private static final String PREFIX = "ScriptDebugLogInfo.";

    /** The messages logged under key, or null. */
    @SuppressWarnings("unchecked")
    public static List<BizRuleDebugLogInfo> getLogInfo(String key) {
        // The cached value is cast without a check; this class only reads entries and never writes
        // them.
        return (List<BizRuleDebugLogInfo>) ThreadCache.get(PREFIX + key);
    }
}
