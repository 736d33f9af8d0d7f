/*
 * Routes data-model writes to the relational helper (RDSSaveServiceHelper) or the multidimensional
 * helper (MDDSaveServiceHelper), chosen by whether the business model is a relation model. Each
 * public entry point follows the same steps: start a 500/"ERROR" response, validate the request,
 * dispatch, and switch to 200/"OK" once the helper returns. Exceptions thrown inside that sequence
 * are logged and turned into the response's message and code by errorCode. After that, request
 * custom parameters are copied onto the response and timing metrics are reported. Table requests
 * in upsert and saveFull skip the regular validation: they only need a data model ID and always go
 * to the relational helper.
 */
package kd.epm.epbs.business.mservice.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizCubeCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;
import kd.epm.epbs.business.mservice.BizTableCUDRequest;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.metrics.BizMetricsServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

public class BizModelSaveServiceHelper {

    private static final Log log = LogFactory.getLog(BizModelSaveServiceHelper.class);

    /**
     * 保存模型维度/指标数据
     */
    public static BizDataModelCUDResponse save(BizDataModelCUDRequest request) {
        // The start time is taken before validation, so the reported duration includes validation
        // and calls that fail.
        long start = System.currentTimeMillis();
        // The response starts as a failure. It only becomes 200/"OK" after dispatch returns, so
        // any exception leaves code 500 unless errorCode finds a usable EpbsDBException code.
        BizDataModelCUDResponse response = new BizDataModelCUDResponse(500, "ERROR");
        try {
            validityRequest(request);
            BizModelBean bizModel = request.getBizModel();
            // A relation model goes to the relational helper, and anything else goes to the
            // multidimensional helper.
            if (bizModel.isRelationModel()){
                response.setData(RDSSaveServiceHelper.save(request));
            } else {
                response.setData(MDDSaveServiceHelper.saveBizDataModel(request));
            }
            response.setMessage("OK");
            response.setCode(200);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        // In save and delete the custom parameters are copied after the try block, so they are
        // echoed even when the call failed. The other entry points copy them only on success.
        setCustomParam(request, response);
        // Save-type operations report under "epdm_datamodelsave", and the method name tag tells
        // them apart.
        reportMetrics("epdm_datamodelsave", "save", request, start);
        return response;
    }

    /**
     * 删除维度/指标数据
     * 过滤条件全部为无嵌套的“=”或“in”时走快速删除
     */
    public static BizDataModelCUDResponse delete(BizDataModelCUDRequest request) {
        long start = System.currentTimeMillis();
        BizDataModelCUDResponse response = new BizDataModelCUDResponse(500, "ERROR");
        try {
            validityRequest(request);
            BizModelBean bizModel = request.getBizModel();
            if (bizModel.isRelationModel()){
                response.setData(RDSSaveServiceHelper.delete(request));
            } else {
                List<QFilter> filters = request.getFilters();

                // Fast delete needs a non-empty filter list in which every filter has no nested
                // filters and compares with "=" (exact match) or "in" (any case). For example, [a
                // = 1, b IN (2,3)] takes the fast path. [a > 1], a filter with nested conditions,
                // or an empty or null list takes the regular delete.
                boolean canFastDelete = CollectionUtils.isNotEmpty(filters) &&
                        filters.stream()
                                .allMatch(f -> CollectionUtils.isEmpty(f.getNests(false)) &&
                                ("=".equals(f.getCP()) || "in".equalsIgnoreCase(f.getCP())));
                if (canFastDelete){
                    response.setData(MDDSaveServiceHelper.deleteFast(request));
                } else {
                    response.setData(MDDSaveServiceHelper.delete(request));
                }
            }
            response.setMessage("OK");
            response.setCode(200);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        setCustomParam(request, response);
        // Deletes report under a different metric number from the write operations.
        reportMetrics("epdm_datamodelclear", "delete", request, start);
        return response;
    }

    /**
     * 插入维度/指标数据
     */
    public static BizDataModelCUDResponse insert(BizDataModelCUDRequest request) {
        long start = System.currentTimeMillis();
        BizDataModelCUDResponse response = new BizDataModelCUDResponse(500, "ERROR");
        try {
            validityRequest(request);
            BizModelBean bizModel = request.getBizModel();
            if (bizModel.isRelationModel()){
                response.setData(RDSSaveServiceHelper.insert(request));
            } else {
                // For multidimensional models, insert uses the same saveBizDataModel call as save,
                // update, upsert, upsertFull and saveFull. Only the relational side has a separate
                // insert.
                response.setData(MDDSaveServiceHelper.saveBizDataModel(request));
            }
            // Here the custom parameters are copied inside the try block, before the success code
            // is set, so a failed call returns none.
            setCustomParam(request, response);
            response.setMessage("OK");
            response.setCode(200);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        reportMetrics("epdm_datamodelsave", "insert", request, start);
        return response;
    }

    /**
     * 更新维度/指标数据
     */
    public static BizDataModelCUDResponse update(BizDataModelCUDRequest request) {
        long start = System.currentTimeMillis();
        BizDataModelCUDResponse response = new BizDataModelCUDResponse(500, "ERROR");
        try {
            validityRequest(request);
            BizModelBean bizModel = request.getBizModel();
            if (bizModel.isRelationModel()){
                response.setData(RDSSaveServiceHelper.update(request));
            } else {
                response.setData(MDDSaveServiceHelper.saveBizDataModel(request));
            }
            setCustomParam(request, response);
            response.setMessage("OK");
            response.setCode(200);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        reportMetrics("epdm_datamodelsave", "update", request, start);
        return response;
    }

    /**
     * 合并数据，关系模型暂不支持
     */
    public static BizDataModelCUDResponse merge(BizDataModelCUDRequest request) {
        long start = System.currentTimeMillis();
        BizDataModelCUDResponse response = new BizDataModelCUDResponse(500, "ERROR");
        try {
            validityRequest(request);
            BizModelBean bizModel = request.getBizModel();
            if (bizModel.isRelationModel()){
                // Relation models are refused by throwing SAVE_1000 inside the try block, so the
                // caller gets a response carrying that code rather than an exception.
                throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, ResManager.loadKDString("关系模型暂时不支持数据合并。", "BizModelSaveServiceHelper_1", "epm-epbs-business"));
            } else {
                response.setData(MDDSaveServiceHelper.merge(request));
            }

            setCustomParam(request, response);
            response.setMessage("OK");
            response.setCode(200);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        reportMetrics("epdm_datamodelsave", "merge", request, start);
        return response;
    }

    /**
     * 表请求只校验数据模型ID，其余请求走常规校验
     */
    public static BizDataModelCUDResponse upsert(BizDataModelCUDRequest request) {
        long start = System.currentTimeMillis();
        BizDataModelCUDResponse response = new BizDataModelCUDResponse(500, "ERROR");
        try {
            // A table request skips validityRequest entirely. Its only check is a data model ID of
            // at least 1, so null, 0 and negative values are rejected.
            if (request instanceof BizTableCUDRequest) {
                BizTableCUDRequest tableRequest = (BizTableCUDRequest) request;
                if(null == tableRequest.getDataModelId() || tableRequest.getDataModelId() < 1){
                    throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, ResManager.loadKDString("数据模型ID不能为空。", "BizModelSaveServiceHelper_2", "epm-epbs-business"));
                }
                // Table requests always take the relational path, with no relation-model check.
                response.setData(RDSSaveServiceHelper.upsert(request));
            }else {
                validityRequest(request);
                BizModelBean bizModel = request.getBizModel();
                if (bizModel.isRelationModel()){
                    response.setData(RDSSaveServiceHelper.upsert(request));
                } else {
                    response.setData(MDDSaveServiceHelper.saveBizDataModel(request));
                }
            }
            setCustomParam(request, response);
            response.setMessage("OK");
            response.setCode(200);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        reportMetrics("epdm_datamodelsave", "upsert", request, start);
        return response;
    }

    /**
     * 保存维度/指标数据 全量/覆盖写入
     */
    public static BizDataModelCUDResponse upsertFull(BizDataModelCUDRequest request) {
        long start = System.currentTimeMillis();
        BizDataModelCUDResponse response = new BizDataModelCUDResponse(500, "ERROR");
        try {
            validityRequest(request);
            BizModelBean bizModel = request.getBizModel();
            if (bizModel.isRelationModel()){
                // Only the relational side has a distinct full-overwrite call. Multidimensional
                // models still go through saveBizDataModel.
                response.setData(RDSSaveServiceHelper.upsertFull(request));
            } else {
                response.setData(MDDSaveServiceHelper.saveBizDataModel(request));
            }
            setCustomParam(request, response);
            response.setMessage("OK");
            response.setCode(200);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        reportMetrics("epdm_datamodelsave", "upsertFull", request, start);
        return response;
    }
    /**
     * Has the same shape as upsert, but the relational side calls saveFull: table requests need
     * only a data model ID of at least 1, and other requests are validated and routed by model
     * type.
     */
    public static BizDataModelCUDResponse saveFull(BizDataModelCUDRequest request) {
        long start = System.currentTimeMillis();
        BizDataModelCUDResponse response = new BizDataModelCUDResponse(500, "ERROR");
        try {
            if (request instanceof BizTableCUDRequest) {
                BizTableCUDRequest tableRequest = (BizTableCUDRequest) request;
                if(null == tableRequest.getDataModelId() || tableRequest.getDataModelId() < 1){
                    throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, ResManager.loadKDString("数据模型ID不能为空。", "BizModelSaveServiceHelper_2", "epm-epbs-business"));
                }
                response.setData(RDSSaveServiceHelper.saveFull(request));
            }else {
                validityRequest(request);
                BizModelBean bizModel = request.getBizModel();
                if (bizModel.isRelationModel()){
                    response.setData(RDSSaveServiceHelper.saveFull(request));
                } else {
                    response.setData(MDDSaveServiceHelper.saveBizDataModel(request));
                }
            }
            setCustomParam(request, response);
            response.setMessage("OK");
            response.setCode(200);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        reportMetrics("epdm_datamodelsave", "saveFull", request, start);
        return response;
    }

    /**
     * Throws EpbsDBException with SAVE_1000 when the model ID is null or below 1. Cube requests
     * must also carry a non-empty cube, and any other request needs a business model ID of at
     * least 1. The checks stop at the first failure, so a request missing both IDs reports only
     * the model ID.
     */
    public static void validityRequest(BizDataModelCUDRequest request){
        if (null == request.getModelId() || request.getModelId() < 1L) {
            throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, ResManager.loadKDString("体系ID不能为空。", "BizModelQueryServiceHelper_10", "epm-epbs-business"));
        } else {
            if (request instanceof BizCubeCUDRequest){
                BizCubeCUDRequest cubeRequest = (BizCubeCUDRequest) request;
                if (StringUtils.isEmpty(cubeRequest.getCube())){
                    throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, ResManager.loadKDString("业务模型Cube不能为空。", "BizModelQueryServiceHelper_12", "epm-epbs-business"));
                }
            } else {
                if (null == request.getBizModelId() || request.getBizModelId() < 1L) {
                    throw new EpbsDBException(DataEngineErrorCode.SAVE_1000, ResManager.loadKDString("业务模型ID（小模型）不能为空。", "BizModelQueryServiceHelper_11", "epm-epbs-business"));
                }
            }
        }
    }

    /**
     * When the request has custom parameters, their entries are copied into a new map on the
     * response, so the two maps are separate objects. A null request map leaves the response's map
     * untouched.
     */
    public static void setCustomParam(BizDataModelCUDRequest request, BizDataModelCUDResponse response) {
        if(null != request.getCustomParam()){
            response.setCustomParam(new HashMap<>(4));
            response.getCustomParam().putAll(request.getCustomParam());
        }
    }

    public static void errorCode(Exception e, BizDataModelCUDResponse response){
        // The message is always replaced with the exception's message, which may be null.
        response.setMessage(e.getMessage());
        if (e instanceof EpbsDBException) {
            EpbsDBException exception = (EpbsDBException) e;
            // Only an EpbsDBException with a non-empty error code changes the numeric code, which
            // is parsed from that code string. Every other exception keeps the default 500.
            if (StringUtils.isNotEmpty(exception.getErrorCode().getCode())) {
                response.setCode(Integer.parseInt(exception.getErrorCode().getCode()));
            }
        }
    }

    /**
     * Builds a tag map and reports the elapsed time. The whole body is wrapped in try/catch, so a
     * metrics failure is only logged and never changes the response.
     */
    private static void reportMetrics(String number, String methodName, BizDataModelCUDRequest request, long start) {
        try {
            long time = System.currentTimeMillis() - start;
            Map<String, String> map = new HashMap<>(8);
            map.put("method", methodName);
            if (request != null) {
                if (request.getModelId() != null) {
                    map.put("modelId", String.valueOf(request.getModelId()));
                }
                // The cube branch is tested before the table branch, so a request matching both
                // gets only the cube tag. For example, a table request with model 3, data model 7
                // and cube "t1" yields {method, modelId=3, dataModelId=7, table=t1}.
                if (request instanceof BizCubeCUDRequest) {
                    BizCubeCUDRequest cubeRequest = (BizCubeCUDRequest) request;
                    if (cubeRequest.getCube() != null) {
                        map.put("cube", cubeRequest.getCube());
                    }
                } else if (request instanceof BizTableCUDRequest) {
                    if (request.getDataModelId() != null) {
                        map.put("dataModelId", String.valueOf(request.getDataModelId()));
                    }

                    if (request.getCube() != null) {
                        map.put("table", request.getCube());
                    }
                } else if (request.getBizModelId() != null) {
                    map.put("bizModelId", String.valueOf(request.getBizModelId()));
                }
            }

            BizMetricsServiceHelper.metrics(number, null, map, time);
        } catch (Exception e) {
            log.error("reportMetrics error", e);
        }
    }
}
