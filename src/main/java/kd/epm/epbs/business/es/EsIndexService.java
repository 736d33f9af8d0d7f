/*
 * Wraps the HTTP endpoints under the configured agent URL plus "/api/es" for index management,
 * document writes and deletes, and paged field queries. Each method builds a parameter map,
 * prefixes the index name with the current request's account id and an underscore, serialises the
 * map with JSONUtils, sends it through HttpUtils, logs the request and reply, and parses the JSON
 * reply with a Jackson mapper. Some methods return the reply map as is, while others read its
 * "data" object into typed response objects. Any failure in building, sending or parsing is logged
 * and rethrown as a KDBizException carrying a localized message and the cause's message.
 */
package kd.epm.epbs.business.es;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.es.model.AddFieldsRequest;
import kd.epm.epbs.business.es.model.AddFieldsResponse;
import kd.epm.epbs.business.es.model.DeleteByFieldResponse;
import kd.epm.epbs.business.es.model.FieldQueryRequest;
import kd.epm.epbs.business.es.model.FieldQueryResponse;
import kd.epm.epbs.business.es.model.GetIndexFieldsResponse;
import kd.epm.epbs.business.paramsetting.EpicParamEnumHelper;
import kd.epm.epbs.common.enums.EpicParamEnum;
import kd.epm.epbs.common.util.HttpUtils;
import kd.epm.epbs.common.util.JSONUtils;

/**
 * ES 索引服务
 *
 */
public class EsIndexService {

    /**
     * One shared instance with no mutable fields; the account id is read from RequestContext on
     * each call, so one instance serves every request.
     */
    private static final EsIndexService INSTANCE = new EsIndexService();

    public static EsIndexService get() {
        return INSTANCE;
    }

    private static final Log log = LogFactory.getLog(EsIndexService.class);

    /**
     * Read once when the class is initialised, so later changes to this parameter are not seen by
     * this class.
     */
    private static final String URL = EpicParamEnumHelper.getValue(EpicParamEnum.EPIC_PARAMS.getNumber(),
            EpicParamEnum.AGENT_URL.getNumber());

    private static final String BASE_URL = URL + "/api/es";

    /**
     * Unknown properties are ignored, so extra keys in a reply don't break parsing; outgoing JSON
     * is produced by JSONUtils, not by this mapper.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    // ============================= 索引管理 =============================

    /**
     * 列出所有索引
     */
    public Map<String, Object> listIndices() {
        try {
            // The body is an empty JSON object; unlike the other methods, no index name or account
            // prefix is sent, so listing is not limited to the current account by this code.
            Map<String, Object> params = new HashMap<>(16);
            String requestJson = JSONUtils.toJson(params);
            log.info("listIndices 入参：{}", requestJson);
            String result = HttpUtils.execute("POST", BASE_URL + "/indexes/list", requestJson);
            log.info("listIndices 出参：{}", result);
            // The whole reply is returned, so callers must read any "data" envelope themselves.
            return OBJECT_MAPPER.readValue(result, new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception e) {
            log.error("listIndices 异常", e);
            // Every exception, parse errors included, ends up here; the original exception and
            // stack trace go only to the log, and the thrown KDBizException carries just its
            // message text.
            throw new KDBizException(String.format(ResManager.loadKDString("列出所有索引失败：%s",
                    "EsIndexService_1", "epm-epbs-business", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 创建索引
     *
     * @param config 索引配置（indexName + fields）
     * @return 响应 Map
     */
    public Map<String, Object> createIndex(EsIndexConfig config) {
        try {
            Map<String, Object> params = new HashMap<>(8);

            // 字段列表: fields: [{name, type}]
            params.put("fields", config.toFieldMaps());

            // 联合向量字段（embeddingSource=true 且 independentEmbedding=false）
            List<String> embeddingSourceFields = config.getEmbeddingSourceFields();
            // The two vector-list keys are omitted when empty rather than sent as [], so an index
            // with no flagged fields sends only fields and indexName.
            if (!embeddingSourceFields.isEmpty()) {
                params.put("embeddingSourceFields", embeddingSourceFields);
            }

            // 独立向量字段
            List<String> independentEmbeddingFields = config.getIndependentEmbeddingFields();
            if (!independentEmbeddingFields.isEmpty()) {
                params.put("independentEmbeddingFields", independentEmbeddingFields);
            }

            // 索引名称：multiAccountId_indexName
            params.put("indexName", RequestContext.get().getAccountId() + "_" + config.getIndexName());

            String requestJson = JSONUtils.toJson(params);
            log.info("createIndex 入参：{}", requestJson);
            String result = HttpUtils.execute("POST", BASE_URL + "/indexes/create", requestJson);
            log.info("createIndex 出参：{}", result);
            return OBJECT_MAPPER.readValue(result, new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception e) {
            log.error("createIndex 异常", e);
            throw new KDBizException(String.format(ResManager.loadKDString("创建索引失败：%s",
                    "EsIndexService_2", "epm-epbs-business", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 删除索引
     *
     * @param indexName 索引名称
     * @return 响应 Map
     */
    public Map<String, Object> deleteIndex(String indexName) {
        try {
            Map<String, Object> params = new HashMap<>(4);
            // Uses the same prefix rule as createIndex, so the bare name given at creation deletes
            // the same index.
            params.put("indexName", RequestContext.get().getAccountId() + "_" + indexName);

            String requestJson = JSONUtils.toJson(params);
            log.info("deleteIndex 入参：{}", requestJson);
            String result = HttpUtils.execute("POST", BASE_URL + "/indexes/delete", requestJson);
            log.info("deleteIndex 出参：{}", result);
            return OBJECT_MAPPER.readValue(result, new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception e) {
            log.error("deleteIndex 异常", e);
            throw new KDBizException(String.format(ResManager.loadKDString("删除索引失败：%s",
                    "EsIndexService_3", "epm-epbs-business", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 查询索引是否存在
     *
     * @param indexName 索引名称
     * @return true=存在，false=不存在
     */
    public boolean indexExists(String indexName) {
        try {
            Map<String, Object> params = new HashMap<>(4);
            params.put("indexName", RequestContext.get().getAccountId() + "_" + indexName);

            String requestJson = JSONUtils.toJson(params);
            log.info("indexExists 入参：{}", requestJson);
            String result = HttpUtils.execute("POST", BASE_URL + "/indexes/exists", requestJson);
            log.info("indexExists 出参：{}", result);
            // Unlike listIndices, the reply is unpacked here and only a boolean is returned.
            Map<String, Object> existsResult = OBJECT_MAPPER.readValue(result, new TypeReference<Map<String, Object>>() {
            });

            // 响应结构: data.exists
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) existsResult.get("data");
            // A missing "data" object or "exists" key gives null, which the checks below turn into
            // false.
            Object existsObj = (data != null) ? data.get("exists") : null;
            log.info("indexExists existsObj: {}, 类型: {}", existsObj, existsObj == null ? "null" : existsObj.getClass().getName());
            
            // 处理字符串类型的 "true"/"false"
            if (existsObj instanceof String) {
                // A string reply is parsed ignoring case, so "TRUE" gives true, while any other
                // string such as "yes" gives false.
                return Boolean.parseBoolean((String) existsObj);
            }
            
            // Only a Boolean true counts; a number such as 1 gives false.
            return Boolean.TRUE.equals(existsObj);
        } catch (Exception e) {
            log.error("indexExists 异常", e);
            // A failed request throws rather than returning false, so callers can tell an error
            // from an index that does not exist.
            throw new KDBizException(String.format(ResManager.loadKDString("查询索引是否存在失败：%s",
                    "EsIndexService_4", "epm-epbs-business", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 获取索引字段列表
     *
     * @param indexName 索引名称
     * @return 响应 GetIndexFieldsResponse，包含 indexName / fieldCount / fields (name/type/searchable/filterable)
     */
    public GetIndexFieldsResponse getIndexFieldsTyped(String indexName) {
        try {
            String fullIndexName = RequestContext.get().getAccountId() + "_" + indexName;
            // A GET with the full name URL-encoded into the query string and no body; unlike the
            // POST methods, no request line is logged.
            String result = HttpUtils.execute("GET", BASE_URL + "/indexes/fields/list?indexName="
                    + URLEncoder.encode(fullIndexName, "UTF-8"), null);
            log.info("getIndexFieldsTyped 出参：{}", result);
            
            Map<String, Object> responseMap = OBJECT_MAPPER.readValue(result, new TypeReference<Map<String, Object>>() {
            });
            
            // A reply without a "data" object makes the next get throw a NullPointerException,
            // which reaches the caller as the KDBizException below.
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) responseMap.get("data");
            
            GetIndexFieldsResponse response = new GetIndexFieldsResponse();
            // The response echoes the bare index name, not the account-prefixed one.
            response.setIndexName(indexName);
            
            // 基本字段
            int fieldCount = data.get("fieldCount") != null ? ((Number) data.get("fieldCount")).intValue() : 0;
            response.setFieldCount(fieldCount);
            
            // 解析字段列表
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> fieldList = (List<Map<String, Object>>) (data.get("fields") != null ? data.get("fields") : Collections.emptyList());
            
            List<GetIndexFieldsResponse.FieldInfo> fields = new ArrayList<>(fieldList.size());
            for (Map<String, Object> fieldMap : fieldList) {
                GetIndexFieldsResponse.FieldInfo info = new GetIndexFieldsResponse.FieldInfo();
                info.setName((String) fieldMap.get("name"));
                info.setType((String) fieldMap.get("type"));
                // Only a Boolean true sets searchable or filterable; missing keys and string
                // values give false, unlike the string parsing in indexExists.
                info.setSearchable(Boolean.TRUE.equals(fieldMap.get("searchable")));
                info.setFilterable(Boolean.TRUE.equals(fieldMap.get("filterable")));
                fields.add(info);
            }
            response.setFields(fields);
            
            return response;
        } catch (Exception e) {
            log.error("getIndexFieldsTyped 异常", e);
            throw new KDBizException(String.format(ResManager.loadKDString("查询索引字段列表失败：%s",
                    "EsIndexService_5", "epm-epbs-business", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 向索引追加新字段（强类型版本）
     *
     * @param request 添加字段请求对象
     * @return 响应 AddFieldsResponse
     */
    public AddFieldsResponse addFields(AddFieldsRequest request) {
        try {
            Map<String, Object> params = new HashMap<>(4);
            
            // 索引名称：multiAccountId_indexName
            String fullIndexName = RequestContext.get().getAccountId() + "_" + request.getIndexName();
            // Same account prefix as createIndex, while the response below keeps the bare name.
            params.put("indexName", fullIndexName);
            
            // 字段列表
            params.put("fields", request.getFields());

            String requestJson = JSONUtils.toJson(params);
            log.info("addFields 入参：{}", requestJson);
            String result = HttpUtils.execute("POST", BASE_URL + "/indexes/fields/add", requestJson);
            log.info("addFields 出参：{}", result);
            
            // 解析为强类型响应对象
            Map<String, Object> responseMap = OBJECT_MAPPER.readValue(result, new TypeReference<Map<String, Object>>() {
            });
            
            // Like getIndexFieldsTyped, a reply without "data" fails here and is rethrown as a
            // KDBizException.
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) responseMap.get("data");
            
            AddFieldsResponse response = new AddFieldsResponse();
            response.setIndexName(request.getIndexName());
            // status and message are cast to String, so a non-string value throws a
            // ClassCastException that is caught below.
            response.setStatus((String) data.get("status"));
            response.setMessage((String) data.get("message"));
            response.setAddedCount(data.get("addedCount") != null ? ((Number) data.get("addedCount")).intValue() : 0);
            // These unchecked casts do not check element types, so a list holding other kinds of
            // values fails only when callers read its elements.
            response.setSkippedFields(data.get("skippedFields") != null ? (List<String>) data.get("skippedFields") : Collections.<String>emptyList());
            response.setAddedFields(data.get("addedFields") != null ? (List<Map<String, Object>>) data.get("addedFields") : Collections.<Map<String, Object>>emptyList());
            
            return response;
        } catch (Exception e) {
            log.error("addFields 异常", e);
            throw new KDBizException(String.format(ResManager.loadKDString("向索引追加字段失败：%s",
                    "EsIndexService_6", "epm-epbs-business", new Object[0]), e.getMessage()));
        }
    }

    // ============================= 文档管理 =============================

    /**
     * 批量写入文档（存在则覆盖）
     *
     * @param indexName 索引名称
     * @param documents 文档列表
     * @return 响应 Map
     */
    public Map<String, Object> bulkUpsertDocuments(String indexName, List<Map<String, Object>> documents) {
        try {
            Map<String, Object> params = new HashMap<>(4);
            // The whole list goes out in one request; no splitting into batches or size limit is
            // applied here.
            params.put("documents", documents);
            params.put("indexName", RequestContext.get().getAccountId() + "_" + indexName);

            String requestJson = JSONUtils.toJson(params);
            log.info("bulkUpsertDocuments 入参：{}", requestJson);
            String result = HttpUtils.execute("POST", BASE_URL + "/documents/bulk", requestJson);
            log.info("bulkUpsertDocuments 出参：{}", result);
            return OBJECT_MAPPER.readValue(result, new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception e) {
            log.error("bulkUpsertDocuments 异常", e);
            throw new KDBizException(String.format(ResManager.loadKDString("批量写入文档失败：%s",
                    "EsIndexService_7", "epm-epbs-business", new Object[0]), e.getMessage()));
        }
    }
    
    /**
     * 批量删除文档（按 ID 列表）
     *
     * @param indexName  索引名称
     * @param deletedIds 删除的文档 ID 列表
     * @return 响应 Map
     */
    public Map<String, Object> deleteDocuments(String indexName, List<String> deletedIds) {
        try {
            Map<String, Object> params = new HashMap<>(4);
            // The IDs are sent as given, and the reply is returned unparsed, so any per-ID result
            // must be read from the map by the caller.
            params.put("ids", deletedIds);
            params.put("indexName", RequestContext.get().getAccountId() + "_" + indexName);

            String requestJson = JSONUtils.toJson(params);
            log.info("deleteDocuments 入参：{}", requestJson);
            String result = HttpUtils.execute("POST", BASE_URL + "/documents/delete", requestJson);
            log.info("deleteDocuments 出参：{}", result);
            return OBJECT_MAPPER.readValue(result, new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception e) {
            log.error("deleteDocuments 异常", e);
            throw new KDBizException(String.format(ResManager.loadKDString("批量删除文档失败：%s",
                    "EsIndexService_8", "epm-epbs-business", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 按字段值批量删除文档
     *
     * @param indexName 索引名称
     * @param fieldName 用于过滤的字段名
     * @param values    字段值列表（匹配这些值的文档将被删除）
     * @return 响应 DeleteByFieldResponse，包含 indexName / fieldName / valuesCount / deleted
     */
    public DeleteByFieldResponse deleteByField(String indexName, String fieldName, List<String> values) {
        try {
            Map<String, Object> params = new HashMap<>(4);
            
            // 索引名称：multiAccountId_indexName
            String fullIndexName = RequestContext.get().getAccountId() + "_" + indexName;
            params.put("indexName", fullIndexName);
            
            params.put("fieldName", fieldName);
            // The values are sent together with fieldName, and documents whose field matches any
            // of them are removed in a single request.
            params.put("values", values);

            String requestJson = JSONUtils.toJson(params);
            log.info("deleteByField 入参：{}", requestJson);
            String result = HttpUtils.execute("POST", BASE_URL + "/documents/delete-by-field", requestJson);
            log.info("deleteByField 出参：{}", result);
            
            Map<String, Object> responseMap = OBJECT_MAPPER.readValue(result, new TypeReference<Map<String, Object>>() {
            });
            
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) responseMap.get("data");
            
            // The deleted count comes from the reply and defaults to 0 when the key is missing.
            int deleted = data.get("deleted") != null ? ((Number) data.get("deleted")).intValue() : 0;
            
            DeleteByFieldResponse response = new DeleteByFieldResponse();
            response.setIndexName(indexName);
            response.setFieldName(fieldName);
            // valuesCount is the number of values sent, not the number of documents removed, which
            // is held in deleted; a values list of 3 with 10 matching documents gives valuesCount
            // 3 and deleted 10.
            response.setValuesCount(values.size());
            response.setDeleted(deleted);
            
            return response;
            
        } catch (Exception e) {
            log.error("deleteByField 异常", e);
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "按字段值删除文档失败：%s", "EsIndexService_9", "epm-epbs-business", new Object[0]), e.getMessage()));
        }
    }

    // ============================= 查询功能 =============================

    /**
     * 字段内容分页查询
     *
     * @param request 字段查询请求对象（包含 indexName / selectFields / filters / pageIndex / pageSize）
     * @return 响应 FieldQueryResponse（包含 total / totalPages / records）
     */
    public FieldQueryResponse queryFields(FieldQueryRequest request) {
        try {
            Map<String, Object> params = new HashMap<>(8);

            // 索引名称：multiAccountId_indexName
            String fullIndexName = RequestContext.get().getAccountId() + "_" + request.getIndexName();
            params.put("indexName", fullIndexName);

            // 请求体中的字段
            params.put("selectFields", request.getSelectFields());
            // pageIndex and pageSize are passed through unchanged, so whether paging starts at 0
            // or 1 is decided by the endpoint.
            params.put("pageIndex", request.getPageIndex());
            params.put("pageSize", request.getPageSize());

            // 可选 filters
            if (request.getFilters() != null && !request.getFilters().isEmpty()) {
                params.put("filters", request.getFilters());
            }

            String requestJson = JSONUtils.toJson(params);
            log.info("queryFields 入参：{}", requestJson);
            String result = HttpUtils.execute("POST", BASE_URL + "/search/fields", requestJson);
            log.info("queryFields 出参：{}", result);
            
            // 解析为强类型响应对象
            Map<String, Object> responseMap = OBJECT_MAPPER.readValue(result, new TypeReference<Map<String, Object>>() {
            });
            
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) responseMap.get("data");
            
            // total is read as a long and defaults to 0 when missing; records default to an empty
            // list in the same way.
            long total = data.get("total") != null ? ((Number) data.get("total")).longValue() : 0L;

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> records = (List<Map<String, Object>>) (data.get("records") != null ? data.get("records") : Collections.<Map<String, Object>>emptyList());
            
            // Example: total 45 and pageSize 10 give ceil(4.5) = 5 pages, and total 0 gives 0; a
            // pageSize of 0 or less gives 0 pages and avoids dividing by zero. getPageSize() must
            // be non-null, since intValue() is called on it.
            int totalPages = request.getPageSize().intValue() > 0 ? (int) Math.ceil((double) total / request.getPageSize().intValue()) : 0;
            
            FieldQueryResponse response = new FieldQueryResponse();
            // Paging values are echoed from the request, not the reply, and the bare index name is
            // used.
            response.setIndexName(request.getIndexName());
            response.setTotal(total);
            response.setPageIndex(request.getPageIndex());
            response.setPageSize(request.getPageSize());
            response.setTotalPages(totalPages);
            // Records stay as raw maps holding the selected fields, with no conversion to typed
            // objects.
            response.setRecords(records);
            
            return response;
            
        } catch (Exception e) {
            log.error("queryFields 异常", e);
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "字段内容分页查询失败：%s", "EsIndexService_10", "epm-epbs-business", new Object[0]), e.getMessage()));
        }
    }
    
}
