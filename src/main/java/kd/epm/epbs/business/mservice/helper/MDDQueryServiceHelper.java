/*
 * Runs cube queries for business-model requests and returns pages of rows. Each public query
 * method rejects a request without select fields and builds the output RowMeta. For paged
 * non-stream requests with real pagination enabled, it first tries a server-paged query that keeps
 * the OLAP session id in paginationSessionCache and caches the total on page 1; a null result
 * there falls back to the in-memory path. That path reuses the BizModelQueryResultReader cached
 * under the request session or creates one, fills its PagerDataSet once and slices pages from it.
 * buildConfig and buildMDDFilter turn the request and its QFilters into an MDDQueryParam.
 */
package kd.epm.epbs.business.mservice.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DynamicCalcVersion;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequestKeys;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.PagerDataSet;
import kd.epm.epbs.business.mservice.bean.BizModelQueryResultReader;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.business.mservice.bean.store.QueueWorker;
import kd.epm.epbs.business.mservice.bean.store.SegmentationStoreTable;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.PaginationContext;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.business.olap.bean.Row;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.database.QFilterUtil;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

/**
 * Every member is static, so the cache and limits below are shared by all callers and threads.
 */
public class MDDQueryServiceHelper {
    private static final Log log = LogFactory.getLog(MDDQueryServiceHelper.class);
    /**
     * Maps an OLAP pagination session id to itself and is handed to buildPaginationContext. Each
     * paged query re-puts its id, which restarts the ten-minute expire-after-write window, so a
     * session left unused for ten minutes drops out.
     */
    private static final Cache<String, String> paginationSessionCache = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build();

    /**
     * Upper bound for the distinct count on page 1. It is one more than the displayed maximum, so
     * a count that reaches it proves more than 100000 rows exist. For example, 100000 rows count
     * as 100000 and show exactly, while 250000 rows give at least 100001, which is reported as
     * 100000 with the exceed flag set.
     */
    private static final int PAGINATION_COUNT_UPPER_LIMIT = 100001;
    private static final int PAGINATION_COUNT_DISPLAY_MAX = 100000;

    /**
     * Fetches the cube connection and opens it before returning. The caller owns the open
     * connection and must close it, as the pagination methods do in their finally blocks. A null
     * connection becomes EpbsDBException DBQ_1002.
     */
    public static OlapConnection getOlapConnection(String cube, long modelId)
            throws ExecutionException {
        OlapConnection conn = OlapServiceHelper.getOlapConnection(cube, modelId);
        if (null != conn) {
            conn.Open();
            return conn;
        }

        throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Empty OlapConnection Error.");
    }

    /**
     * Serves a query without the extended metric layout. With isStream the reader is never taken
     * from sessionCache and rows are streamed. Otherwise the whole result is loaded once into the
     * reader's PagerDataSet, and later calls with the same session only slice pages from it.
     */
    public static BizResultDataSet queryMDDWithoutExt(
            Cache<String, BizModelQueryResultReader> sessionCache,
            BizDataModelRequest request,
            AbstractBizModelBean bizModel, boolean isStream) {
        // An empty or null select list is rejected before any cube work starts.
        if (CollectionUtils.isEmpty(request.getSelects())) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002,
                    ResManager.loadKDString("请设置查询字段列表。", "BizModelQueryServiceHelper_2", "epm-epbs-business", new Object[0]));
        }
        // Output layout; rows are read against buildSrcRowMeta below and returned with this one.
        RowMeta rowMeta = request.buildRowMeta(true);
        if (rowMeta == null) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Build RowMeta Error.");
        }
        try {
            // Real pagination is tried only for non-stream requests that carry a pager. A null
            // result means the filters did not qualify, so control falls through to the in-memory
            // path.
            if (!isStream && request.getPager() != null) {
                if (MDDQueryServiceUtils.isRealPaginationEnabled(request)) {
                    BizResultDataSet paginationResult = executeRealPagination(sessionCache, request, bizModel);
                    if (paginationResult != null) {
                        return paginationResult;
                    }
                }
            }
            // A stream request always starts a fresh reader; a paged request reuses the reader
            // cached under its session, which may already hold its loaded PagerDataSet.
            BizModelQueryResultReader reader = null;
            if (!isStream) {
                reader = sessionCache.getIfPresent(request.getSession());
            }
            if (null == reader) {
                reader = MDDQueryServiceUtils.queryMDDWithoutExtNullReader(sessionCache, request, bizModel, isStream);
            }
            List<Object[]> rows = new ArrayList<>(8);
            // Without an underlying MD reader there is nothing to read, so an empty result with
            // the output layout is returned.
            if (null == reader.getReader()) {
                return new BizResultDataSet(rows, rowMeta);
            }
            if (isStream) {
                return MDDQueryServiceUtils.queryMDDWithoutExtIsStream(request, reader, rowMeta);
            }
            // The PagerDataSet is built only on the first call for a session; later pages go
            // straight to getDataByPage.
            if (null == reader.getPagerDataSet()) {
                RowMeta srcRowMeta = request.buildSrcRowMeta();
                int count = 0;

                // initPagerDataSet also returns column mappings. A non-null groupMapping selects
                // the grouping read; otherwise rows are added as they are read.
                MDDQueryServiceUtils.PagerDataSetInitResult initResult =
                        MDDQueryServiceUtils.initPagerDataSet(request, srcRowMeta);
                PagerDataSet pagerDataSet = initResult.pagerDataSet;
                int[] groupMapping = initResult.groupMapping;
                int[] measureMapping = initResult.measureMapping;

                try {
                    // The data set is attached before reading starts; if reading fails,
                    // producerStop is still called in the catch below.
                    reader.setPagerDataSet(pagerDataSet);
                    long t = System.currentTimeMillis();
                    boolean emptyFilter = CollectionUtils.isEmpty(request.getFilters());
                    if (null != groupMapping) {
                        count = MDDQueryServiceUtils.readAndGroupData(reader, request, srcRowMeta, pagerDataSet,
                                groupMapping, measureMapping, emptyFilter);
                    } else {
                        count = MDDQueryServiceUtils.readAndAddData(reader, request, srcRowMeta, pagerDataSet,
                                emptyFilter);
                        // Count-only reads just count rows, so the count becomes the total without
                        // waiting on the producer or consumer.
                        if (request.isCountOnly()) {
                            reader.setTotal(count);
                        } else {
                            // A true return is treated as a timeout after 600 and aborts the
                            // query; the totals are not trusted until both waits finish.
                            if (pagerDataSet.producerAwaitTermination(600L)) {
                                throw new EpbsDBException(DataEngineErrorCode.DBQ_1002,
                                        "Producer await timeout error.");
                            }
                            if (pagerDataSet.getTotal() > 100) {
                                log.info("=========producer use time[" + (System.currentTimeMillis() - t) +
                                                "][" + pagerDataSet.getTotal() + "]==========");
                            }
                            // The producer is stopped only after it has finished, and the consumer
                            // is then awaited so the total is final before it is stored on the
                            // reader.
                            pagerDataSet.producerStop();
                            if (pagerDataSet.consumerAwait(600L)) {
                                throw new EpbsDBException(DataEngineErrorCode.DBQ_1002,
                                        "Consumer await timeout error.");
                            }
                            reader.setTotal(pagerDataSet.getTotal());
                        }
                    }
                } catch (Exception e) {
                    // Stops the producer on any failure so it is not left running, then rethrows
                    // as DBQ_1002.
                    pagerDataSet.producerStop();
                    log.error(e.getMessage(), e);
                    throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
                }
            }
            // Count-only requests return no rows; the total stays on the reader.
            if (request.isCountOnly()) {
                return new BizResultDataSet(rows, rowMeta);
            }
            // currPage and pageSize pick the slice of the loaded PagerDataSet, and each row is
            // shaped to the output layout.
            return new BizResultDataSet(reader.getPagerDataSet().getDataByPage(request.getPager().getCurrPage(),
                    request.getPager().getPageSize(), rowMeta), rowMeta);

        } catch (Exception e) {
            // Every failure, including an EpbsDBException already thrown above, is logged and
            // wrapped in a new DBQ_1002 exception.
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
        }
    }

    /**
     * Runs the query page by page on the OLAP server. It returns null when onlyInAnd rejects the
     * filters, telling the caller to use the in-memory path. Otherwise it returns just the current
     * page, and on page 1 it also caches the total in sessionCache under the server session id.
     */
    private static BizResultDataSet executeRealPagination(
            Cache<String, BizModelQueryResultReader> sessionCache,
            BizDataModelRequest request, AbstractBizModelBean bizModel) {
        OlapConnection conn = null;
        try {
            // Filters pass through mddLikeQFilters before onlyInAnd inspects them, so the check
            // sees the prepared form.
            QFilterUtil.mddLikeQFilters(request.getFilters(), bizModel, true);
            // The onlyInAnd verdict is kept on the request as closeMemFilter; false means server
            // paging cannot serve these filters.
            request.setCloseMemFilter(QFilterUtil.onlyInAnd(request.getFilters(), bizModel, new HashSet<>(16)));
            if (!request.isCloseMemFilter()) {
                return null;
            }
            // When hasEmptyInWithAndOnly holds for the filters, an empty page is returned without
            // opening a connection.
            if (MDDQueryServiceUtils.hasEmptyInWithAndOnly(request.getFilters())) {
                RowMeta rowMeta = request.buildRowMeta(true);
                return new BizResultDataSet(new ArrayList(1), rowMeta);
            }

            // Count-only requests take a separate path that fetches one row only to obtain a
            // session, then counts.
            if (request.isCountOnly()) {
                RowMeta rowMeta = request.buildRowMeta(true);
                return executePaginationCountOnly(sessionCache, request, bizModel, true, rowMeta);
            }

            List<QFilter> allFilters = MDDQueryServiceUtils.fillFilter(request);
            MDDQueryParam param = buildConfig(request, allFilters, bizModel);
            // Opened only after config building succeeds; it is closed in the finally block.
            conn = getOlapConnection(bizModel.getCube(), request.getModelId());

            // An empty set is used when there is no group list, so the reader never receives null.
            HashSet<String> groupSet;
            if (null != param.getGroup()) {
                groupSet = new HashSet<>(param.getGroup());
            } else {
                groupSet = new HashSet<>(1);
            }

            int pageSize = request.getPager().getPageSize();
            // The page size is passed to buildSql; the pagination context attached next carries
            // the offset and session id logged below.
            SQLBuilder sql = BizModelQueryServiceHelper.buildSql(bizModel.getCube(), pageSize, true, param);

            PaginationContext paginationCtx = MDDQueryServiceUtils.buildPaginationContext(request,
                    paginationSessionCache);
            sql.setPaginationContext(paginationCtx);

            log.info("executeRealPagination - currPage=" + request.getPager().getCurrPage()
                    + ", pageSize=" + request.getPager().getPageSize()
                    + ", offset=" + paginationCtx.getOffset()
                    + ", sessionId=" + paginationCtx.getSessionId());

            // Convert date string values in the filters
            List<QFilter> convertedFilters =
                    QFilterUtil.convertDateStringFilters(request.getFilters(), bizModel);

            // Numbers of the dimensions flagged as metric; Boolean.TRUE.equals treats a null flag
            // as false.
            Set<String> measureFields = new HashSet<>(8);
            for (Object obj : bizModel.getBizModelDimCollection()) {
                IBaseBizModelDim dim = (IBaseBizModelDim) obj;
                if (Boolean.TRUE.equals(dim.isMetric())) {
                    measureFields.add(dim.getNumber());
                }
            }
            // True only when custom params exist and hold Boolean.TRUE under KEY_USE_ALL_MEMBER. A
            // missing map, a missing key or any other value gives false.
            boolean excludeMemberUseAllMember = Boolean.TRUE.equals(
                    request.getCustomParam() != null ? request.getCustomParam().get(BizDataModelRequestKeys.KEY_USE_ALL_MEMBER) : null);
            MDResultSetReader mdReader = OlapServiceHelper.queryDataReaderWidthVirtualDim(sql, groupSet, conn,
                    convertedFilters, measureFields, excludeMemberUseAllMember);

            RowMeta rowMeta = request.buildRowMeta(true);
            RowMeta srcRowMeta = request.buildSrcRowMeta();
            List<Object[]> rows = new ArrayList<>(request.getPager().getPageSize());
            // Column positions are resolved by name from the first row and reused for every later
            // row, so all rows are taken to share that layout. A negative position leaves the
            // value null.
            int[] mapping = null;
            while (mdReader.next()) {
                Row row = mdReader.getRow();
                // Values are placed in srcRowMeta order, although the returned result carries
                // rowMeta.
                Object[] values = new Object[srcRowMeta.getFieldCount()];
                if (null == mapping) {
                    mapping = new int[srcRowMeta.getFieldCount()];
                    for (int i = 0; i < srcRowMeta.getFieldCount(); i++) {
                        mapping[i] = row.getColIndex(srcRowMeta.getFieldName(i));
                        if (mapping[i] >= 0) {
                            values[i] = row.getValue(mapping[i]);
                        } else {
                            values[i] = null;
                        }
                    }
                } else {
                    for (int i = 0; i < srcRowMeta.getFieldCount(); i++) {
                        if (mapping[i] >= 0) {
                            values[i] = row.getValue(mapping[i]);
                        } else {
                            values[i] = null;
                        }
                    }
                }
                rows.add(values);
            }
            // The session id is read back from the context after the query. When present, it is
            // stored on the request and re-put in paginationSessionCache to restart its ten-minute
            // expiry.
            String sessionId = paginationCtx.getSessionId();
            if (sessionId != null) {
                request.setSession(sessionId);
                paginationSessionCache.put(sessionId, sessionId);
                // The total is counted only on page 1 and cached as a count-only reader under the
                // session, so later pages do not recount.
                if (request.getPager().getCurrPage() == 1) {
                    int totalCount = getPaginationDistinctCount(sessionId, conn, PAGINATION_COUNT_UPPER_LIMIT);
                    // A count at the upper limit is reported as 100000 with countExceedLimit set,
                    // as worked through at the constants above.
                    if (totalCount >= PAGINATION_COUNT_UPPER_LIMIT) {
                        totalCount = PAGINATION_COUNT_DISPLAY_MAX;
                        request.setCountExceedLimit(true);
                    }
                    BizModelQueryResultReader countReader = new BizModelQueryResultReader(null, null);
                    countReader.setTotal(totalCount);
                    sessionCache.put(request.getSession(), countReader);
                }
            }
            // A short page, for example 37 rows with pageSize 50, marks the context with the
            // CLEANUP_IF_EMPTY policy.
            if (rows.size() < request.getPager().getPageSize()) {
                paginationCtx.setSessionCleanupPolicy("CLEANUP_IF_EMPTY");
            }
            return new BizResultDataSet(rows, rowMeta);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
        } finally {
            // The connection is closed on every exit; the early null and empty returns happen
            // before it is opened.
            if (null != conn) {
                conn.close();
            }
        }
    }

    /**
     * Counts the distinct rows of an OLAP pagination session through
     * StandardDistinctSelectCommandInfo. The class is loaded by reflection, so the code still runs
     * where that class or its methods are absent. Any failure is logged as a warning and yields 0,
     * the same value as an empty result.
     */
    private static int getPaginationDistinctCount(String sessionId, OlapConnection conn, long countUpperLimit) {
        try {
            Class<?> distinctClass = Class.forName("kd.bos.olap.dataSources.StandardDistinctSelectCommandInfo");
            Object distinctInfo = distinctClass.getDeclaredConstructor().newInstance();
            distinctClass.getMethod("setSessionId", String.class).invoke(distinctInfo, sessionId);
            distinctClass.getMethod("setIncludeDistinctCount", boolean.class).invoke(distinctInfo, true);
            // A limit of 0 or less requests an unbounded count. A missing setCountUpperLimit
            // method is only warned about, and the count then runs without a limit.
            if (countUpperLimit > 0) {
                try {
                    distinctClass.getMethod("setCountUpperLimit", long.class).invoke(distinctInfo, countUpperLimit);
                } catch (NoSuchMethodException e) {
                    log.warn("SDK does not support setCountUpperLimit, skipping: " + e.getMessage());
                }
            }
            OlapCommand cmd = new OlapCommand(conn, (SelectCommandInfo) distinctInfo);
            OlapDataReader reader = cmd.executeReader(StringMetadataBuilder.INSTANCE);
            try {
                // Only the first value of the first row is read; a non-Number value falls through
                // to 0.
                Object[] arr = new Object[reader.getFieldCount()];
                if (reader.next()) {
                    reader.getValues(arr);
                    if (arr[0] instanceof Number) {
                        return ((Number) arr[0]).intValue();
                    }
                }
            } finally {
                // The reader is closed even when reading throws.
                reader.close();
            }
        } catch (Exception e) {
            log.warn("Failed to get pagination distinct count via SDK, falling back to default: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Obtains a total for count-only requests. It runs the query with offset 0 and page size 1
     * only to open a server session, ignores the returned reader, then counts that session's
     * distinct rows without an upper limit. The total is cached as a reader under the request
     * session, and no rows are returned.
     */
    private static BizResultDataSet executePaginationCountOnly(
            Cache<String, BizModelQueryResultReader> sessionCache,
            BizDataModelRequest request, AbstractBizModelBean bizModel,
            boolean withoutExt, RowMeta rowMeta) {
        OlapConnection conn = null;
        try {
            List<QFilter> allFilters = MDDQueryServiceUtils.fillFilter(request);
            MDDQueryParam param = buildConfig(request, allFilters, bizModel);
            // Without measures there is nothing to query; this DBQ_1003 error passes through the
            // EpbsDBException catch unchanged.
            if (param.getMeasures().isEmpty()) {
                throw new EpbsDBException(DataEngineErrorCode.DBQ_1003, "Empty Measures Error.");
            }
            conn = getOlapConnection(bizModel.getCube(), request.getModelId());

            HashSet<String> groupSet = null != param.getGroup()
                    ? new HashSet<>(param.getGroup()) : new HashSet<>(1);

            SQLBuilder sql = BizModelQueryServiceHelper.buildSql(bizModel.getCube(), 1, withoutExt, param);
            PaginationContext paginationCtx = new PaginationContext();
            paginationCtx.setOffset(0L);
            paginationCtx.setPageSize(1);
            sql.setPaginationContext(paginationCtx);

            List<QFilter> convertedFilters =
                    QFilterUtil.convertDateStringFilters(request.getFilters(), bizModel);
            Set<String> measureFields = new HashSet<>(8);
            for (Object obj : bizModel.getBizModelDimCollection()) {
                IBaseBizModelDim dim = (IBaseBizModelDim) obj;
                if (Boolean.TRUE.equals(dim.isMetric())) {
                    measureFields.add(dim.getNumber());
                }
            }
            boolean excludeMemberUseAllMember = Boolean.TRUE.equals(
                    request.getCustomParam() != null ? request.getCustomParam().get(BizDataModelRequestKeys.KEY_USE_ALL_MEMBER) : null);
            OlapServiceHelper.queryDataReaderWidthVirtualDim(sql, groupSet, conn, convertedFilters, measureFields, excludeMemberUseAllMember);

            // Without a session id the total stays 0, and the count reader is stored under
            // whatever session the request already had.
            String sessionId = paginationCtx.getSessionId();
            int totalCount = 0;
            if (sessionId != null) {
                request.setSession(sessionId);
                paginationSessionCache.put(sessionId, sessionId);
                // A limit of 0 leaves the count unbounded, unlike the paged paths, which cap it at
                // 100001.
                totalCount = getPaginationDistinctCount(sessionId, conn, 0L);
            }
            BizModelQueryResultReader countReader = new BizModelQueryResultReader(null, null);
            countReader.setTotal(totalCount);
            sessionCache.put(request.getSession(), countReader);
            return new BizResultDataSet(new ArrayList(1), rowMeta);
        } catch (EpbsDBException e) {
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
        } finally {
            if (null != conn) {
                conn.close();
            }
        }
    }

    /**
     * Server-paged variant of the extended query. Each page is fed from the OLAP reader into a
     * SegmentationStoreTable by QueueWorker and read back in the given rowMeta layout. Like
     * executeRealPagination, it returns null when onlyInAnd rejects the filters, and it closes the
     * store table and the connection in finally.
     */
    private static BizResultDataSet executeRealPaginationExtNoAlgoX(
            Cache<String, BizModelQueryResultReader> sessionCache,
            BizDataModelRequest request, AbstractBizModelBean bizModel,
            RowMeta rowMeta) {
        SegmentationStoreTable storeTable = null;
        OlapConnection conn = null;
        try {
            QFilterUtil.mddLikeQFilters(request.getFilters(), bizModel, true);
            request.setCloseMemFilter(QFilterUtil.onlyInAnd(request.getFilters(), bizModel, new HashSet<>(16)));
            if (!request.isCloseMemFilter()) {
                return null;
            }
            if (MDDQueryServiceUtils.hasEmptyInWithAndOnly(request.getFilters())) {
                return new BizResultDataSet(new ArrayList(1), rowMeta);
            }
            if (request.isCountOnly()) {
                // withoutExt holds when the metric dimension is not named Metric, metric member
                // numbers are given and the model is multi-and-not-ext; it decides how buildSql is
                // called.
                boolean withoutExt = !"Metric".equals(request.getDIM_METRIC())
                        && !request.getDIM_METRIC_NUMBERS().isEmpty()
                        && request.getBizModel().isMultiAndNotExtModel();
                // Count-only requests reuse executePaginationCountOnly under the same withoutExt
                // rule as the full query below.
                return executePaginationCountOnly(sessionCache, request, bizModel, withoutExt, rowMeta);
            }
            List<QFilter> allFilters = MDDQueryServiceUtils.fillFilter(request);
            MDDQueryParam param = buildConfig(request, allFilters, bizModel);
            if (param.getMeasures().isEmpty()) {
                throw new EpbsDBException(DataEngineErrorCode.DBQ_1003, "Empty Measures Error.");
            }
            conn = getOlapConnection(bizModel.getCube(), request.getModelId());
            boolean withoutExt = false;
            // In this case the Metric field is dropped from the cube layout, the metric member
            // numbers join the measures, and filters on the metric dimension property are kept out
            // of the store table. queryMDDWithExtNoAlgoX appends those member numbers as columns.
            if (!"Metric".equals(request.getDIM_METRIC()) && !request.getDIM_METRIC_NUMBERS()
                    .isEmpty() && request.getBizModel().isMultiAndNotExtModel()) {
                withoutExt = true;
                List<Field> fields = new ArrayList<>(param.getCubeRowMeta().getFieldCount());
                for (Field f : param.getCubeRowMeta().getFields()) {
                    if (!"Metric".equals(f.getName())) {
                        fields.add(f);
                    }
                }
                param.setCubeRowMeta(new RowMeta(fields.toArray(new Field[0])));
                Set<String> measures = new HashSet<>(param.getMeasures());
                if (measures.isEmpty()) {
                    measures.add(DimConstant.MEASURE_KEY);
                }
                measures.addAll(request.getDIM_METRIC_NUMBERS());
                storeTable = new SegmentationStoreTable(request.getSelects(), param.getCubeRowMeta(),
                        param.getDims(), measures, request.getGroup());
                storeTable.setCloseMemFilter(request.isCloseMemFilter());
                List<QFilter> filters = new ArrayList<>(request.getFilters().size());
                for (QFilter f : request.getFilters()) {
                    if (!request.getDIM_METRIC().equals(f.getProperty())) {
                        filters.add(f);
                    }
                }
                storeTable.setFilters(filters);
            } else {
                storeTable = new SegmentationStoreTable(request.getSelects(), param.getCubeRowMeta(),
                        param.getDims(), new HashSet<>(param.getMeasures()), request.getGroup());
                storeTable.setCloseMemFilter(request.isCloseMemFilter());
                storeTable.setFilters(request.getFilters());
            }
            // The store table gets the same MDDX flag that buildConfig set on param.
            storeTable.setMddx(param.isMddx());
            HashSet<String> groupSet;
            if (null != param.getGroup()) {
                groupSet = new HashSet<>(param.getGroup());
            } else {
                groupSet = new HashSet<>(1);
            }
            int pageSize = request.getPager().getPageSize();
            SQLBuilder sql = BizModelQueryServiceHelper.buildSql(bizModel.getCube(), pageSize, withoutExt, param);
            PaginationContext paginationCtx = MDDQueryServiceUtils.buildPaginationContext(request,
                    paginationSessionCache);
            sql.setPaginationContext(paginationCtx);

            log.info("executeRealPaginationExtNoAlgoX - currPage=" + request.getPager().getCurrPage()
                    + ", pageSize=" + request.getPager().getPageSize()
                    + ", offset=" + paginationCtx.getOffset()
                    + ", sessionId=" + paginationCtx.getSessionId());

            Set<String> measureFields = new HashSet<>(8);
            for (Object obj : bizModel.getBizModelDimCollection()) {
                IBaseBizModelDim dim = (IBaseBizModelDim) obj;
                if (Boolean.TRUE.equals(dim.isMetric())) {
                    measureFields.add(dim.getNumber());
                }
            }
            boolean excludeMemberUseAllMember = Boolean.TRUE.equals(
                    request.getCustomParam() != null ? request.getCustomParam().get(BizDataModelRequestKeys.KEY_USE_ALL_MEMBER) : null);
            MDResultSetReader mdReader = OlapServiceHelper.queryDataReaderWidthVirtualDim(sql, groupSet, conn,
                    QFilterUtil.convertDateStringFilters(request.getFilters(), bizModel), measureFields, excludeMemberUseAllMember);

            long t = System.currentTimeMillis();
            // QueueWorker feeds mdReader into storeTable. Its return value is kept in custom
            // params as olapCount, and the map is created first if it is absent.
            QueueWorker worker = new QueueWorker(mdReader, storeTable, request.getDIM_METRIC());
            if (null == request.getCustomParam()) {
                request.setCustomParam(new HashMap<>(2));
            }
            request.getCustomParam().put("olapCount", worker.run(request.getDebugDataLogSize()));
            log.info("=========RealPagination StoreTable add use time[" + (System.currentTimeMillis() - t) + "]==========");
            long t2 = System.currentTimeMillis();
            // Rows come out of the store table already shaped to rowMeta; the time taken is logged
            // with the filters and the row count.
            List<Object[]> data = storeTable.gets(rowMeta);
            long useTime = System.currentTimeMillis() - t2;
            MDDQueryServiceUtils.logStoreTableGetsTime(useTime, request.getFilters(), data.size());

            // Session handling and the capped page-1 total are the same as in
            // executeRealPagination.
            String sessionId = paginationCtx.getSessionId();
            if (sessionId != null) {
                request.setSession(sessionId);
                paginationSessionCache.put(sessionId, sessionId);
                if (request.getPager().getCurrPage() == 1) {
                    int totalCount = getPaginationDistinctCount(sessionId, conn, PAGINATION_COUNT_UPPER_LIMIT);
                    if (totalCount >= PAGINATION_COUNT_UPPER_LIMIT) {
                        totalCount = PAGINATION_COUNT_DISPLAY_MAX;
                        request.setCountExceedLimit(true);
                    }
                    BizModelQueryResultReader countReader = new BizModelQueryResultReader(null, null);
                    countReader.setTotal(totalCount);
                    sessionCache.put(request.getSession(), countReader);
                }
            }
            if (data.size() < pageSize) {
                paginationCtx.setSessionCleanupPolicy("CLEANUP_IF_EMPTY");
            }
            // An empty page returns a fresh empty list after the session and the cleanup policy
            // have been recorded.
            if (CollectionUtils.isEmpty(data)) {
                return new BizResultDataSet(new ArrayList(), rowMeta);
            }
            if (request.isCountOnly()) {
                return new BizResultDataSet(new ArrayList(1), rowMeta);
            }
            // With a positive debug size, at most that many rows are logged as JSON; for example,
            // size 10 on a 50-row page logs rows 0 to 9.
            if (request.getDebugDataLogSize() > 0) {
                if (request.getDebugDataLogSize() >= data.size()) {
                    log.info("queryMDDWithExtNoAlgoX print:" + JSON.toJSONString(data));
                } else {
                    log.info("queryMDDWithExtNoAlgoX print:" + JSON.toJSONString(data.subList(0, request.getDebugDataLogSize())));
                }
            }
            return new BizResultDataSet(data, rowMeta);
        } catch (EpbsDBException e) {
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
        } finally {
            // The store table is closed before the connection on every exit.
            if (null != storeTable) {
                storeTable.close();
            }
            if (null != conn) {
                conn.close();
            }
        }
    }


    /**
     * Extended query path, where the result reader holds an algo DataSet. The DataSet is either
     * returned directly for streams or copied once into a PagerDataSet for paging. When enabled,
     * real pagination goes through the same executeRealPagination as the non-extended path.
     */
    public static BizResultDataSet queryMDDWithExt(
            Cache<String, BizModelQueryResultReader> sessionCache,
            BizDataModelRequest request,
            AbstractBizModelBean bizModel, boolean isStream) {
        if (CollectionUtils.isEmpty(request.getSelects())) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002,
                    ResManager.loadKDString("请设置查询字段列表。", "BizModelQueryServiceHelper_2", "epm-epbs-business", new Object[0]));
        }
        // Uses buildRowMeta without the flag passed in the other paths.
        RowMeta rowMeta = request.buildRowMeta();
        if (rowMeta == null) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Build RowMeta Error.");
        }
        try {
            if (!isStream && request.getPager() != null) {
                if (MDDQueryServiceUtils.isRealPaginationEnabled(request)) {
                    BizResultDataSet paginationResult = executeRealPagination(sessionCache, request, bizModel);
                    if (paginationResult != null) {
                        return paginationResult;
                    }
                }
            }
            BizModelQueryResultReader reader = null;
            if (!isStream) {
                reader = sessionCache.getIfPresent(request.getSession());
            }
            if (null == reader) {
                reader = MDDQueryServiceUtils.queryMDDWithExtNullReader(sessionCache, request, bizModel, isStream);
            }
            // A reader without a DataSet yields an empty page.
            if (null != reader.getDataSet()) {
                if (isStream) {
                    // Streams hand the DataSet back unconsumed, with no row layout.
                    return new BizResultDataSet(reader.getDataSet(), null);
                }
                // buildPDSFromDateSet consumes the DataSet, so the PagerDataSet is built on the
                // first call and reused for later pages of the same session.
                if (null == reader.getPagerDataSet()) {
                    buildPDSFromDateSet(reader, rowMeta, request);
                }
                if (request.isCountOnly()) {
                    return new BizResultDataSet(new ArrayList(1), rowMeta);
                }
                return new BizResultDataSet(reader.getPagerDataSet().getDataByPage(request.getPager().getCurrPage(),
                        request.getPager().getPageSize()), rowMeta);
            }
            return new BizResultDataSet(new ArrayList(), rowMeta);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
        }
    }

    /**
     * Drains the reader's DataSet into a new PagerDataSet attached to the reader, applying the
     * request's having filters to each row through mapRowAndAddToPagerDataSet. It then waits for
     * the producer and consumer and records the total on the reader. For count-only requests rows
     * are only counted, and that count overrides the PagerDataSet total.
     */
    public static void buildPDSFromDateSet(BizModelQueryResultReader reader, RowMeta rowMeta,
                                           BizDataModelRequest request)
            throws InterruptedException, IOException {
        {
            PagerDataSet pagerDataSet = new PagerDataSet(rowMeta);
            try {
                reader.setPagerDataSet(pagerDataSet);
                long t = System.currentTimeMillis();
                int total = 0;
                boolean emptyFilter = CollectionUtils.isEmpty(request.getHaving());
                // The column mapping is built on the first row by mapRowAndAddToPagerDataSet and
                // passed back in for every later row.
                int[] mapping = null;
                while (reader.getDataSet().hasNext()) {
                    kd.bos.algo.Row row = reader.getDataSet().next();
                    if (request.isCountOnly()) {
                        ++total;
                        continue;
                    }
                    mapping = MDDQueryServiceUtils.mapRowAndAddToPagerDataSet(row, rowMeta, mapping, pagerDataSet,
                            request.getHaving(), emptyFilter);
                }
                // A true return is treated as a timeout and aborts. The producer is stopped only
                // after it finishes, and the consumer is then awaited so getTotal is final.
                if (pagerDataSet.producerAwaitTermination(600L)) {
                    throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Producer await timeout error.");
                }
                log.info("=========producer use time[" + (System.currentTimeMillis() - t) +
                        "][" + pagerDataSet.getTotal() + "]==========");
                pagerDataSet.producerStop();
                if (pagerDataSet.consumerAwait(600L)) {
                    throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Consumer await timeout error.");
                }
                if (request.isCountOnly()) {
                    pagerDataSet.setTotal(total);
                }
                reader.setTotal(pagerDataSet.getTotal());
                pagerDataSet.closeAllDump();

            } catch (Exception e) {
                // On any failure the producer is stopped before the DBQ_1002 rethrow.
                pagerDataSet.producerStop();
                log.error(e.getMessage(), e);
                throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
            }
        }
    }


    /**
     * Extended query that reads the OLAP result into a SegmentationStoreTable instead of an algo
     * DataSet. When the metric dimension is not Metric and metric member numbers are given, each
     * member number becomes its own string column in place of the metric dimension column.
     */
    public static BizResultDataSet queryMDDWithExtNoAlgoX(
            Cache<String, BizModelQueryResultReader> sessionCache,
            BizDataModelRequest request,
            AbstractBizModelBean bizModel, boolean isStream) {
        if (CollectionUtils.isEmpty(request.getSelects())) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002,
                    ResManager.loadKDString("请设置查询字段列表。", "BizModelQueryServiceHelper_2", "epm-epbs-business", new Object[0]));
        }
        // Records whether the model is MDDX under KEY_IS_SDK_PAGINATION_SUPPORTED before
        // isRealPaginationEnabled is consulted below.
        request.putCustomParam(MDDQueryServiceUtils.KEY_IS_SDK_PAGINATION_SUPPORTED, bizModel.isMddx());
        RowMeta rowMeta = request.buildRowMeta();
        // Example: fields Entity, Account and Amount, with metric dimension Account and member
        // numbers A1 and A2, become Entity, Amount, A1 and A2.
        if (!request.getDIM_METRIC_NUMBERS().isEmpty() && !"Metric".equals(request.getDIM_METRIC())) {
            List<Field> fields = new ArrayList<>(8);
            for (Field f : rowMeta.getFields()) {
                if (!request.getDIM_METRIC().equals(f.getName())) {
                    fields.add(f);
                }
            }
            for (String dim : request.getDIM_METRIC_NUMBERS()) {
                fields.add(new Field(dim, DataType.StringType));
            }
            rowMeta = new RowMeta(fields.toArray(new Field[0]));
        }
        if (rowMeta == null) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Build RowMeta Error.");
        }
        SegmentationStoreTable storeTable = null;
        try {
            if (!isStream && request.getPager() != null) {
                if (MDDQueryServiceUtils.isRealPaginationEnabled(request)) {
                    // The adjusted rowMeta is passed on, so server-paged rows use the same layout.
                    BizResultDataSet paginationResult = executeRealPaginationExtNoAlgoX(sessionCache, request, bizModel, rowMeta);
                    if (paginationResult != null) {
                        return paginationResult;
                    }
                }
            }
            BizModelQueryResultReader reader = null;
            if (!isStream) {
                reader = sessionCache.getIfPresent(request.getSession());
            }
            long t = System.currentTimeMillis();
            // A newly created reader comes with its store table; a cached reader brings none.
            if (null == reader) {
                MDDQueryServiceUtils.QueryExtNoAlgoXInitResult initResult =
                        MDDQueryServiceUtils.queryMDDWithExtNoAlgoXNullReader(sessionCache, request, bizModel, isStream);
                reader = initResult.reader;
                storeTable = initResult.storeTable;
            }
            // A reader that already holds a PagerDataSet only needs its page sliced.
            if (null != reader.getPagerDataSet()) {
                log.info("==================queryMDDWithExtNoAlgoX use time [" + (System.currentTimeMillis() - t) + "]====================");
                return new BizResultDataSet(reader.getPagerDataSet().getDataByPage(request.getPager().getCurrPage(),
                        request.getPager().getPageSize()), rowMeta);
            }
            // With no store table there is nothing to fill, so the total is set to 0 and an empty
            // page is returned. This also covers a cached reader that never received a
            // PagerDataSet.
            if (null == storeTable) {
                reader.setTotal(0);
                return new BizResultDataSet(new ArrayList(1), rowMeta);
            }

            MDResultSetReader mdResultSetReader = reader.getReader();
            long t2 = System.currentTimeMillis();
            QueueWorker worker = new QueueWorker(mdResultSetReader, storeTable, request.getDIM_METRIC());
            if (null == request.getCustomParam()) {
                request.setCustomParam(new HashMap<>(2));
            }
            request.getCustomParam().put("olapCount", worker.run(request.getDebugDataLogSize()));
            log.info("=========StoreTable add use time[" + (System.currentTimeMillis() - t2) + "]==========");
            t2 = System.currentTimeMillis();
            List<Object[]> data = storeTable.gets(rowMeta);
            long useTime = System.currentTimeMillis() - t2;
            MDDQueryServiceUtils.logStoreTableGetsTime(useTime, request.getFilters(), data.size());
            if (CollectionUtils.isNotEmpty(data)) {
                // Count-only requests take the number of rows read from the store table as the
                // total.
                if (request.isCountOnly()) {
                    reader.setTotal(data.size());
                    return new BizResultDataSet(new ArrayList(1), rowMeta);
                }
                // buildPDSFromData loads all rows into the reader's PagerDataSet, so later pages
                // for the session take the branch above.
                MDDQueryServiceUtils.buildPDSFromData(request, data, rowMeta, reader, t);
                log.info("==================queryMDDWithExtNoAlgoX use time [" + (System.currentTimeMillis() - t) + "]====================");
                List<Object[]> dataPage = reader.getPagerDataSet().getDataByPage(request.getPager().getCurrPage(),
                        request.getPager().getPageSize());
                if (request.getDebugDataLogSize() > 0) {
                    if (request.getDebugDataLogSize() >= dataPage.size()) {
                        log.info("queryMDDWithExtNoAlgoX print:" + JSON.toJSONString(dataPage));
                    } else {
                        log.info("queryMDDWithExtNoAlgoX print:" + JSON.toJSONString(dataPage.subList(0,
                                request.getDebugDataLogSize())));
                    }
                }
                return new BizResultDataSet(dataPage, rowMeta);
            }
            return new BizResultDataSet(new ArrayList(), rowMeta);

        } catch (EpbsDBException e) {
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
        } finally {
            // The store table is closed on every exit; it is null when a cached reader served the
            // call.
            if (null != storeTable) {
                storeTable.close();
            }
        }
    }

    /**
     * Walks one QFilter and its nested filters recursively, adding dimension members to dimFilters
     * and measure conditions to measureFilter. isAnd says how this filter joins its parent:
     * top-level calls pass true, and nests pass their own flag. A property with no matching model
     * field is ignored together with all of its nests.
     */
    public static void buildMDDFilter(QFilter filter,
                                      AbstractBizModelBean bizModel,
                                      Map<String, List<String>> dimFilters,
                                      Map<String, String> measureFilter,
                                      boolean isAnd) {
        String property = filter.getProperty();
        IBaseBizModelDim fieldBean = getBizModelFieldBean(bizModel, property);
        if (null == fieldBean) {
            return;
        }
        // Metric fields only extend an existing measureFilter entry and never create one, so a
        // comparison on a measure with no entry is dropped.
        if (fieldBean.isMetric()) {
            String member = DataSetRowUtil.s(filter.getValue());
            switch (filter.getCP()) {
                case "=":
                case ">":
                case "<":
                case ">=":
                case "<=":
                    // The condition is appended with the literal prefix property. For example, the
                    // entry property>0 plus an AND filter < 100 gives property>0 && property<100.
                    if (measureFilter.containsKey(property)) {
                        if (isAnd) {
                            measureFilter.put(property,
                                    measureFilter.get(property) + " && property" + filter.getCP() + member);
                        } else {
                            measureFilter.put(property,
                                    measureFilter.get(property) + " || property" + filter.getCP() + member);
                        }
                    }
                    break;
            }
            List<QFilter.QFilterNest> nests = filter.getNests(true);
            if (CollectionUtils.isNotEmpty(nests)) {
                for (QFilter.QFilterNest nest : nests) {
                    buildMDDFilter(nest.getFilter(), bizModel, dimFilters, measureFilter, nest.isAnd());
                }
            }
        } else {
            // Dimension conditions apply under AND, or under OR only when the property already has
            // a member list, so an OR branch can widen a list but never start one.
            if (isAnd || dimFilters.containsKey(property)) {
                switch (filter.getCP()) {
                    case "=":
                        // NORMAL dimensions take the value as text, with null written as NULL;
                        // other types pass the raw value on for addDimFilter to convert.
                        if (fieldBean.getMdDimType() == MDDimTypeEnum.NORMAL) {
                            String member = null == filter.getValue() ? "NULL" : filter.getValue().toString();
                            addDimFilter(fieldBean, member, dimFilters, property);
                        } else {
                            addDimFilter(fieldBean, filter.getValue(), dimFilters, property);
                        }
                        break;
                    case "is null":
                        // is null adds the NULL member only for EXDEND dimensions; other dimension
                        // types ignore it.
                        if (fieldBean.getMdDimType() == MDDimTypeEnum.EXDEND) {
                            addDimFilter(fieldBean, "NULL", dimFilters, property);
                        }
                        break;
                    case "in":
                        Object value = filter.getValue();
                        // Each element is added in turn: null becomes NULL and VARCHAR fields take
                        // toString. DATETIME fields take a Date or a parsed string, with an
                        // unparsable string turned into NULL. Other types pass the raw object.
                        if (value instanceof Collection) {
                            Collection<Object> members = (Collection<Object>) value;
                            for (Object obj : members) {
                                if (null == obj) {
                                    addDimFilter(fieldBean, "NULL", dimFilters, property);
                                } else {
                                    if (fieldBean.getDataType().getDbFieldDateTypeEnum() == DbFieldDateTypeEnum.VARCHAR) {
                                        addDimFilter(fieldBean, obj.toString(), dimFilters, property);
                                    } else if (fieldBean.getDataType().getDbFieldDateTypeEnum() == DbFieldDateTypeEnum.DATETIME) {
                                        Date date;
                                        if (obj instanceof Date) {
                                            date = (Date) obj;
                                        } else {
                                            date = D.toDate(obj.toString());
                                        }
                                        if (null == date) {
                                            addDimFilter(fieldBean, "NULL", dimFilters, property);
                                        } else {
                                            addDimFilter(fieldBean, date, dimFilters, property);
                                        }
                                    } else {
                                        addDimFilter(fieldBean, obj, dimFilters, property);
                                    }
                                }
                            }
                        } else if (null != value && value.getClass().isArray()) {
                            // Arrays are cast to String arrays, and each element is added as
                            // given.
                            String[] members = (String[]) value;
                            for (String s : members) {
                                addDimFilter(fieldBean, s, dimFilters, property);
                            }
                        }
                        break;
                }
            }
            // Nests are walked even when this filter's own operator was not handled above.
            List<QFilter.QFilterNest> nests = filter.getNests(true);
            if (CollectionUtils.isNotEmpty(nests)) {
                for (QFilter.QFilterNest nest : nests) {
                    buildMDDFilter(nest.getFilter(), bizModel, dimFilters, measureFilter, nest.isAnd());
                }
            }
        }
    }

    /**
     * Appends one member to the property's list, creating the list on first use; duplicates are
     * kept. Date-typed fields go through setDateDimFilter with the raw member, and every other
     * type gets the text from DataSetRowUtil.s.
     */
    private static void addDimFilter(IBaseBizModelDim fieldBean, Object member,
                                     Map<String, List<String>> dimFilters, String property) {
        if (!dimFilters.containsKey(property)) {
            dimFilters.put(property, new ArrayList<>(8));
        }
        String s = DataSetRowUtil.s(member);
        if (fieldBean.getDataType().isDate()) {
            setDateDimFilter(dimFilters, property, member);
        } else {
            dimFilters.get(property).add(s);
        }
    }

    /**
     * Adds a date member in OLAP_DATE_FORMAT and expects dimFilters to already hold a list for the
     * property, as addDimFilter ensures. ALL and NULL strings in any case are stored upper-case.
     * Other strings are parsed by toNormalDate, then by D.toDate if that returns null. A null
     * member becomes NULL, and any other type throws DBQ_1002.
     */
    public static void setDateDimFilter(Map<String, List<String>> dimFilters, String property, Object member) {
        if (member instanceof Date) {
            Date date = (Date) member;
            dimFilters.get(property).add(D.format(date, OlapDateUtils.OLAP_DATE_FORMAT));
        } else if (member instanceof String) {
            String sDate = member.toString();
            if ("ALL".equalsIgnoreCase(sDate)) {
                dimFilters.get(property).add("ALL");
            } else if ("NULL".equalsIgnoreCase(sDate)) {
                dimFilters.get(property).add("NULL");
            } else {
                Date date = DataSetRowUtil.toNormalDate(sDate);
                if (null == date) {
                    date = D.toDate(sDate);
                }
                dimFilters.get(property).add(D.format(date, OlapDateUtils.OLAP_DATE_FORMAT));
            }
        } else if (member == null) {
            dimFilters.get(property).add("NULL");
        } else {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, String.format("Error: Unsupported Date Format %s", member));
        }
    }

    /**
     * Builds the MDDQueryParam for one query from the request, the extra filters from fillFilter
     * and the model. Dimension lists, measure lists and the type mapping come from
     * buildDimFieldsAndRowMeta. Member lists and measure conditions come from buildMDDFilter over
     * the request filters followed by allFilters, each treated as joined by AND.
     */
    public static MDDQueryParam buildConfig(BizDataModelRequest request, List<QFilter> allFilters,
                                            AbstractBizModelBean bizModel) {
        Set<String> properties = new HashSet<>(8);
        // Used properties are gathered only when cutting dimensions or metrics is requested;
        // otherwise the set stays empty for buildDimFieldsAndRowMeta.
        if (request.isCutDimension() || request.isCutMetic()) {
            QFilterUtil.getAllProperties(request.getFilters(), properties);
            QFilterUtil.getAllProperties(request.getHaving(), properties);
            QFilterUtil.getAllProperties(allFilters, properties);
            if (null != request.getSelects()) {
                request.getSelects().forEach(f -> properties.add(f.getName()));
            }
        }
        Set<String> dims = new HashSet<>(8);
        List<String> measures = new ArrayList<>(8);
        Map<String, String> measureFilter = new HashMap<>(8);
        Map<String, List<String>> dimFilters = new HashMap<>(8);
        List<String> group = new ArrayList<>(8);
        // Group is a comma-separated string split without trimming; for example, Entity,Account
        // gives Entity and Account.
        if (StringUtils.isNotEmpty(request.getGroup())) {
            group = new ArrayList<>(8);
            group.addAll(Arrays.asList(request.getGroup().split(",")));
        }
        MDDQueryParam cfg = new MDDQueryParam();
        cfg.setSelects(request.getSelects());
        cfg.setWithSourceMeasure(request.isWithSourceMeasure());
        // Extra filters switch the dynamic calculation to V2.
        if (CollectionUtils.isNotEmpty(allFilters)) {
            cfg.setDynamicCalcVersion(DynamicCalcVersion.V2);
        }
        Map<String, DataType> typeMapping = null;
        // Without a model, or with no dimensions, typeMapping stays null and dims and measures
        // stay empty.
        if (null != bizModel && null != bizModel.getBizModelDimCollection() && !bizModel.getBizModelDimCollection().isEmpty()) {
            typeMapping = MDDQueryServiceUtils.buildDimFieldsAndRowMeta(bizModel, request, properties, measures,
                    dims, cfg);
        }
        List<QFilter> filters = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(request.getFilters())) {
            filters.addAll(request.getFilters());
        }
        if (CollectionUtils.isNotEmpty(allFilters)) {
            filters.addAll(allFilters);
        }
        for (QFilter filter : filters) {
            buildMDDFilter(filter, bizModel, dimFilters, measureFilter, true);
        }
        cfg.setDims(dims);
        cfg.setMeasures(measures);
        cfg.setMeasureFilter(measureFilter);
        cfg.setFilters(dimFilters);
        cfg.setGroup(group);
        cfg.setMddCfg(request.getMddCfg());
        // where sees only the request's own filters, not allFilters.
        cfg.where(request.getFilters(), typeMapping);
        cfg.setMddx(null != bizModel && bizModel.isMddx());
        cfg.setModelId(request.getModelId());
        // The cube name is used only in the log line; NULL is printed when there is no model.
        String cube = "NULL";
        if (null != bizModel) {
            cube = bizModel.getCube();
        }
        log.info("MDDQuery_param - " + request.getSession() + " - " + cube + " - " + JSON.toJSONString(request.getPager()));
        return cfg;
    }

    /**
     * Maps a model data type to an algo Field with the matching DataType. DECIMAL and BIGDECIMAL
     * share BigDecimalType, and VARCHAR and TEXT share StringType. Any type not listed returns
     * null.
     */
    public static Field buildField(BizModelErDataTypeEnum dataTypeEnum, String name, String alias) {
        switch (dataTypeEnum.getDbFieldDateTypeEnum()) {
            case LONG:
                return new Field(name, alias, DataType.LongType, false);
            case INTEGER:
                return new Field(name, alias, DataType.IntegerType, false);
            case DATETIME:
                return new Field(name, alias, DataType.DateType, false);
            case DECIMAL:
            case BIGDECIMAL:
                return new Field(name, alias, DataType.BigDecimalType, false);
            case BOOLEAN:
                return new Field(name, alias, DataType.BooleanType, false);
            case VARCHAR:
            case TEXT:
                return new Field(name, alias, DataType.StringType, false);
            default:
                return null;
        }
    }

    /**
     * Looks up a model field by property, retrying once with the first letter upper-cased, for
     * example account and then Account. An empty property gives null. Any exception from the
     * lookup, such as one from a null model, is logged and also gives null.
     */
    public static IBaseBizModelDim getBizModelFieldBean(AbstractBizModelBean bizModel, String property) {
        if (StringUtils.isEmpty(property)) {
            return null;
        }
        try {
            IBaseBizModelDim bizModelDim = bizModel.getBizModelDim(property);
            if (null == bizModelDim) {
                property = property.substring(0, 1).toUpperCase() + property.substring(1);
                bizModelDim = bizModel.getBizModelDim(property);
            }
            return bizModelDim;
        } catch (Exception e) {
            log.error("[" + property + "]" + e.getMessage(), e);
            return null;
        }
    }

}
