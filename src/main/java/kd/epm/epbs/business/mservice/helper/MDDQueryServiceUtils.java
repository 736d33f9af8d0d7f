/*
 * Static helpers for the MDD query paths. Each *Reader method first prepares the request: it runs
 * the filters through QFilterUtil.mddLikeQFilters, sets the close-mem-filter flag, and adds ALL
 * filters through fillFilter. It then builds an MDDQueryParam and runs either an OLAP SQL query or
 * the remote queryWithR2C call. The result is wrapped in a BizModelQueryResultReader, which is put
 * into the caller's session cache unless the call is streaming. Callers then drain that reader
 * into a PagerDataSet through readAndGroupData, readAndAddData, buildPDSFromData or
 * mapRowAndAddToPagerDataSet. For SDK paging, isRealPaginationEnabled decides whether it applies,
 * and buildPaginationContext reuses a session id kept in a cache the caller owns.
 */
package kd.epm.epbs.business.mservice.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.cache.Cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequestKeys;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.PagerDataSet;
import kd.epm.epbs.business.mservice.bean.BizModelQueryResultReader;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.business.mservice.bean.store.SegmentationStoreTable;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.PaginationContext;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.business.olap.bean.Row;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.database.QFilterUtil;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.util.StringUtils;

/**
 * MDDQuery接口公共工具类
 * 包含 queryMDDWithoutExtNull / queryMDDWithExtNull / queryMDDWithExtNoAlgoXNull
 * 以及 useAlgoX 系列方法的公共逻辑
 */
public class MDDQueryServiceUtils {

    /**
     * Shared logger; only buildPDSFromData and logStoreTableGetsTime write to it.
     */
    private static final Log log = LogFactory.getLog(MDDQueryServiceUtils.class);

    /**
     * customParam 中表示 SDK 分页支持状态的 key
     */
    public static final String KEY_IS_SDK_PAGINATION_SUPPORTED = "isSdkPaginationSupported";

    /**
     * initPagerDataSet 返回值
     */
    public static class PagerDataSetInitResult {
        /**
         * Both mapping arrays are set together when the request has a group and are both null
         * otherwise, so callers can test either one.
         */
        public final PagerDataSet pagerDataSet;
        /** group 字段索引映射, null 表示无 group */
        public final int[] groupMapping;
        /** measure 字段索引映射, null 表示无 group */
        public final int[] measureMapping;

        public PagerDataSetInitResult(PagerDataSet pagerDataSet, int[] groupMapping, int[] measureMapping) {
            this.pagerDataSet = pagerDataSet;
            this.groupMapping = groupMapping;
            this.measureMapping = measureMapping;
        }
    }

    // =========================================================================
    // initPagerDataSet  — 统一构造 PagerDataSet 和 group/measure mapping
    // =========================================================================

    /**
     * 根据 request.getGroup() 决定使用哪种 PagerDataSet 构造函数，
     * 同时提取 group 和 measure 的字段索引映射。
     *
     * @param request    查询请求
     * @param srcRowMeta 原始行结构
     * @return PagerDataSetInitResult
     */
    public static PagerDataSetInitResult initPagerDataSet(
            BizDataModelRequest request, RowMeta srcRowMeta) {
        PagerDataSet pagerDataSet;
        int[] groupMapping   = null;
        int[] measureMapping = null;
        // With a group such as "A, B", groupMapping holds the srcRowMeta indexes of the trimmed
        // names "A" and "B", and measureMapping holds a single entry: the index of MEASURE_KEY.
        if (StringUtils.isNotEmpty(request.getGroup())) {
            String[] groups = request.getGroup().split(",");
            groupMapping   = new int[groups.length];
            measureMapping = new int[1];
            measureMapping[0] = srcRowMeta.getFieldIndex(DimConstant.MEASURE_KEY);
            for (int i = 0; i < groups.length; i++) {
                groupMapping[i] = srcRowMeta.getFieldIndex(groups[i].trim());
            }
            pagerDataSet = new PagerDataSet(srcRowMeta, groups, new String[]{DimConstant.MEASURE_KEY});
        } else {
            pagerDataSet = new PagerDataSet(srcRowMeta);
        }
        return new PagerDataSetInitResult(pagerDataSet, groupMapping, measureMapping);
    }

    // =========================================================================
    // fillFilter
    // =========================================================================

    /**
     * 补全未被过滤条件覆盖的维度使其选中 ALL 成员。
     *
     * @param request 查询请求
     * @return 补全 ALL 维度的辅助过滤条件列表
     */
    public static List<QFilter> fillFilter(BizDataModelRequest request) {
        // Holds only the supplementary ALL filters; the request's own filters are not copied in,
        // and the list stays empty when no default-ALL dimensions are configured.
        List<QFilter> filters = new ArrayList<>(8);
        if (CollectionUtils.isNotEmpty(request.getDefaultAllFilters())) {
            Set<String> cols = new HashSet<>(16);
            QFilterUtil.getAllProperties(request.getFilters(), cols);
            // Example: defaults [Entity, Year] with request filters that mention Year give the
            // single filter Entity = ALL, because Year is already found among the collected
            // properties.
            request.getDefaultAllFilters().forEach(qf -> {
                if (!QFilterUtil.contains(cols, qf)) {
                    filters.add(new QFilter(qf, "=", "ALL"));
                }
            });
        }
        return filters;
    }

    // =========================================================================
    // hasEmptyInWithAndOnly
    // =========================================================================

    /**
     * 委托给 {@link QFilterUtil#hasEmptyInWithAndOnly(List)}。
     *
     * @param filters 过滤条件列表
     * @return QFilterUtil 的判断结果
     */
    public static boolean hasEmptyInWithAndOnly(List<QFilter> filters) {
        return QFilterUtil.hasEmptyInWithAndOnly(filters);
    }

    // =========================================================================
    // useAlgoX: isRealPaginationEnabled
    // =========================================================================

    /**
     * 判断本次查询是否启用 SDK 真分页。
     * 必须同时满足：
     * - bizModel.isMddx() == true
     * - OlapServiceHelper.isSdkPaginationSupported 返回 true
     * - customParam 存在
     * - customParam 中 isSdkPaginationSupported 为 true（Boolean.TRUE）
     *
     * @param request 查询请求
     * @return true 表示启用真分页
     */
    public static boolean isRealPaginationEnabled(BizDataModelRequest request) {
        // The bizModel null check comes first, so the cube lookup below never runs on a missing
        // model.
        if (request.getBizModel() == null || !request.getBizModel().isMddx()) {
            return false;
        }
        if (!OlapServiceHelper.isSdkPaginationSupported(
                request.getBizModel().getCube(), request.getModelId())) {
            return false;
        }
        // 检查 customParam.isSdkPaginationSupported 标志
        Map<String, Object> customParam = request.getCustomParam();
        if (customParam == null) {
            return false;
        }
        // Only a Boolean TRUE value enables paging; a missing key, Boolean false or the string
        // "true" all give false.
        return Boolean.TRUE.equals(customParam.get(KEY_IS_SDK_PAGINATION_SUPPORTED));
    }

    // =========================================================================
    // useAlgoX: buildPaginationContext
    // =========================================================================

    /**
     * 构造真分页上下文。
     * page=1 时不设置 sessionId；
     * page>1 时从 cache 取上一页响应的 sessionId 填入。
     *
     * @param request             查询请求
     * @param paginationSessionCache sessionId 缓存（session -> sessionId）
     * @return 填充完毕的 PaginationContext
     */
    public static PaginationContext buildPaginationContext(
            BizDataModelRequest request,
            Cache<String, String> paginationSessionCache) {
        // The request is expected to carry a pager whose page numbers start at 1.
        BizDataModelRequest.Pager pager = request.getPager();
        int currPage = pager.getCurrPage();
        int pageSize = pager.getPageSize();

        PaginationContext ctx = new PaginationContext();
        // The page number is cast to long before multiplying so a large page times page size
        // cannot overflow int; page 3 with size 50 gives offset 100, and page 1 gives 0.
        ctx.setOffset((long)(currPage - 1) * pageSize);
        ctx.setPageSize(pageSize);
        // Page 1 never carries a session id. A later page sends the id cached under
        // request.getSession(); if that entry is missing or expired, the context goes out without
        // one.
        if (currPage > 1) {
            // page>1 → 从 cache 取上一页响应的 sessionId 填入
            String sessionId = paginationSessionCache.getIfPresent(request.getSession());
            if (sessionId != null) {
                ctx.setSessionId(sessionId);
            }
        }
        return ctx;
    }

    // =========================================================================
    // queryMDDWithoutExtNull
    // =========================================================================

    /**
     * 纯 OLAP 路径（非扩展数据模型，非 useAlgoX）。
     *
     * @param sessionCache 查询结果 reader 缓存
     * @param request      查询请求
     * @param bizModel     业务模型
     * @param isStream     true 表示流式调用（不写缓存）
     * @return BizModelQueryResultReader
     * @throws ExecutionException
     */
    public static BizModelQueryResultReader queryMDDWithoutExtNullReader(
            Cache<String, BizModelQueryResultReader> sessionCache,
            BizDataModelRequest request,
            AbstractBizModelBean bizModel,
            boolean isStream)  throws ExecutionException{
        // The close-mem-filter flag stored on the request is later read by
        // queryMDDWithoutExtIsStream and readAndAddData.
        QFilterUtil.mddLikeQFilters(request.getFilters(), bizModel, true);
        request.setCloseMemFilter(QFilterUtil.onlyInAnd(request.getFilters(), bizModel, new HashSet<>(16)));
        // buildConfig receives the request together with only the supplementary ALL filters
        // produced here.
        List<QFilter> allFilters = fillFilter(request);
        MDDQueryParam param = MDDQueryServiceHelper.buildConfig(request, allFilters, bizModel);
        // Must run before buildSql, which reads the narrowed measures from param.
        pickMetricMembers(request, param);
        OlapConnection conn = MDDQueryServiceHelper.getOlapConnection(bizModel.getCube(), request.getModelId());
        // An empty set stands for no grouping, so the OLAP call never receives null.
        HashSet<String> groupSet;
        if (null != param.getGroup()) {
            groupSet = new HashSet<>(param.getGroup());
        } else {
            groupSet = new HashSet<>(1);
        }
        // The false argument is withoutExt; only the ext no-AlgoX path passes true.
        SQLBuilder sql = BizModelQueryServiceHelper.buildSql(bizModel.getCube(), request.getTop(), false, param);
        Set<String> measureFields = new HashSet<>(8);
        // Collects the numbers of the model dimensions flagged as metric; Boolean.TRUE.equals
        // treats a null flag as not metric.
        for(Object obj : bizModel.getBizModelDimCollection()){
            IBaseBizModelDim dim = (IBaseBizModelDim)obj;
            if(Boolean.TRUE.equals(dim.isMetric())){
                measureFields.add(dim.getNumber());
            }
        }
        // Date-string filters are converted first. The last argument is true only when customParam
        // exists and holds Boolean TRUE under KEY_USE_ALL_MEMBER.
        MDResultSetReader mdResultSetReader =  OlapServiceHelper.queryDataReaderWidthVirtualDim(sql, groupSet, conn,
                QFilterUtil.convertDateStringFilters(request.getFilters(),bizModel),measureFields,
                Boolean.TRUE.equals(request.getCustomParam() == null ? null : request.getCustomParam().get(BizDataModelRequestKeys.KEY_USE_ALL_MEMBER)));
        BizModelQueryResultReader reader = new BizModelQueryResultReader(conn, mdResultSetReader);
        // Streaming callers keep the reader to themselves. Otherwise it replaces any reader
        // already cached under the same session key.
        if(!isStream){
            sessionCache.put(request.getSession(), reader);
        }
        return reader;
    }

    /**
     * The measures of the model are members of the cube's Metric dimension: the query reads those
     * selected (all when none is), within the members a filter on Metric names; a filter naming none
     * of the selected reads the model's measures it names.
     */
    static void pickMetricMembers(BizDataModelRequest request, MDDQueryParam param) {
        // Works on a copy so that param.getMeasures() stays intact as the full pool used for the
        // fallback further down.
        List<String> measures = new ArrayList<>(param.getMeasures());
        Set<String> selected = new HashSet<>(8);
        request.getSelects().forEach(f -> selected.add(f.getName()));
        // Narrows to the selected measures only if at least one measure is selected. With measures
        // [A,B,C], selects [A,X] give [A], while selects [X] leave [A,B,C].
        if (measures.stream().anyMatch(selected::contains)) {
            measures.retainAll(selected);
        }
        // A null filter list is treated as having no filters.
        for (QFilter f : null == request.getFilters() ? new ArrayList<QFilter>(0) : request.getFilters()) {
            // Only "=" and "in" conditions on the property "Metric" count; every other operator or
            // property is ignored. Several matching filters narrow the list one after another.
            if ("Metric".equals(f.getProperty()) && ("=".equals(f.getCP()) || "in".equals(f.getCP()))) {
                Object value = f.getValue();
                // The filter value may be a Collection, an Object array or a single value; each
                // element is turned into a String with String.valueOf.
                List<String> allowed = new ArrayList<>(8);
                (value instanceof Collection ? (Collection<?>) value : value instanceof Object[]
                        ? Arrays.asList((Object[]) value) : Collections.singleton(value))
                        .forEach(v -> allowed.add(String.valueOf(v)));
                measures.retainAll(allowed);
                // Example: measures [A] and a filter in (B,C) leave an empty list, so it is
                // refilled from [A,B,C] and narrowed to [B,C]. A filter naming none of the model's
                // measures fails with DBQ_1003.
                if (measures.isEmpty()) {
                    measures.addAll(param.getMeasures());
                    measures.retainAll(allowed);
                    if (measures.isEmpty()) {
                        throw new EpbsDBException(DataEngineErrorCode.DBQ_1003, "Empty Measures Error.");
                    }
                }
            }
        }
        param.setMeasures(measures);
    }

    /**
     * Wraps a reader already fetched, giving it the caller's output layout, the source layout
     * built from the request, the request filters and the close-mem-filter flag.
     */
    public static BizResultDataSet queryMDDWithoutExtIsStream(BizDataModelRequest request, BizModelQueryResultReader reader, RowMeta rowMeta) {
        RowMeta srcRowMeta = request.buildSrcRowMeta();
        BizResultDataSet dataSet = new BizResultDataSet(reader, rowMeta, srcRowMeta, request.getFilters());
        dataSet.setCloseMemFilter(request.isCloseMemFilter());
        return dataSet;
    }


    /**
     * 从 reader 读取数据经分组后写入 pagerDataSet，并设置 reader 的总数
     *
     * @param reader      查询结果 reader
     * @param request     查询请求
     * @param srcRowMeta  原始行结构
     * @param pagerDataSet 目标分组结果集
     * @param groupMapping    group 字段索引映射
     * @param measureMapping  measure 字段索引映射
     * @param emptyFilter 是否为空过滤条件
     * @return 仅计数模式下读取的数据行数，否则为 0
     */
    public static int  readAndGroupData(
            BizModelQueryResultReader reader,
            BizDataModelRequest request,
            RowMeta srcRowMeta,
            PagerDataSet pagerDataSet,
            int[] groupMapping,
            int[] measureMapping,
            boolean emptyFilter) {
        // Counting happens only when the request is count-only, so in every other case the method
        // returns 0.
        int count = 0;
        int[] mapping = null;
        // Drains the reader to its end; in count-only mode no row values are built at all.
        while (reader.getReader().next()) {
            Row row = reader.getReader().getRow();
            if (request.isCountOnly()) {
                count++;
                continue;
            }
            Object[] values = new Object[srcRowMeta.getFieldCount()];
            // Column positions are worked out from the first row by field name and reused for
            // every later row, so all rows must share one column layout. Fields missing from the
            // row become null.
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
            // The group and measure mappings come from initPagerDataSet and are indexes into
            // srcRowMeta, not into the reader's row.
            pagerDataSet.addAndGroup(values, request.getFilters(), emptyFilter, groupMapping, measureMapping);
        }
        // The total is the number of raw rows in count-only mode, otherwise the number of rows the
        // pager dataset holds after grouping.
        if (request.isCountOnly()) {
            reader.setTotal(count);
        } else {
            reader.setTotal(pagerDataSet.getTotal());
        }
        return count;
    }

    /**
     * 从 reader 读取数据逐行写入 pagerDataSet
     *
     * @param reader      查询结果 reader
     * @param request     查询请求
     * @param srcRowMeta  原始行结构
     * @param pagerDataSet 目标结果集
     * @param emptyFilter 是否为空过滤条件
     * @return 仅计数模式下读取的数据行数，否则为 0
     */
    public static int  readAndAddData(
            BizModelQueryResultReader reader,
            BizDataModelRequest request,
            RowMeta srcRowMeta,
            PagerDataSet pagerDataSet,
            boolean emptyFilter) {
        // Same row mapping as readAndGroupData, but each row is added without grouping.
        int count = 0;
        int[] mapping = null;
        while (reader.getReader().next()) {
            Row row = reader.getReader().getRow();
            if (request.isCountOnly()) {
                count++;
                continue;
            }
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
            // Passes the request's close-mem-filter flag along with the request filters.
            pagerDataSet.add(values, request.getFilters(), emptyFilter, request.isCloseMemFilter());
            // The consumer starts lazily after the first added row, so it never starts when the
            // reader is empty. Unlike readAndGroupData, this method does not set the reader's
            // total.
            if (!pagerDataSet.isConsumerStarted()) {
                pagerDataSet.consumer();
            }
        }
        return count;
    }

    // =========================================================================
    // queryMDDWithExtNull
    // =========================================================================

    /**
     * 扩展数据模型 + RPC（queryWithR2C），非 useAlgoX 路径。
     *
     * @param sessionCache 查询结果 reader 缓存
     * @param request      查询请求
     * @param bizModel     业务模型
     * @param isStream     true 表示流式调用（不写缓存）
     * @return BizModelQueryResultReader
     */
    public static BizModelQueryResultReader queryMDDWithExtNullReader(
            Cache<String, BizModelQueryResultReader> sessionCache,
            BizDataModelRequest request,
            AbstractBizModelBean bizModel,
            boolean isStream) {
        // Unlike the plain OLAP path, this path does not call pickMetricMembers; an empty measure
        // list is rejected before the remote call.
        Long modelId = request.getModelId();
        Long bizModelId = request.getBizModelId();
        QFilterUtil.mddLikeQFilters(request.getFilters(), bizModel, true);
        request.setCloseMemFilter(QFilterUtil.onlyInAnd(request.getFilters(), bizModel, new HashSet<>(16)));
        List<QFilter> allFilters = fillFilter(request);
        MDDQueryParam param = MDDQueryServiceHelper.buildConfig(request, allFilters, bizModel);
        if(param.getMeasures().isEmpty()){
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1003, "Empty Measures Error.");
        }
        // Calls MDDQueryService.queryWithR2C in the epm/epdm service with modelId, bizModelId and
        // the built param. The result is cast to a DataSet response without a check.
        EPDMDataResponse<DataSet> response = (EPDMDataResponse<DataSet>) DispatchServiceHelper.invokeBizService(
                "epm",
                "epdm",
                "MDDQueryService",
                "queryWithR2C",
                new Object[]{
                        modelId, bizModelId, param});
        // A response without data raises DBQ_1002 carrying the response message; only a response
        // with data becomes a reader, which is cached unless streaming.
        if(null != response.getData()){
            BizModelQueryResultReader reader = new BizModelQueryResultReader(response.getData());
            if(!isStream){
                sessionCache.put(request.getSession(), reader);
            }
            return reader;
        }
        throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, response.getMessage());
    }

    // =========================================================================
    // mapRowAndAddToPagerDataSet
    // =========================================================================

    /**
     * 将一行 kd.bos.algo.Row 按 rowMeta 字段映射并添加到 pagerDataSet。
     *
     * @param row        kd.bos.algo.Row（SDK 返回的行）
     * @param rowMeta    目标字段布局
     * @param mapping    字段索引缓存，第一行计算后复用
     * @param pagerDataSet 目标分组结果集
     * @param having     筛选条件
     * @param emptyFilter 是否为空过滤条件
     * @return 字段索引映射（复用给下一行）
     */
    public static int[] mapRowAndAddToPagerDataSet(
            kd.bos.algo.Row row,
            RowMeta rowMeta,
            int[] mapping,
            PagerDataSet pagerDataSet,
            List<QFilter> having,
            boolean emptyFilter) {
        // The cast to AbstractRow gives access to the row's own RowMeta; a row of any other type
        // throws ClassCastException.
        AbstractRow aRow = (AbstractRow) row;
        RowMeta meta = aRow.getRowMeta();
        Object[] values = new Object[rowMeta.getFieldCount()];
        if (null == mapping) {
            mapping = new int[rowMeta.getFieldCount()];
            // On the first call, each target field is looked up first by alias and then by name in
            // the row's meta. The code treats -1 as not found and leaves that value null.
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                int fieldIndex = meta.getFieldIndex(rowMeta.getFieldAlias(i), false);
                mapping[i] = fieldIndex;
                if (fieldIndex > -1) {
                    values[i] = row.get(fieldIndex);
                } else {
                    fieldIndex = meta.getFieldIndex(rowMeta.getFieldName(i), false);
                    if (fieldIndex > -1) {
                        values[i] = row.get(fieldIndex);
                        mapping[i] = fieldIndex;
                    }
                }
            }
        } else {
            // Later calls reuse the cached indexes without lookups. Positions still at -1 keep the
            // null that the new array starts with.
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                if (mapping[i] > -1) {
                    values[i] = row.get(mapping[i]);
                }
            }
        }
        // Dump size is reset to 0 on every row. The having list serves as the row filter, and the
        // close-mem-filter argument is always false here.
        pagerDataSet.setDumpSize(0);
        pagerDataSet.add(values, having, emptyFilter, false);
        if (!pagerDataSet.isConsumerStarted()) {
            pagerDataSet.consumer();
        }
        // The caller passes null on the first row and feeds this return value back in for each
        // following row.
        return mapping;
    }

    // =========================================================================

    /**
     * queryMDDWithExtNoAlgoX 初始化结果，封装 reader 与 storeTable。
     */
    public static class QueryExtNoAlgoXInitResult {
        /**
         * Holds the OLAP reader and the store table configured to match it; the store table is not
         * attached to the reader.
         */
        public final BizModelQueryResultReader reader;
        public final SegmentationStoreTable storeTable;

        public QueryExtNoAlgoXInitResult(
                BizModelQueryResultReader reader,
                SegmentationStoreTable storeTable) {
            this.reader = reader;
            this.storeTable = storeTable;
        }
    }

    /**
     * 扩展数据模型 + OLAP SQL 路径（queryMDDWithExtNoAlgoX，非 useAlgoX）。
     * 包含 storeTable 复杂构造分支：
     * - 当 DIM_METRIC 不为 Metric、DIM_METRIC_NUMBERS 非空且 isMultiAndNotExtModel 时，在 buildSql 前从 cubeRowMeta 中移除 Metric 字段，
     *   并将 DIM_METRIC_NUMBERS 加入度量，storeTable 的过滤条件中去掉 DIM_METRIC 维度的条件。
     * - 否则按 selects/group/measures 正常构造。
     *
     * @param sessionCache 查询结果 reader 缓存
     * @param request      查询请求
     * @param bizModel     业务模型
     * @param isStream     true 表示流式调用（不写缓存）
     * @return QueryExtNoAlgoXInitResult 包含 reader 和 storeTable
     * @throws ExecutionException
     */
    public static QueryExtNoAlgoXInitResult queryMDDWithExtNoAlgoXNullReader(
            Cache<String, BizModelQueryResultReader> sessionCache,
            BizDataModelRequest request,
            AbstractBizModelBean bizModel,
            boolean isStream) throws ExecutionException {
        QFilterUtil.mddLikeQFilters(request.getFilters(), bizModel, true);
        request.setCloseMemFilter(QFilterUtil.onlyInAnd(request.getFilters(), bizModel, new HashSet<>(16)));
        List<QFilter> allFilters = fillFilter(request);
        MDDQueryParam param = MDDQueryServiceHelper.buildConfig(request, allFilters, bizModel);
        // Fails with DBQ_1003 before any connection is opened when the config yields no measures.
        if (param.getMeasures().isEmpty()) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1003, "Empty Measures Error.");
        }
        OlapConnection conn = MDDQueryServiceHelper.getOlapConnection(bizModel.getCube(), request.getModelId());

        SegmentationStoreTable storeTable;
        boolean withoutExt = false;
        if (!"Metric".equals(request.getDIM_METRIC())
                && !request.getDIM_METRIC_NUMBERS().isEmpty()
                && request.getBizModel().isMultiAndNotExtModel()) {
            withoutExt = true;
            // The cube row meta is rebuilt without its "Metric" field, and buildSql later receives
            // withoutExt = true for this case.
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
            // The member numbers of the DIM_METRIC dimension are added as measure columns of the
            // store table.
            measures.addAll(request.getDIM_METRIC_NUMBERS());
            storeTable = new SegmentationStoreTable(request.getSelects(), param.getCubeRowMeta(), param.getDims(),
                    measures, request.getGroup());
            storeTable.setCloseMemFilter(request.isCloseMemFilter());
            // Copies the request filters minus those on the DIM_METRIC property; this branch
            // expects a non-null filter list.
            List<QFilter> filters = new ArrayList<>(request.getFilters().size());
            for (QFilter f : request.getFilters()) {
                if (!request.getDIM_METRIC().equals(f.getProperty())) {
                    filters.add(f);
                }
            }
            storeTable.setFilters(filters);
        } else {
            // In the default case the store table gets the param's measures and the request
            // filters unchanged.
            storeTable = new SegmentationStoreTable(request.getSelects(), param.getCubeRowMeta(), param.getDims(),
                    new HashSet<>(param.getMeasures()), request.getGroup());
            storeTable.setCloseMemFilter(request.isCloseMemFilter());
            storeTable.setFilters(request.getFilters());
        }
        // Both branches copy the mddx flag from the built param.
        storeTable.setMddx(param.isMddx());

        HashSet<String> groupSet;
        if (null != param.getGroup()) {
            groupSet = new HashSet<>(param.getGroup());
        } else {
            groupSet = new HashSet<>(1);
        }
        // From here on the query runs as in queryMDDWithoutExtNullReader, except that withoutExt
        // reflects the branch taken above.
        SQLBuilder sql = BizModelQueryServiceHelper.buildSql(bizModel.getCube(), request.getTop(), withoutExt, param);
        Set<String> measureFields = new HashSet<>();
        for(Object obj : bizModel.getBizModelDimCollection()){
            IBaseBizModelDim dim = (IBaseBizModelDim)obj;
            if(Boolean.TRUE.equals(dim.isMetric())){
                measureFields.add(dim.getNumber());
            }
        }
        MDResultSetReader mdResultSetReader = OlapServiceHelper.queryDataReaderWidthVirtualDim(sql, groupSet, conn,
                QFilterUtil.convertDateStringFilters(request.getFilters(), bizModel), measureFields,
                Boolean.TRUE.equals(request.getCustomParam() == null ? null : request.getCustomParam().get(BizDataModelRequestKeys.KEY_USE_ALL_MEMBER)));
        BizModelQueryResultReader reader = new BizModelQueryResultReader(conn, mdResultSetReader);
        if (!isStream) {
            sessionCache.put(request.getSession(), reader);
        }
        // The reader is cached unless streaming, while the store table is only returned and is
        // left to the caller.
        return new QueryExtNoAlgoXInitResult(reader, storeTable);
    }

    /**
     * 将 data 写入新的 PagerDataSet 并挂到 reader 上，存在 having 条件时按条件过滤
     * @param request 查询请求
     * @param data    数据行
     * @param rowMeta 行结构
     * @param reader  查询结果 reader
     * @param t       起始时间（毫秒）
     */
    public static void buildPDSFromData(BizDataModelRequest request, List<Object[]> data, RowMeta rowMeta, BizModelQueryResultReader reader, final long t) {
        // With debugDataLogSize 10, a 3-row list is logged whole, while a 100-row list logs only
        // its first 10 rows as JSON.
        if (request.getDebugDataLogSize() > 0) {
            if (request.getDebugDataLogSize() >= data.size()) {
                log.info("queryMDDWithExtNoAlgoX print:" + JSON.toJSONString(data));
            } else {
                log.info("queryMDDWithExtNoAlgoX print:" + JSON.toJSONString(data.subList(0, request.getDebugDataLogSize())));
            }
        }
        // A fresh PagerDataSet with dump size 0 replaces whatever the reader held before any rows
        // are added.
        PagerDataSet pagerDataSet = new PagerDataSet(rowMeta);
        try {
            final long t2 = System.currentTimeMillis();
            pagerDataSet.setDumpSize(0);
            reader.setPagerDataSet(pagerDataSet);
            // Without having conditions, rows are added plainly, and no consumer is started or
            // awaited.
            if (CollectionUtils.isEmpty(request.getHaving())) {
                for (Object[] values : data) {
                    pagerDataSet.add(values);
                }
            } else {
                // In this branch having is non-empty, so emptyFilter is always false here.
                boolean emptyFilter = CollectionUtils.isEmpty(request.getHaving());
                for (Object[] values : data) {
                    pagerDataSet.add(values, request.getHaving(), emptyFilter, false);
                    if (!pagerDataSet.isConsumerStarted()) {
                        pagerDataSet.consumer();
                    }
                }
                // 等待生产者和消费者完成
                boolean timeout;
                // The producer is awaited with 600 as the limit, then stopped, then the consumer
                // is awaited. A true return means the wait timed out and fails with DBQ_1002.
                timeout = pagerDataSet.producerAwaitTermination(600);
                if (timeout) {
                    throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Producer await timeout error.");
                }
                // This time is measured from the caller's start t, while the later log line
                // measures from t2.
                log.info("=========producer use time[" + (System.currentTimeMillis() - t) + "][" + pagerDataSet.getTotal() + "]==========");
                pagerDataSet.producerStop();
                timeout = pagerDataSet.consumerAwait(600);
                if (timeout) {
                    throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Consumer await timeout error.");
                }
            }
            // The total is set only after every row has been added, or after both waits have
            // finished when having is used.
            reader.setTotal(pagerDataSet.getTotal());
            pagerDataSet.closeAllDump();
            log.info("=========PagerDataSet add use time[" + (System.currentTimeMillis() - t2) + "]==========");
        } catch (Exception e) {
            // Every failure, including the timeouts thrown above, stops the producer, restores the
            // interrupt flag if that stop is interrupted, and is rethrown wrapped as DBQ_1002.
            try {
                pagerDataSet.producerStop();
            } catch (InterruptedException e2) {
                Thread.currentThread().interrupt();
            }
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
        }
    }

    //打印慢查询
    public static void logStoreTableGetsTime(long useTime, List<QFilter> filters, int dataSize) {
        // Time and size are always logged; the filters are also logged, joined with " AND ", only
        // when useTime is above 60000. For example, [a, b] prints "a AND b".
        if (useTime > 60000) {
            StringBuilder printFilter = new StringBuilder();
            for (QFilter f : filters) {
                if (printFilter.length() == 0) {
                    printFilter.append(f.toString());
                } else {
                    printFilter.append(" AND ").append(f.toString());
                }
            }
            log.info("=========StoreTable gets use time[" + useTime + "] size[" + dataSize + "]==========");
            log.info("=========StoreTable filters[" + printFilter + "] ==========");
        } else {
            log.info("=========StoreTable gets use time[" + useTime + "] size[" + dataSize + "]==========");
        }
    }

    /**
     * 遍历模型维度构建 Field 并填充 measures、dims、typeMapping，
     * 最后设置 cfg 的 cubeRowMeta。
     */
    public static Map<String, DataType> buildDimFieldsAndRowMeta(
            AbstractBizModelBean bizModel,
            BizDataModelRequest request,
            Set<String> properties,
            List<String> measures,
            Set<String> dims,
            MDDQueryParam cfg) {
        // Fields are keyed by dimension number, so a later put with the same key replaces the
        // earlier field.
        Map<String, Field> fields = new HashMap<>(8);
        Collection<IBaseBizModelDim> bizModelDimCollection = bizModel.getBizModelDimCollection();
        Map<String, DataType> typeMapping = new HashMap<>(bizModelDimCollection.size());
        // Disabled dimensions are skipped. Metric dimensions fill measures and others fill dims,
        // and each cut flag drops those whose number is not in properties.
        for (IBaseBizModelDim entry : bizModelDimCollection) {
            if (entry.getEnable()) {
                if (entry.isMetric()) {
                    if (request.isCutMetic() && !properties.contains(entry.getNumber())) {
                        continue;
                    }
                    measures.add(entry.getNumber());
                } else {
                    if (request.isCutDimension() && !properties.contains(entry.getNumber())) {
                        continue;
                    }
                    dims.add(entry.getNumber());
                }
                // buildField may return null; that entry is still put into fields, but typeMapping
                // is left without it.
                Field field = MDDQueryServiceHelper.buildField(entry.getDataType(), entry.getNumber(), entry.getNumber());
                fields.put(entry.getNumber(), field);
                if (null != field) {
                    typeMapping.put(entry.getNumber(), field.getDataType());
                }
            }
        }
        // Source measures are added only if the cube reports them. For mddx models each non-source
        // measure gets its own source counterpart; otherwise only MEASURE_KEY's counterpart is
        // tried.
        if (cfg.isWithSourceMeasure()) {
            Set<String> cubeMeasures = OlapServiceHelper.getCubeMeasures(request.getModelId(), bizModel.getCube());
            if (bizModel.isMddx()) {
                // Iterates over a copy because the loop appends to measures; every added source
                // measure is typed LongType.
                for (String measure : new ArrayList<>(measures)) {
                    if (!FacTabFieldDefEnum.isSourceMeasure(measure)) {
                        String srcMeasure = FacTabFieldDefEnum.getSourceMeasureName(measure);
                        if (cubeMeasures.contains(srcMeasure)) {
                            measures.add(srcMeasure);
                            fields.put(srcMeasure, new Field(srcMeasure, srcMeasure, DataType.LongType, false));
                            typeMapping.put(srcMeasure, DataType.LongType);
                        }
                    }
                }
            } else {
                String srcMeasure = FacTabFieldDefEnum.getSourceMeasureName(DimConstant.MEASURE_KEY);
                if (cubeMeasures.contains(srcMeasure)) {
                    measures.add(srcMeasure);
                    fields.put(srcMeasure, new Field(srcMeasure, srcMeasure, DataType.LongType, false));
                    typeMapping.put(srcMeasure, DataType.LongType);
                }
            }
        }
        // Non-mddx models get a string field named "Metric". It is stored under the key "Metric"
        // for ext multi models and under MEASURE_KEY otherwise.
        if (!bizModel.isMddx()) {
            if (bizModel.isExtMultiModel()) {
                fields.put("Metric", new Field("Metric", DataType.StringType));
            } else {
                fields.put(DimConstant.MEASURE_KEY, new Field("Metric", DataType.StringType));
            }
        }
        // The RowMeta takes its field order from HashMap iteration, not from the order of the
        // model's dimensions.
        cfg.setCubeRowMeta(new RowMeta(fields.values().toArray(new Field[0])));
        // Only the type map is returned; measures, dims and the cube row meta are delivered
        // through the caller's objects.
        return typeMapping;
    }
}
