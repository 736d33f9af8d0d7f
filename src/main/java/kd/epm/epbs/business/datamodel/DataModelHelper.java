/*
 * Static lookups used around data models, ETL task parameters and cube names. Two methods map data
 * model ids and main model ids in either direction through epdm_dm_preset. Another reads task
 * parameter rows, and another splits a data model's bizext field into a pair of ids. Cube names
 * follow one rule: EMR stores the cube number on the business model, BGMD composes it with
 * getBgmdCubeNumber, and other apps use the model number. getAppCube applies that rule to rows
 * already loaded. getAppCubeByOpenApi instead asks AppCubeExecuteOpenApiService for the answer,
 * using tenant info from a database link.
 */
package kd.epm.epbs.business.datamodel;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.epdm.DatabaselinkHelper;
import kd.epm.epbs.common.util.epdm.IscTenantInfo;

public class DataModelHelper {

    public static final String ID = "id";

    public static final String FORM_ID = "epdm_etl_task";

    public static final String NUMBER = "number";

    /**
     * Entry fields are selected by dotted path, for example params.param_number.
     */
    public static final String PARAMS_PREFIX = "params" + ".";

    public static final String PARAM_NUMBER = "param_number";

    public static final String PARAM_NAME = "param_name";

    public static final String PARAM_VALUE = "param_value";

    public static final String PARAM_DESC = "param_desc";

    public static final String PARAM_TYPE = "param_type";

    public static final String PARAM_VAR_BASEDATA = "param_var_basedata";

    public static final String PARAM_REF_DATA = "param_refdata";

    /**
     * Maps each main model id to its data model id, taken from preset rows whose main model is in
     * dmMainIds. When several rows share a main model, the merge keeps the first value seen.
     */
    public static Map<Long, Long> getDataModelResMainIdMap(Collection<Long> dmMainIds) {
        //数据集-主模型
        QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.s(), "in", dmMainIds);
        DynamicObjectCollection list = QueryServiceHelper.query("epdm_dm_preset", String.join(",", EpdmDmPresetEnum.datamodel.s(), EpdmDmPresetEnum.mainmodel.s()), filter.toArray());
        return list.stream().collect(Collectors.toMap(e -> e.getLong(EpdmDmPresetEnum.mainmodel.s()), e -> e.getLong(EpdmDmPresetEnum.datamodel.s()), (k1, k2) -> k1));
    }

    /**
     * The reverse direction: it is keyed by data model id, filtered by resMainIds, and keeps the
     * first main model seen for each key.
     */
    public static Map<Long, Long> getDataModelMainIdMap(Collection<Long> resMainIds) {
        //数据集-主模型
        QFilter filter = new QFilter(EpdmDmPresetEnum.datamodel.s(), "in", resMainIds);
        DynamicObjectCollection list = QueryServiceHelper.query("epdm_dm_preset", String.join(",", EpdmDmPresetEnum.datamodel.s(), EpdmDmPresetEnum.mainmodel.s()), filter.toArray());
        return list.stream().collect(Collectors.toMap(e -> e.getLong(EpdmDmPresetEnum.datamodel.s()), e -> e.getLong(EpdmDmPresetEnum.mainmodel.s()), (k1, k2) -> k1));
    }

    @Deprecated
    public static String transLabelValueByApi(final String pType) {
        switch (pType) {
            case "1":
                return "2";
            case "2":
                return "3";
            case "3":
                return "1";
            default:
                return "1";
        }
    }

    /**
     * Selects each task's id and number together with its parameter entry fields, including the
     * referenced base data's number and name. The second filter drops rows whose parameter number
     * is null.
     */
    public static DynamicObjectCollection getParamsByTaskIds(List<Long> taskIds) {
        QFilter qFilter = new QFilter(ID, "in", taskIds);

        String number = PARAMS_PREFIX + PARAM_NUMBER;
        String name = PARAMS_PREFIX + PARAM_NAME;
        String value = PARAMS_PREFIX + PARAM_VALUE;
        String var = PARAMS_PREFIX + PARAM_VAR_BASEDATA;
        String desc = PARAMS_PREFIX + PARAM_DESC;
        String type = PARAMS_PREFIX + PARAM_TYPE;
        String refData = PARAMS_PREFIX + PARAM_REF_DATA;
        String selectFields = String.join(",", ID, NUMBER, number, name, value, desc, type, var, var + ".number", var + ".name", refData);
        QFilter paramQFilter = new QFilter(number, "is not null", null);
        return QueryServiceHelper.query(FORM_ID, selectFields, new QFilter[]{qFilter, paramQFilter});
    }

    /**
     * bizext is split on commas and needs at least three parts. The first and third parts become
     * the pair, so "11,22,33" gives (11, 33) and the middle part is ignored. It returns null when
     * the model is missing, when bizext is empty, or when there are fewer than three parts.
     */
    public static Pair<Long, Long> getBizModelInfo(Long dataModelId) {
        DynamicObject dmModelDyn = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), String.join(",", EpdmDatamodelEnum.bizext.s(), EpdmDatamodelEnum.appid.s())
            , new QFilter(EpdmDatamodelEnum.id.s(), "=", dataModelId).toArray());
        if (dmModelDyn != null) {
            String bizExt = dmModelDyn.getString(EpdmDatamodelEnum.bizext.s());
            if (StringUtils.isNotEmpty(bizExt)) {
                String[] bizExts = bizExt.split(",");
                if (bizExts.length >= 3) {
                    return new Pair<>(IDUtils.toLong(bizExts[0]), IDUtils.toLong(bizExts[2]));
                }
            }
        }
        return null;
    }

    public final static String SHREK_CUBE_TAG = "CUBE";

    /**
     * The tag, dataset number and id are concatenated: number DS01 with id 1001 gives
     * CUBEDS011001. It returns null when IDUtils treats the id as null or when the number is
     * blank.
     */
    public static String getBgmdCubeNumber(String datasetNumber, Long datasetId) {
        if (IDUtils.isNull(datasetId) || StringUtils.isBlank(datasetNumber)) {
            return null;
        }
        return SHREK_CUBE_TAG + datasetNumber + datasetId;
    }

    /**
     * For EMR the cube is the business model's cubenumber, or null without a business model. BGMD
     * composes the name from the business model's own number and id. Any other app, or BGMD with
     * no business model, falls back to the model's number. The 0L default id is never used,
     * because BGMD only composes when bizmodel is non-null.
     */
    public static String getAppCube(String app, DynamicObject model, DynamicObject bizmodel) {
        if (null == model) {
            return null;
        }
        Long bizmodelId = null != bizmodel ? bizmodel.getLong("id") : 0L;
        String bizmodelNumber = null != bizmodel ? bizmodel.getString("number") : null;

        String cube = null;
        if (AppTypeEnum.EMR.getAppNum().equals(app)) {
            cube = null == bizmodel ? null : bizmodel.getString("cubenumber");
        } else {
            cube = null != bizmodel && AppTypeEnum.BGMD.getAppNum().equals(app) ? DataModelHelper.getBgmdCubeNumber(bizmodelNumber, bizmodelId) : model.getString("number");
        }
        return cube;
    }

    /**
     * databaselink must be non-null, because its id is read first to obtain the tenant info for
     * the remote call.
     */
    public static CustomApiResult<Object> getAppCubeByOpenApi(String app, String modelNumber, String bizModelNumber, DynamicObject databaselink) {
        IscTenantInfo tenantInfo = DatabaselinkHelper.getIscTenantInfo(databaselink.getLong("id"));

        Map<String, Object> customMap = new HashMap<>();
        customMap.put(AppCubeExecuteOpenApiService.param_app, app);
        customMap.put(AppCubeExecuteOpenApiService.param_modelNumber, modelNumber);
        customMap.put(AppCubeExecuteOpenApiService.param_bizModelNumber, bizModelNumber);
        OpenApiRequest request = new OpenApiRequest(customMap);
        return new AppCubeExecuteOpenApiService().invokeApi(tenantInfo, request);
    }

    /**
     * Returns null for any app other than EMR or BGMD; the service only queries this entity in
     * those two branches.
     */
    public static String getBizModelEntityId(String app) {
        String entityId = null;
        if (AppTypeEnum.EMR.getAppNum().equals(app)) {
            entityId = "emr_bizmodel";
        } else if (AppTypeEnum.BGMD.getAppNum().equals(app)) {
            entityId = "eb_dataset";
        }
        return entityId;
    }

}
