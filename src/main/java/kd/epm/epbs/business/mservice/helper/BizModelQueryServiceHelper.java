/*
 * Runs data-model queries against OLAP cubes, relational tables and relation models, and keeps
 * each query's result reader in one of two session-keyed Guava caches so that later pages of the
 * same session can reuse it. The single-request entry points (query, queryStream, queryUnion)
 * validate the request and may drop the session's cached reader on the first page. They then
 * dispatch through queryData to the table, relational or MDD helpers and wrap the data with pager
 * values and a 200/OK or error code. queryBatch and queryMapDataSet run many requests on a shared
 * thread pool, wait on a latch and merge copied rows by caller key. close evicts a session from
 * both caches, and the removal listeners then close its reader; hasData reuses the same path as a
 * one-row probe.
 */
package kd.epm.epbs.business.mservice.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizCubeRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.BizUnionJsonRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.bean.BizModelQueryResultReader;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.PaginationContext;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.metrics.BizMetricsServiceHelper;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

public class BizModelQueryServiceHelper {

    /**
     * Name of the parameter-setting entry that query reads (with id 0) to find an optional debug
     * data log size.
     */
    private final static String bizModelQueryServiceParam = "BizModelQueryServiceParam";
    /**
     * Key inside the BizModelQueryServiceParam JSON; when it is present, its int value becomes the
     * request's debug data log size.
     */
    private final static String debugDataLogSizeParam = "DebugDataLogSizeParam";
    private static final Log log = LogFactory.getLog(BizModelQueryServiceHelper.class);

    /**
     * Cache for requests that ask for weak caching: entries expire ten minutes after they are
     * written whether or not they are read, and values are weakly held, so the garbage collector
     * may drop a reader before it expires.
     */
    private static final Cache<String, BizModelQueryResultReader> sessionCacheWeak = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .weakValues()
            .<String, BizModelQueryResultReader>removalListener(notification -> {
                // When Guava reports an entry whose weak value was already collected, getValue is
                // null, so there is no reader left to close.
                if (null != notification.getValue()) {
                    notification.getValue().close();
                    log.info("====================[" + notification.getKey() + "] Session Closed ========================");
                }
            })
            .build();

    /**
     * Default cache: a reader lives until five minutes pass without an access, so paging through a
     * session keeps it alive; eviction, expiry and invalidate all close the reader through the
     * listener.
     */
    private static final Cache<String, BizModelQueryResultReader> sessionCacheStrong = CacheBuilder.newBuilder()
            .expireAfterAccess(5, TimeUnit.MINUTES)
            .<String, BizModelQueryResultReader>removalListener(notification -> {
                if (null != notification.getValue()) {
                    notification.getValue().close();
                    log.info("====================[" + notification.getKey() + "] Session Closed ========================");
                }
            })
            .build();

    /**
     * Both the query path and the pager lookup must call this with the same request, or the total
     * is read from the cache that does not hold the reader.
     */
    public static Cache<String, BizModelQueryResultReader> getCache(BizDataModelRequest request) {
        if (request.isWeakCache()) {
            return sessionCacheWeak;
        }
        return sessionCacheStrong;
    }

    /**
     * 统一查询接口。
     * @param request
     * @return
     */
    public static BizDataModelResponse queryUnion(BizUnionJsonRequest request) {
        long startTime = System.currentTimeMillis();
        // The response starts as 500/ERROR and is switched to 200/OK only after every step in the
        // try block succeeds; on failure errorCode overwrites the message and possibly the code.
        BizDataModelResponse response = new BizDataModelResponse(500, "ERROR");
        try {
            response.setSession(request.session());
            response.setData(UnionQueryServiceHelper.queryWithJson(getCache(request), request, false));
            EPDMDataResponse.Pager pager = new EPDMDataResponse.Pager();
            // The total is the one the session's cached reader holds.
            BizModelQueryResultReader reader = getCache(request).getIfPresent(request.getSession());
            if (null != reader) {
                pager.setTotal(reader.getTotal());
            }
            pager.setCurrPage(request.getPager().getCurrPage());
            pager.setPageSize(request.getPager().getPageSize());
            response.setPager(pager);
            response.setMessage("OK");
            response.setCode(200);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        // The caller's custom parameters are copied into a fresh map on success and on failure
        // alike.
        if (null != request.getCustomParam()) {
            response.setCustomParam(new HashMap<>(4));
            response.getCustomParam().putAll(request.getCustomParam());
        }
        // Metrics failures are only logged so that they never change the query response; the json
        // label is cut to 200 characters, so a 350-character json is reported as its first 200.
        try {
            long cost = System.currentTimeMillis() - startTime;
            Map<String, String> labels = new HashMap<>(4);
            String json = String.valueOf(request.getJson());
            labels.put("json", json.length() > 200 ? json.substring(0, 200) : json);
            BizMetricsServiceHelper.metrics("epm_epdm_datamodelquery", null, labels, cost);
        } catch (Exception e) {
            log.warn("queryUnion metrics error: " + e.getMessage(), e);
        }
        return response;
    }

    /**
     * Only hands the union request to the job path; the response carries a status and the caller's
     * custom parameters, never data or a pager.
     */
    public static BizDataModelResponse submitJob(BizUnionJsonRequest request) {
        BizDataModelResponse response = new BizDataModelResponse(500, "ERROR");
        try {
            UnionQueryServiceHelper.submitJob(request);
            response.setMessage("OK");
            response.setCode(200);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        if (null != request.getCustomParam()) {
            response.setCustomParam(new HashMap<>(4));
            response.getCustomParam().putAll(request.getCustomParam());
        }
        return response;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, BizDataModelResponse> queryBatch(Map<String, ? extends BizDataModelRequest> requests, QueryBatchHandler handler) {
        try {
            Map<String, BizDataModelResponse> responseMap = new HashMap<>(4);
            Map<String, BizDataModelRequest> params = new HashMap<>(4);
            Map<String, String> mapping = new HashMap<>(4);
            for (Map.Entry<String, ? extends BizDataModelRequest> entry : requests.entrySet()) {
                if (entry.getValue().isCancel()) {
                    if (null != handler) {
                        handler.before(entry.getValue());
                    }
                    continue;
                }
                params.put(entry.getValue().session(), entry.getValue());
                mapping.put(entry.getKey(), entry.getValue().getSession());
            }
            // The latch counts one per distinct session; with no live requests it starts at zero
            // and await returns at once.
            CountDownLatch latch = new CountDownLatch(params.size());
            // mddSession=>resultData
            ConcurrentHashMap<String, BizDataModelResponse> responses = new ConcurrentHashMap<>();
            ConcurrentHashMap<String, Collection<Object[]>> rows = new ConcurrentHashMap<>();
            ThreadPoolService tps = ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_MDDQUERY_POOLS);
            // Each task copies its rows before it returns, because the original data set is closed
            // below when the rows are rebuilt into a new BizResultDataSet.
            for (Map.Entry<String, BizDataModelRequest> entry : params.entrySet()) {
                tps.execute(() -> {
                    try {
                        if (null != handler) {
                            handler.before(entry.getValue());
                        }
                        // The filters are replaced with copies before the query runs, so this task
                        // works on its own QFilter instances and not ones the caller or another
                        // request may also hold.
                        List<QFilter> originalFilters = entry.getValue().getFilters();
                        if (originalFilters != null) {
                            List<QFilter> filtersCopy = new ArrayList<>(originalFilters.size());
                            for (QFilter f : originalFilters) {
                                filtersCopy.add(f.copy());
                            }
                            entry.getValue().setFilters(filtersCopy);
                        }
                        BizDataModelResponse response = query(entry.getValue());
                        responses.put(entry.getKey(), response);
                        rows.put(entry.getKey(), new ArrayList<>());
                        if (null != response.getData() && CollectionUtils.isNotEmpty(response.getData().getRows())) {
                            for (Object[] val : response.getData().getRows()) {
                                rows.get(entry.getKey()).add(val.clone());
                            }
                        }
                        if (null != handler) {
                            handler.after(entry.getValue(), response);
                        }
                    } catch (Exception ex) {
                        log.error(ex.getMessage(), ex);
                        if (null != handler) {
                            handler.onError(entry.getValue(), ex);
                        }
                        throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, ex.getMessage(), ex);
                    } finally {
                        latch.countDown();
                    }
                });
            }
            // Waits at most 20 minutes; a timeout throws here and the outer catch wraps it again
            // as DBQ_1002.
            boolean await = latch.await(20, TimeUnit.MINUTES);
            if (!await) {
                throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Execute time out.");
            }
            // Example: keys A and B both map to session s1. The first of them met in the loop gets
            // the response whose data is rebuilt from the copied rows; the second finds s1 in
            // hasUsed and gets a deepClone of that rebuilt response, so the two callers never
            // share one data set.
            Map<String, Boolean> hasUsed = new HashMap<>(4);
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                BizDataModelResponse response = responses.get(entry.getValue());
                if (null != response && null != response.getData()) {
                    if (hasUsed.containsKey(entry.getValue())) {
                        responseMap.put(entry.getKey(), response.deepClone());
                        continue;
                    }
                    RowMeta rowMeta = response.getData().getRowMeta();
                    response.getData().close();
                    response.setData(new BizResultDataSet(rows.get(entry.getValue()), rowMeta));
                    responseMap.put(entry.getKey(), response);
                    hasUsed.put(entry.getValue(), true);
                } else if (null != response && null == response.getData()) {
                    responseMap.put(entry.getKey(), response);
                    hasUsed.put(entry.getValue(), true);
                }
            }
            return responseMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
        }
    }

    /**
     * 批量查询，以整体DataSet形式返回
     *
     * @param requests
     * @return
     */
    public static BizDataModelResponse queryMapDataSet(Map<String, ? extends BizDataModelRequest> requests, QueryBatchHandler handler) {
        try {
            Map<String, BizDataModelRequest> params = new HashMap<>(4);
            Map<String, List<String>> mapping = new HashMap<>(4);
            for (Map.Entry<String, ? extends BizDataModelRequest> entry : requests.entrySet()) {
                if (entry.getValue().isCancel()) {
                    if (null != handler) {
                        handler.before(entry.getValue());
                    }
                    continue;
                }
                params.put(entry.getValue().session(), entry.getValue());
                if (!mapping.containsKey(entry.getValue().getSession())) {
                    mapping.put(entry.getValue().getSession(), new ArrayList<>(4));
                }
                mapping.get(entry.getValue().getSession()).add(entry.getKey());
            }
            BizDataModelResponse response = new BizDataModelResponse(200, "OK");
            // This shared response is filled by the pool threads and is returned as 200/OK even
            // when some tasks failed; those sessions simply add no segments.
            response.setData(new BizResultDataSet());
            CountDownLatch latch = new CountDownLatch(params.size());
            ThreadPoolService tps = ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_MDDQUERY_POOLS);
            for (Map.Entry<String, BizDataModelRequest> entry : params.entrySet()) {
                tps.execute(() -> {
                    try {
                        if (null != handler) {
                            handler.before(entry.getValue());
                        }
                        BizDataModelResponse res = query(entry.getValue());
                        // A query that returns no rows adds no segment, so its caller keys are
                        // absent from the data set.
                        if (null != res.getData() && CollectionUtils.isNotEmpty(res.getData().getRows())) {
                            List<String> keys = mapping.get(entry.getKey());
                            if (null != keys) {
                                List<Object[]> values = new ArrayList<>(16);
                                for (Object[] val : res.getData().getRows()) {
                                    values.add(val.clone());
                                }
                                for (String key : keys) {
                                    response.getData().putSegment(key, res.getData().getRowMeta(), values);
                                }
                            }
                        }
                        if (null != handler) {
                            handler.after(entry.getValue(), res);
                        }
                        // The query's own data set is closed only after handler.after has seen it,
                        // since the segments hold copied rows and no longer need it.
                        if (null != res.getData()) {
                            res.getData().close();
                        }
                    } catch (Exception ex) {
                        log.error(ex.getMessage(), ex);
                        if (null != handler) {
                            handler.onError(entry.getValue(), ex);
                        }
                        throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, ex.getMessage(), ex);
                    } finally {
                        latch.countDown();
                    }
                });
            }
            boolean await = latch.await(20, TimeUnit.MINUTES);
            if (!await) {
                throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Execute time out.");
            }
            return response;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
        }
    }

    /**
     * Table requests skip validityRequest and go to the table helper; all other requests are
     * validated and dispatched by queryData. Both branches record request.session() first and,
     * when asked, drop the cached reader on page one before the query runs.
     */
    public static BizDataModelResponse query(BizDataModelRequest request) {
        long startTime = System.currentTimeMillis();
        BizDataModelResponse response = new BizDataModelResponse(500, "ERROR");
        try {
            // Parameter setting id 0 is read on every call, so a changed debug log size takes
            // effect on the next query.
            JSONObject object = ParamSettingServiceHelper.getJSON(0L, bizModelQueryServiceParam);
            if (null != object && object.containsKey(debugDataLogSizeParam)) {
                request.setDebugDataLogSize(object.getIntValue(debugDataLogSizeParam));
            }
            Cache<String, BizModelQueryResultReader> sessionCache = getCache(request);
            if (request instanceof BizTableRequest) {
                response.setSession(request.session());
                clearCacheForFirstPage(request);
                response.setData(RDSQueryServiceHelper.queryTable(sessionCache, (BizTableRequest) request, false));
            } else {
                validityRequest(request);
                response.setSession(request.session());
                clearCacheForFirstPage(request);
                response.setData(queryData(request, false));
            }
            // A query paged on the OLAP server moves the request onto the server's session; the next page names it.
            response.setSession(request.getSession());
            // If no reader is cached for the session, the pager total stays unset while the
            // current page and size still echo the request.
            BizModelQueryResultReader reader = sessionCache.getIfPresent(request.getSession());
            EPDMDataResponse.Pager pager = new EPDMDataResponse.Pager();
            if (null != reader) {
                pager.setTotal(reader.getTotal());
            }
            pager.setCurrPage(request.getPager().getCurrPage());
            pager.setPageSize(request.getPager().getPageSize());
            response.setPager(pager);
            response.setCountExceedLimit(request.isCountExceedLimit());
            response.setMessage("OK");
            response.setCode(200);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        if (null != request.getCustomParam()) {
            response.setCustomParam(new HashMap<>(4));
            response.getCustomParam().putAll(request.getCustomParam());
        }
        reportQueryMetrics(request, startTime);
        return response;
    }

    /**
     * 只有多模型场景时才用流式读取，其他场景和正常查询一样
     *
     * @param request
     * @return
     */
    public static BizDataModelResponse queryStream(BizDataModelRequest request) {
        long startTime = System.currentTimeMillis();
        BizDataModelResponse response = new BizDataModelResponse(500, "ERROR");
        try {
            request.setWeakCache(false);
            if (request instanceof BizTableRequest) {
                response.setSession(request.session());
                clearCacheForFirstPage(request);
                response.setData(RDSQueryServiceHelper.queryTable(getCache(request), (BizTableRequest) request, true));
            } else {
                validityRequest(request);
                response.setSession(request.session());
                clearCacheForFirstPage(request);
                response.setData(queryData(request, true));
            }
            EPDMDataResponse.Pager pager = new EPDMDataResponse.Pager();
            pager.setTotal(request.getPager().getPageSize());
            pager.setCurrPage(request.getPager().getCurrPage());
            pager.setPageSize(request.getPager().getPageSize());
            response.setPager(pager);
            response.setMessage("OK");
            response.setCode(200);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        if (null != request.getCustomParam()) {
            response.setCustomParam(new HashMap<>(4));
            response.getCustomParam().putAll(request.getCustomParam());
        }
        reportQueryMetrics(request, startTime);
        return response;
    }

    /**
     * Reports elapsed time with labels that tell tables from models: table requests label the
     * table name, others the model id. Any error in building or sending the metric is logged as a
     * warning and never reaches the caller.
     */
    private static void reportQueryMetrics(BizDataModelRequest request, long startTime) {
        try {
            long cost = System.currentTimeMillis() - startTime;
            Map<String, String> labels = new HashMap<>(4);
            labels.put("bizModelId", String.valueOf(request.getBizModelId()));
            if (request instanceof BizTableRequest) {
                labels.put("table", String.valueOf(((BizTableRequest) request).getTable()));
            } else {
                labels.put("modelId", String.valueOf(request.getModelId()));
            }
            // 构建filter字符串长度不超过200
            List<QFilter> filters = request.getFilters();
            if (filters != null && !filters.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                // Example: a 150-character first filter gives length 150; " AND " makes it 155; an
                // 80-character second filter makes it 235, so it is cut to 200 and the loop stops,
                // dropping any later filters.
                for (int i = 0; i < filters.size(); i++) {
                    if (i > 0) {
                        sb.append(" AND ");
                    }
                    sb.append(filters.get(i).toString());
                    if (sb.length() > 200) {
                        sb.setLength(200);
                        break;
                    }
                }
                labels.put("filters", sb.toString());
            } else {
                labels.put("filters", "");
            }
            // selects字符串长度不超过200
            String selects = String.valueOf(request.getSelects());
            labels.put("selects", selects.length() > 200 ? selects.substring(0, 200) : selects);
            BizMetricsServiceHelper.metrics("epm_epdm_datamodelquery", null, labels, cost);
        } catch (Exception e) {
            log.warn("query metrics error: " + e.getMessage(), e);
        }
    }

    /**
     * Builds an OLAP query from an MDDQueryParam. Unless withoutExt is set or the model is mddx,
     * the Metric dimension is both selected and filtered to the requested measures, and the value
     * column is the common measure key; in mddx mode the measures themselves become the value
     * columns.
     */
    public static SQLBuilder buildSql(String cubeCatalog, int top, boolean withoutExt, MDDQueryParam param) {
        Set<String> dims = param.getDims();
        List<String> measureDims = param.getMeasures();
        Map<String, String> measureFilter = param.getMeasureFilter();
        Map<String, List<String>> filters = param.getFilters();
        List<String> group = param.getGroup();
        SQLBuilder sql = new SQLBuilder(cubeCatalog);
        // When the cube supports SDK pagination, the builder starts at offset 0 with a page size
        // equal to top.
        if (OlapServiceHelper.isSdkPaginationSupported(cubeCatalog, param.getModelId())) {
            PaginationContext paginationContext = new PaginationContext();
            paginationContext.setOffset(0L);
            paginationContext.setPageSize(top);
            sql.setPaginationContext(paginationContext);
        }
        for (String dim : dims) {
            sql.addSelectField(dim);
        }
        if (!withoutExt && !param.isMddx()) {
            sql.addSelectField("Metric");
        }
        sql.setDynamicCalcVersion(param.getDynamicCalcVersion());
        sql.setMddx(param.isMddx());
        if (param.isMddx()) {
            sql.addMeasures(measureDims.toArray(new String[0]));
        } else {
            sql.addMeasures(DimConstant.MEASURE_KEY);
        }
        if (!withoutExt && !param.isMddx() && null != measureDims && !measureDims.isEmpty()) {
            sql.addFilter("Metric", measureDims.toArray(new String[0]));
        }
        if (null != measureFilter && !measureFilter.isEmpty()) {
            sql.setMeasureFilter(measureFilter);
        }
        if (null != filters && !filters.isEmpty()) {
            // Each dimension's member list goes through a set, so duplicate members are merged
            // before being added to any existing filter on that dimension.
            filters.forEach((dimName, members) -> {
                Set<String> memberSet = new HashSet<>(members);
                sql.mergeOrAddFilter(dimName, memberSet);
            });
        }
        if (group != null && !group.isEmpty()) {
            // Removes, from the caller's own group list, every member that is already a selected
            // field; the remaining members widen the Metric filter.
            group.removeIf(m -> sql.getSelector().contains(m));
            if (!withoutExt && !param.isMddx()) {
                sql.mergeOrAddFilter("Metric", Sets.newHashSet(group));
            }
        }
        // A top of zero or below means no limit was asked for, and it becomes a cap of 7,000,000
        // rows.
        if (top < 1) {
            sql.setTop(7000000);
        } else {
            sql.setTop(top);
        }
        // Without an MDD config only includeNull is set, to false; with one, every listed flag is
        // copied from it.
        if (null == param.getMddCfg()) {
            sql.setIncludeNull(false);
        } else {
            sql.setIncludeNull(param.getMddCfg().isIncludeNull());
            sql.setExcludeNullData(param.getMddCfg().isExcludeNullData());
            sql.setCancel(param.getMddCfg().isCancel());
            sql.setOnlyNumber(param.getMddCfg().isOnlyNumber());
            sql.setExcludeDynaData(param.getMddCfg().isExcludeDynaData());
            sql.setCheckPar_Son(param.getMddCfg().isCheckPar_Son());
            sql.setIncludeDynamicMemberWhenNullFilter(param.getMddCfg().isIncludeDynamicMemberWhenNullFilter());
            sql.setExcludeNullOrDefault(param.getMddCfg().isExcludeNullOrDefault());
        }
        return sql;
    }

    /**
     * Invalidating a session in both caches closes its reader through the removal listeners; a
     * session present in neither cache changes nothing.
     */
    public static void close(String session) {
        sessionCacheStrong.invalidate(session);
        sessionCacheWeak.invalidate(session);
    }

    /**
     * A model id of 1 or more is always required. Cube requests must name a cube, and every other
     * non-table request must have a business model id of 1 or more; a cube request is not checked
     * for a business model id.
     */
    private static void validityRequest(BizDataModelRequest request) {
        if (null == request.getModelId() || request.getModelId() < 1) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, ResManager.loadKDString("体系ID不能为空。", "BizModelQueryServiceHelper_10", "epm-epbs-business", new Object[0]));
        }
        if (request instanceof BizCubeRequest) {
            BizCubeRequest cubeRequest = (BizCubeRequest) request;
            if (StringUtils.isEmpty(cubeRequest.getCube())) {
                throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, ResManager.loadKDString("业务模型Cube不能为空。", "BizModelQueryServiceHelper_12", "epm-epbs-business", new Object[0]));
            }
        } else if (null == request.getBizModelId() || request.getBizModelId() < 1) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, ResManager.loadKDString("业务模型ID（小模型）不能为空。", "BizModelQueryServiceHelper_11", "epm-epbs-business", new Object[0]));
        }
    }

    // 查询首页时清除会话缓存
    private static void clearCacheForFirstPage(BizDataModelRequest request) {
        // Runs only when the request asks for it and the current page is below 2, so page 1 (or 0)
        // starts from a fresh reader while later pages keep the cached one.
        if (!request.isCleanCacheForFirstPage() || request.getPager().getCurrPage() >= 2) {
            return;
        }
        close(request.getSession());
    }

    @SuppressWarnings("unchecked")
    public static BizResultDataSet queryData(BizDataModelRequest request, boolean isStream) throws SQLException {
        AbstractBizModelBean modelBean = Optional.ofNullable(request.getModelBean()).orElseThrow(() -> new EpbsDBException(DataEngineErrorCode.DBQ_1002, "BizModel cannot be null"));
        // Streaming a multi-model fetches everything as one page: page 1 with a size of top, or
        // Integer.MAX_VALUE when top is 0 or below.
        if (isStream && modelBean.isMultiModel()) {
            request.getPager().setCurrPage(1);
            if (request.getTop() > 0) {
                request.getPager().setPageSize(request.getTop());
            } else {
                request.getPager().setPageSize(Integer.MAX_VALUE);
            }
        }
        Cache<String, BizModelQueryResultReader> sessionCache = getCache(request);
        if (modelBean.isRelationModel()) {
            return RDSQueryServiceHelper.queryRelationModel(sessionCache, request, request.getBizModel(), isStream);
        } else if (modelBean.isExtMultiModel()) {//处理存在指标计算公式的多模型模型查询
            return queryMDDWithExt(request, modelBean, isStream);
        } else if (modelBean.isMultiAndNotExtModel()) {//处理一般多模型模型查询，不进行指标计算公式查询
            //指标维度不是Metric且有指标成员时，把指标成员加入filter，走queryMDDWithExtNoAlgoX逻辑查询。
            if (!"Metric".equals(request.getDIM_METRIC()) && !request.getDIM_METRIC_NUMBERS().isEmpty()) {
                // This adds an "in" filter to the request's own filter list, so the request keeps
                // that filter after the call returns.
                request.getFilters().add(new QFilter(request.getDIM_METRIC(), "in", request.getDIM_METRIC_NUMBERS()));
                return queryMDDWithExtNoAlgoX(request, modelBean, isStream);
            }
            return MDDQueryServiceHelper.queryMDDWithoutExt(sessionCache, request, modelBean, isStream);
        } else {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, ResManager.loadKDString("暂时不支持此模型的查询。", "BizModelQueryServiceHelper_1", "epm-epbs-business"));
        }
    }

    /**
     * The formula-aware MDD query runs only when the request asks for algo and the model is not
     * mddx; every other case takes the no-algo path.
     */
    public static BizResultDataSet queryMDDWithExt(BizDataModelRequest request, AbstractBizModelBean bizModel, boolean isStream) {
        if (request.isAlgo() && !bizModel.isMddx()) {
            return MDDQueryServiceHelper.queryMDDWithExt(getCache(request), request, bizModel, isStream);
        } else {
            return queryMDDWithExtNoAlgoX(request, bizModel, isStream);
        }
    }

    public static BizResultDataSet queryMDDWithExtNoAlgoX(BizDataModelRequest request, AbstractBizModelBean bizModel, boolean isStream) {
        return MDDQueryServiceHelper.queryMDDWithExtNoAlgoX(getCache(request), request, bizModel, isStream);
    }

    /**
     * Like hasData, except that a DBQ_1003 error is reported as no data; any other error is
     * rethrown unchanged.
     */
    public static boolean hasDataAllowNullMeasure(BizDataModelRequest request) {
        try {
            return hasData(request);
        } catch (EpbsDBException e) {
            if (e.getErrorCode() != null && DataEngineErrorCode.DBQ_1003.equals(e.getErrorCode().getCode())) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Probes for at least one row by turning the caller's request into a one-row, no-count query,
     * so the request's top, page size, filters, selects and MDD config are left changed. Table and
     * relation-model requests get a 1=1 filter in place of the caller's filters.
     */
    public static boolean hasData(BizDataModelRequest request) {
        boolean hasData = true;
        BizResultDataSet dataSet = null;
        try {
            request.setTop(1);
            request.getPager().setPageSize(1);
            request.setNeedCount(false);
            if (request instanceof BizTableRequest) {
                request.setFilters(Lists.newArrayList(QFilter.of("1=1")));
                request.session();
                dataSet = RDSQueryServiceHelper.queryTable(getCache(request), (BizTableRequest) request, false);
            } else {
                validityRequest(request);
                // A missing model, data model id, cube or selectable field means there is nothing
                // to query, and the answer is false without running a query; the finally block
                // still runs.
                if (null == request.getBizModel()
                        || IDUtils.isNull(request.getBizModel().getDataModelId())
                        || StringUtils.isEmpty(request.getBizModel().getCube())
                        || request.getAllSelectField().isEmpty()) {
                    return false;
                }
                if (request.getBizModel().isRelationModel()) {
                    request.setFilters(Lists.newArrayList(QFilter.of("1=1")));
                } else if (!OlapServiceHelper.isExistCube(request.getBizModel().getCube(), request.getModelId())) {
                    return false;
                }
                // Only the first selectable field is queried, with null values and dynamic data
                // excluded, so any stored value counts as data.
                request.setSelects(request.getAllSelectField().subList(0, 1));
                request.session();
                BizDataModelRequest.MDDConfig config = new BizDataModelRequest.MDDConfig();
                config.setIncludeNull(false);
                config.setExcludeDynaData(true);
                request.setMddCfg(config);
                dataSet = queryData(request, false);
            }
            hasData = CollectionUtils.isNotEmpty(dataSet.getRows());
        } catch (EpbsDBException e) {
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
        } finally {
            if (StringUtils.isNotEmpty(request.getSession())) {
                close(request.getSession());
            }
            if (null != dataSet) {
                dataSet.close();
            }
        }
        return hasData;
    }

    /**
     * The message always comes from the exception. Only an EpbsDBException with a non-empty code
     * changes the HTTP-style code, which parseInt reads as a decimal number; any other exception
     * leaves the code the response already had.
     */
    public static void errorCode(Exception e, BizDataModelResponse response) {
        response.setMessage(e.getMessage());
        if (e instanceof EpbsDBException) {
            EpbsDBException exception = (EpbsDBException) e;
            if (StringUtils.isNotEmpty(exception.getErrorCode().getCode())) {
                response.setCode(Integer.parseInt(exception.getErrorCode().getCode()));
            }
        }
    }

}
