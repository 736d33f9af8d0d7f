/*
 * Keeps a per-thread map of OLAP trace entries bound to the request context that created it, and
 * turns them into operation log records when flushed. Every static accessor goes through
 * current(). When the thread's request context has changed, current() saves the old cache and
 * installs a fresh one. OlapTraceServiceHelper fills the map under its key strings.
 * saveBeforeDestoryCache reads back the operation log, the unique-id map and the operation info,
 * builds one TraceOpLog per unique id and saves the list under the captured context. A flush
 * happens on close(), on saveAndReset() or on a context change.
 */
package kd.epm.epbs.business.log.trace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheLoader;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.ThreadLocals;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.RequestContextUtil;

public class OlapTraceLogCache implements AutoCloseable {
    private static final Log logger = LogFactory.getLog(OlapTraceLogCache.class);

    /**
     * Each thread lazily gets its own cache from the supplier on its first get().
     */
    private static final ThreadLocal<OlapTraceLogCache> logThreadLocals = ThreadLocals
            .create(OlapTraceLogCache::new);

    /**
     * ConcurrentHashMap rejects null keys and values, so put() with either throws
     * NullPointerException, and a null from get() always means the key is absent.
     */
    private final Map<Object, Object> map = new ConcurrentHashMap<>();

    /**
     * Captured at construction, compared by identity in current(), and used again when saving so
     * records carry this request's user and trace id.
     */
    private final RequestContext ctx;

    public OlapTraceLogCache() {
        this.ctx = RequestContext.get();
    }

    public static OlapTraceLogCache current() {
        OlapTraceLogCache cache = logThreadLocals.get();
        // A pooled thread serves one request after another: a cache begun under an earlier request's
        // context is saved and replaced, so later entries are kept and saved under the current one.
        if (cache.ctx != RequestContext.get()) {
            cache.saveBeforeDestoryCache();
            cache = new OlapTraceLogCache();
            logThreadLocals.set(cache);
        }
        return cache;
    }

    public static Object get(Object key) {
        return current().map.get(key);
    }

    public static void put(Object key, Object value) {
        current().map.put(key, value);
    }

    public static boolean exists(Object key) {
        return current().map.containsKey(key);
    }

    @Override
    public void close() throws Exception {
        saveBeforeDestoryCache();
    }


    public static <T> T get(Object key, CacheLoader<T> loader) {
        return get(key, loader, true);
    }

    /**
     * 获取缓存内容
     * 当未获取到缓存内容时使用loader获取缓存内容
     *
     * @param key        key
     * @param loader     缓存内容加载器
     * @param putToCache 当缓存内容不存在时 将使用{@link CacheLoader#load()} 加载内容到缓存
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, CacheLoader<T> loader, boolean putToCache) {
        // Because stored values are never null, a null here means absent, and the loader runs
        // again on every call until it yields a non-null value.
        T value = (T) current().map.get(key);
        if (Objects.isNull(value)) {
            value = loader.load();
            if (Objects.nonNull(value) && putToCache) {
                put(key, value);
            }
        }
        return value;
    }

    /**
     * Clearing after saving stops the same entries from being saved a second time by a later
     * close() or context change.
     */
    public static void saveAndReset() {
        current().saveBeforeDestoryCache();
        current().map.clear();
    }

    public static void remove(Object key) {
        current().map.remove(key);
    }

    /**
     * 持久化缓存数据
     */
    @SuppressWarnings("unchecked")
    protected void saveBeforeDestoryCache() {

        // The operation log is keyed by prefix plus trace id, and the trace-level operation info
        // likewise, so both come from this cache's own context.
        TraceOpLog info = (TraceOpLog) map.get(OlapTraceServiceHelper.getOpCacheKey(ctx));
        OlapTraceLog traceOpInfo = (OlapTraceLog) map.get(OlapTraceServiceHelper.getOlapOpInfoCacheKey(ctx));

        Map<Long, OlapTraceLog> olapCacheMap = (Map<Long, OlapTraceLog>) map
                .get(OlapTraceServiceHelper.getOlapCacheKey(ctx));

        // Without the unique-id map nothing is saved, even when operation log or operation info
        // entries exist.
        if (olapCacheMap == null) {
            return;
        }
        List<TraceOpLog> list = new ArrayList<>(10);
        olapCacheMap.forEach((uniqueId, traceLog) -> {
            TraceOpLog log = new TraceOpLog();
            log.setUsername(ctx.getUserName());
            log.setTraceid(ctx.getTraceId());
            log.setUserid(ctx.getCurrUserId());
            // A cached UI operation log supplies name, description and date; otherwise the
            // thread's OperationContext does, if any.
            if (Objects.nonNull(info)) {
                log.setOpname(info.getOpname());
                log.setOpdesc(info.getOpdesc());
                log.setOpdate(info.getOpdate());
            } else {
                // 如果operation 不为空 则从operation 获取详细信息
                OperationContext op = OperationContext.get();
                if (Objects.nonNull(op)) {
                    log.setOpname(op.getOpMethod());
                    log.setOpdesc(op.getFormId() + " " + op.getFormName() + " " + op.getOpKey());
                }
            }
            if (Objects.isNull(info)) {
                log.setDetail(traceLog.getThreadTrace());
            }
            // When neither source gave a date, the save time is used.
            if (log.getOpdate() == null) {
                log.setOpdate(TimeServiceHelper.now());
            }
            log.setUniqueid(traceLog.getUniqueId());
            log.setExtinfo(traceLog.getExtInfo());

            // Per-id info wins, e.g. unique id 42 looks up "tooic42"; otherwise the trace-level
            // info is used.
            OlapTraceLog traceOpInfoTemp = (OlapTraceLog) map
                    .getOrDefault(OlapTraceServiceHelper.getOlapOpInfoCacheKey(log.getUniqueid() + ""), traceOpInfo);
            if (null != traceOpInfoTemp) {
                if (null != traceOpInfoTemp.getOlapOpInfo().getOpType()) {
                    log.setOptype(traceOpInfoTemp.getOlapOpInfo().getOpType().getCode());
                }
                if (null != traceOpInfoTemp.getOlapOpInfo().getOpTarget()) {
                    log.setOptarget(traceOpInfoTemp.getOlapOpInfo().getOpTarget().getCode());
                }
                log.setOptargetnum(traceOpInfoTemp.getOlapOpInfo().getOpTargetNum());
            }

            list.add(log);
        });
        if (CollectionUtils.isNotEmpty(list)) {
            // The save runs under the captured context because the flush may come from current()
            // after the thread has moved to another request; errors are logged, not rethrown, so
            // closing or resetting still completes.
            RequestContextUtil.runWithCtx(ctx, c -> {
                try {
                    TraceOpLogService.getInstance().saveTraceOpLog(list);
                } catch (Exception e) {
                    logger.error("OlapTraceLog save error", e);
                }
            });
        }
    }
}
