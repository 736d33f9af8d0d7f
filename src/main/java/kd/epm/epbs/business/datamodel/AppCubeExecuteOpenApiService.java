/*
 * Open-API handler that resolves a cube name, a model name and a business model name. The inputs
 * are app, modelNumber and bizModelNumber, read from the request's custom map. The model is looked
 * up in epbs_model by shownumber first, and the app then picks how the cube is found. EMR reads
 * cubenumber from the business model row. BGMD looks up the dataset under the model and composes
 * the name through DataModelHelper.getBgmdCubeNumber. Every other app uses the model's own number.
 * Each failure returns a fail result with code model-cube-query.
 */
package kd.epm.epbs.business.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.openapi.AbstractCommonExecuteOpenApiService;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 内部api，库表内查询体系所在立方数据库名
 */
public class AppCubeExecuteOpenApiService extends AbstractCommonExecuteOpenApiService {

    /**
     * Request keys, also used by DataModelHelper.getAppCubeByOpenApi, so the caller and this
     * service read the same entries.
     */
    public static final String param_app = "app", param_modelNumber = "modelNumber", param_bizModelNumber = "bizModelNumber";

    public static final String result_cube = "cube", result_modelName = "modelName", result_bizModelName = "bizModelName";

    @Override
    public CustomApiResult<Object> execute(OpenApiRequest params) {
        return queryInfo(params.getCustomMap());
    }

    protected CustomApiResult<Object> queryInfo(Map<String, Object> params) {

        // A null map is tolerated, but each value is cast to String, so a non-string value throws
        // ClassCastException.
        String app = null != params ? (String) params.get(param_app) : null;
        String modelNumber = null != params ? (String) params.get(param_modelNumber) : null;
        String bizModelNumber = null != params ? (String) params.get(param_bizModelNumber) : null;

        // bizModelNumber is not checked here; the EMR and BGMD branches use it in their filters as
        // given.
        if (StringUtils.isEmpty(app) || StringUtils.isEmpty(modelNumber)) {
            return CustomApiResult.fail("model-cube-query", "params's app or modelNumber is null");
        }
        // This is null for apps other than EMR and BGMD, but it is only queried inside those two
        // branches.
        String bizmodelEntityId = DataModelHelper.getBizModelEntityId(app);

        String cube = null, modelName = null, bizModelName = null;

        // The model is matched on shownumber, while other apps take the cube from its number
        // field, so the two values may differ.
        DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "id,number,name", new QFilter("shownumber", "=", modelNumber).toArray());
        if (null == model) {
            return CustomApiResult.fail("model-cube-query", String.format(ResManager.loadKDString("体系不存在：%s。", "AppCubeDBExecuteWebApiService_1", "epm-epbs-business", new Object[0]), modelNumber));
        }
        modelName = model.getString("name");
        if (AppTypeEnum.EMR.getAppNum().equals(app)) {
            DynamicObject bizmodel = QueryServiceHelper.queryOne(bizmodelEntityId, "id,name,cubenumber", new QFilter("number", "=", bizModelNumber).toArray());
            if (null == bizmodel) {
                return CustomApiResult.fail("model-cube-query", String.format(ResManager.loadKDString("多维模型不存在：%s。", "AppCubeDBExecuteWebApiService_2", "epm-epbs-business", new Object[0]), bizModelNumber));
            }
            bizModelName = bizmodel.getString("name");
            cube = bizmodel.getString("cubenumber");
        } else if (AppTypeEnum.BGMD.getAppNum().equals(app)) {
            // BGMD scopes the dataset to this model's id as well as its number, whereas the EMR
            // lookup matches on number alone.
            DynamicObject bizmodel = QueryServiceHelper.queryOne(bizmodelEntityId, "id,name,number", new QFilter("model", "=", model.getLong("id"))
                    .and("number", "=", bizModelNumber).toArray());
            if (null == bizmodel) {
                return CustomApiResult.fail("model-cube-query", String.format(ResManager.loadKDString("多维模型不存在：%s。", "AppCubeDBExecuteWebApiService_2", "epm-epbs-business", new Object[0]), bizModelNumber));
            }
            bizModelName = bizmodel.getString("name");
            Long datasetId = bizmodel.getLong("id");
            cube = DataModelHelper.getBgmdCubeNumber(bizModelNumber, datasetId);
        } else {
            // 其他体系，立方名即体系编码
            cube = model.getString("number");
        }

        // bizModelName stays null for other apps. cube can be null if getBgmdCubeNumber rejects
        // the dataset number or id.
        Map<String, Object> resultMap = new HashMap<>(8);
        resultMap.put(result_cube, cube);
        resultMap.put(result_modelName, modelName);
        resultMap.put(result_bizModelName, bizModelName);

        return CustomApiResult.success(resultMap);
    }

}
