/*
 * Thin client for a remote knowledge base service reached over HTTP under the configured agent
 * address. Each public method builds a JSON request body, sends it through HttpUtils and maps the
 * reply into a CommonResponse. Any failure in sending or parsing is rethrown as a KDBizException
 * with a localized message plus the cause's message. One shared instance is exposed through get(),
 * and the base address and JSON mapper are static and fixed when the class loads.
 */
package kd.epm.epbs.business.dataset;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.paramsetting.EpicParamEnumHelper;
import kd.epm.epbs.common.enums.EpicParamEnum;
import kd.epm.epbs.common.util.HttpUtils;
import kd.epm.epbs.common.util.JSONUtils;

/**
 * Agent知识库服务
 * 提供知识库管理和JSON数据操作能力
 */
public class AgentDataSetService {
    
    private static final Log log = LogFactory.getLog(AgentDataSetService.class);
    
    /**
     * Holder idiom: the instance is created on the first get() call, and JVM class initialization
     * makes that creation happen once across threads.
     */
    private static class InstanceHolder{
        private final static AgentDataSetService INSTANCE = new AgentDataSetService();
    }
    
    public static AgentDataSetService get(){
        return InstanceHolder.INSTANCE;
    }

    private AgentDataSetService(){
    }
    
    /**
     * Read once when the class is initialized, so a later change to the parameter is not seen by
     * this class until it is loaded again.
     */
    private static final String URL = EpicParamEnumHelper.getValue(EpicParamEnum.EPIC_PARAMS.getNumber(), EpicParamEnum.AGENT_URL.getNumber());
    /**
     * Every endpoint below is a path under this prefix.
     */
    private static final String BASE_URL = URL + "/api/ragflow";


    /**
     * Fields in the reply that CommonResponse does not declare are ignored instead of failing the
     * parse.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * 获取知识库列表
     * 
     * @return 知识库列表
     */
    public CommonResponse<List<Map<String, Object>>> listDatasets() {
        try {
            // GET with no body; the whole reply string is parsed as a list of dataset maps.
            String result = HttpUtils.execute("GET", BASE_URL + "/datasets", null);

            // The anonymous TypeReference keeps the nested generic types, so Jackson can build the
            // list of maps inside the response.
            return OBJECT_MAPPER.readValue(result, new TypeReference<CommonResponse<List<Map<String, Object>>>>() {});

        } catch (Exception e) {
            // Only the message of the caught exception goes into the new one; the original
            // exception is not attached as its cause.
            throw new KDBizException(String.format(
                    ResManager.loadKDString("获取知识库列表失败：%s", "AgentDataSetService_1", "epm-epbs-business", new Object[0]),
                    e.getMessage()));
        }
    }
    
    /**
     * 创建知识库
     * 
     * @param name 知识库名称
     * @return 创建的知识库信息
     */
    public CommonResponse<Map<String, Object>> createDataset(String name) {
        try{
            Map<String, Object> requestBody = new HashMap<>(16);
            requestBody.put("name", name);
            // Asks the service to split content with the table chunking method.
            requestBody.put("chunkMethod", "table");

            String result = HttpUtils.execute("POST", BASE_URL + "/datasets", JSONUtils.toJson(requestBody));
            return OBJECT_MAPPER.readValue(result, new TypeReference<CommonResponse<Map<String, Object>>>() {});
        } catch (Exception e) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("创建知识库失败：%s", "AgentDataSetService_2", "epm-epbs-business", new Object[0]),
                    e.getMessage()));
        }
    }
    
    /**
     * 删除知识库
     * 
     * @param ids 知识库ID列表
     * @return 删除结果
     */
    public CommonResponse<Map<String, Object>> deleteDatasets(List<String> ids) {
        try{
            Map<String, Object> requestBody = new HashMap<>(16);
            requestBody.put("ids", ids);

            // The ids travel in the body of a DELETE request rather than in the URL.
            String result = HttpUtils.execute("DELETE", BASE_URL + "/datasets", JSONUtils.toJson(requestBody));
            return OBJECT_MAPPER.readValue(result, new TypeReference<CommonResponse<Map<String, Object>>>() {});

        } catch (Exception e) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("删除知识库失败：%s", "AgentDataSetService_3", "epm-epbs-business", new Object[0]),
                    e.getMessage()));
        }
    }
    
    /**
     * 全量同步数据到知识库
     * 
     * @param datasetId 知识库ID
     * @param values    JSON数据列表
     * @return 同步结果
     */
    public CommonResponse<Map<String, Object>> syncJsonData(String datasetId, List<Map<String, Object>> values) {
        try{
            Map<String, Object> requestBody = new HashMap<>(16);
            requestBody.put("datasetId", datasetId);
            requestBody.put("values", values);

            // Sends all rows for a full sync, unlike updateJsonData and deleteJsonData, which
            // address rows by the key named in field.
            String result = HttpUtils.execute("POST", BASE_URL + "/datasets/json-sync", JSONUtils.toJson(requestBody));
            return OBJECT_MAPPER.readValue(result, new TypeReference<CommonResponse<Map<String, Object>>>() {});

        } catch (Exception e) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("全量同步数据失败：%s", "AgentDataSetService_4", "epm-epbs-business", new Object[0]),
                    e.getMessage()));
        }
    }
    
    /**
     * 批量更新知识库数据
     * 
     * @param datasetId 知识库ID
     * @param field     唯一键字段
     * @param values    JSON数据列表
     * @return 更新结果
     */
    public CommonResponse<Map<String, Object>> updateJsonData(String datasetId, String field, List<Map<String, Object>> values) {
        try{
            Map<String, Object> requestBody = new HashMap<>(16);
            requestBody.put("datasetId", datasetId);
            // field names the unique key used to match each entry in values to an existing record.
            requestBody.put("field", field);
            requestBody.put("values", values);

            String result = HttpUtils.execute("POST", BASE_URL + "/datasets/json-update", JSONUtils.toJson(requestBody));
            return OBJECT_MAPPER.readValue(result, new TypeReference<CommonResponse<Map<String, Object>>>() {});
        } catch (Exception e) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("批量更新数据失败：%s", "AgentDataSetService_5", "epm-epbs-business", new Object[0]),
                    e.getMessage()));
        }
    }

    /**
     * 清除文档
     *
     * @param datasetId 知识库ID
     * @return 删除结果
     */
    public CommonResponse<Map<String, Object>> deleteDocuments(String datasetId) {
        try{
            Map<String, Object> requestBody = new HashMap<>(16);
            requestBody.put("datasetId", datasetId);

            String result = HttpUtils.execute("POST", BASE_URL + "/datasets/delete-documents", JSONUtils.toJson(requestBody));
            return OBJECT_MAPPER.readValue(result, new TypeReference<CommonResponse<Map<String, Object>>>() {});
        } catch (Exception e) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("批量更新数据失败：%s", "AgentDataSetService_5", "epm-epbs-business", new Object[0]),
                    e.getMessage()));
        }
    }

    /**
     * 批量删除数据
     * 
     * @param datasetId 知识库ID
     * @param field     唯一键字段
     * @param values    删除值列表
     * @return 删除结果
     */
    public CommonResponse<Map<String, Object>> deleteJsonData(String datasetId, String field, List<Object> values) {
        try{
            Map<String, Object> requestBody = new HashMap<>(16);
            requestBody.put("datasetId", datasetId);
            requestBody.put("field", field);
            requestBody.put("values", values);

            // Deletes through POST with the key field and the values to remove, unlike
            // deleteDatasets, which uses the DELETE method.
            String result = HttpUtils.execute("POST", BASE_URL + "/datasets/json-delete", JSONUtils.toJson(requestBody));
            return OBJECT_MAPPER.readValue(result, new TypeReference<CommonResponse<Map<String, Object>>>() {});
        } catch (Exception e) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("批量删除数据失败：%s", "AgentDataSetService_6", "epm-epbs-business", new Object[0]),
                    e.getMessage()));
        }
    }

}
