/*
 * Reads and writes the field-definition rows of one business model and converts between platform
 * DynamicObject rows and FieldManageBean. The real form id comes from the model cache on first use
 * and is reused by every later call on the instance. On save, batchSave loads the existing rows
 * for the beans' ids and fills each new or existing row through formatDynamicByBean, which first
 * lays down the type's default values and then the bean's values; both lists are saved in one
 * callback passed to TXUtils.requiresNew. fromDynamicObject reverses this, parsing the json column
 * for view ids or base data entries. The relation-model queries find other business models that
 * reference a field, and getDisableEditControl uses them to lock editing.
 */
package kd.epm.epbs.business.model.field.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.field.entity.FieldManageBean;
import kd.epm.epbs.common.enums.model.ModelFieldDataTypeEnum;
import kd.epm.epbs.common.model.bean.RelationFieldBaseDatasBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;

public class FieldManageService {

    /**
     * Logical form id; getFormId maps it to the model-specific entity through
     * EpbsModelCacheHelper.
     */
    public static String FORM_ID = "epbs_fieldmanage";
    /**
     * These key constants are the column names shared by the writer (formatDynamicByBean,
     * getDataTypeInitPropValue) and the reader (fromDynamicObject); changing one changes the
     * stored schema.
     */
    public static String IS_DYNAMIC_CALC_KEY = "dynamic_calc";
    public static String IS_METRIC_DYNAMIC_CALC_KEY = "metric_dynamic_calc";
    public static String FIELD_SIZE_KEY = "fieldsize";

    public static String ENUM_KEY = "enum";
    public static String IS_METRIC_KEY = "ismetric";
    public static String IS_MUSTINPUT_KEY = "ismustinput";
    public static String DIM_KEY = "dimension";
    public static String DIM_VIEWS_KEY = "dimviews";
    public static String DATATYPE_KEY = "datatype";

    public static String JSON_KEY = "json";
    public static String BASEDATAS_KEY = "baseDatas";

    public static String REF_ID_KEY = "refid";

    /**
     * getDynamicObjectMap and the two relation queries filter by this id; getBeanById, delete and
     * updateEnable work on ids alone, and getDisableEditControl filters only by the referenced
     * field.
     */
    private Long modelId;
    /**
     * Lazily filled by getFormId and then kept for the life of this service instance.
     */
    private String realFormId;

    public FieldManageService(Long modelId) {
        this.modelId = modelId;
    }

    public String getFormId() {
        if (realFormId == null) {
            realFormId = EpbsModelCacheHelper.get(modelId).getMetaDataEntity(FORM_ID);
        }
        return realFormId;
    }

    /**
     * Beans whose id is set are looked up in one query; a bean found there updates that row, and
     * any other bean gets a fresh row. Because formatDynamicByBean writes generated ids back, the
     * passed beans carry their ids after the call.
     */
    public void batchSave(List<FieldManageBean> epbsFieldManageList) {
        List<DynamicObject> saveDys = new ArrayList<>(epbsFieldManageList.size() + 1);
        List<DynamicObject> updateDys = new ArrayList<>(10);
        List<Long> ids = epbsFieldManageList.stream().filter(e -> IDUtils.isNotNull(e.getId())).map(e -> e.getId()).collect(Collectors.toList());
        // The map is keyed by the row's id; lookups below use the bean's long id.
        Map<Object, DynamicObject> oldMap = getDynamicObjectMapByIds(ids);
        String formid = getFormId();
        for (FieldManageBean epbsFieldManage : epbsFieldManageList) {
            DynamicObject dy = oldMap.get(epbsFieldManage.getId());
            if (dy == null) {
                dy = BusinessDataServiceHelper.newDynamicObject(formid);
                formatDynamicByBean(dy, epbsFieldManage);
                saveDys.add(dy);
            } else {
                formatDynamicByBean(dy, epbsFieldManage);
                updateDys.add(dy);
            }
        }
        // Inserts are saved before updates, both inside the same callback handed to
        // TXUtils.requiresNew.
        TXUtils.requiresNew(tx -> {
            SaveServiceHelper.save(saveDys.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(updateDys.toArray(new DynamicObject[0]));
        });
    }


    /** A size of 0 becomes 100 for BASEDATA, DIMENSION and ENUMTP, 50 for STRING; other types keep 0. */
    public static void applyFieldSizeDefault(FieldManageBean bean) {
        if (bean.getFieldSize() == 0) {
            if (bean.getDataType() == ModelFieldDataTypeEnum.BASEDATA
                    || bean.getDataType() == ModelFieldDataTypeEnum.DIMENSION
                    || bean.getDataType() == ModelFieldDataTypeEnum.ENUMTP) {
                bean.setFieldSize(100);
            } else if (bean.getDataType() == ModelFieldDataTypeEnum.STRING) {
                bean.setFieldSize(50);
            }
        }
    }

    /**
     * Order matters: creation fields for new rows, then the field-size default on the bean, then
     * the type's initial values overwrite every key they contain, then common fields, and last the
     * type-specific branch. So any key a branch doesn't write keeps the type default; e.g. an
     * ENUMTP row ends with dynamic_calc false and fieldsize 200.
     */
    public void formatDynamicByBean(DynamicObject dynamicObject, FieldManageBean bean) {
        // The id is generated here, not by the store, so the bean and the row share it before
        // saving.
        if (IDUtils.isNull(bean.getId())) {
            dynamicObject.set("creator_id", RequestContext.getOrCreate().getCurrUserId());
            dynamicObject.set("createtime", TimeServiceHelper.now());
            bean.setId(GlobalIdUtil.genGlobalLongId());
            dynamicObject.set("id", bean.getId());
            dynamicObject.set("model_id", bean.getModelId());
            dynamicObject.set("model", bean.getModelId());
        }

        // Defaults are written to the bean before the row, so the row gets them too.
        applyFieldSizeDefault(bean);
        //初始化默认值
        Map<String, Object> initValueMap = getDataTypeInitPropValue(bean.getDataType());
        // This also runs on updates, resetting refid, enum and dimension to 0 and dimviews to null
        // unless a later branch writes them again.
        initValueMap.forEach(dynamicObject::set);

        dynamicObject.set("number", bean.getNumber());
        dynamicObject.set("name", bean.getName());
        dynamicObject.set("createtype", bean.getCreateType());
        // The stored data type is the enum's code, which fromDynamicObject turns back with
        // getByCode.
        dynamicObject.set(DATATYPE_KEY, bean.getDataType().getCode());
        dynamicObject.set("enable", bean.isEnable());
        dynamicObject.set("description", bean.getDescription());

        dynamicObject.set(IS_MUSTINPUT_KEY, bean.isMustInput());

        // The view ids go into the json column under dimviews, which fromDynamicObject reads
        // through getJSonValue.
        if (bean.getDataType() == ModelFieldDataTypeEnum.DIMENSION) {
            dynamicObject.set(REF_ID_KEY, bean.getRefId());
            dynamicObject.set(IS_DYNAMIC_CALC_KEY, bean.isDynamicCalc());
            dynamicObject.set(JSON_KEY, JSONObject.toJSONString(Collections.singletonMap(DIM_VIEWS_KEY, bean.getViewIds())));
        } else if (bean.getDataType() == ModelFieldDataTypeEnum.BASEDATA) {
            dynamicObject.set(REF_ID_KEY, bean.getRefId());
            // Entries are written as bdvalue, bdobjectid, bdiscustom, bdenableflag and
            // bdfieldnumber; no id key is written here.
            if (CollectionUtils.isNotEmpty(bean.getBaseDatas())) {
                JSONArray baseDataArray = bean.getBaseDatas().stream().map(e -> {
                    JSONObject baseDataJson = new JSONObject();
                    baseDataJson.put("bdvalue", e.getBdValue());
                    baseDataJson.put("bdobjectid", e.getBdObjectId());
                    baseDataJson.put("bdiscustom", e.getBdIsCustom());
                    baseDataJson.put("bdenableflag", e.getBdEnableFlag());
                    baseDataJson.put("bdfieldnumber", e.getBdFieldNumber());
                    return baseDataJson;
                }).collect(Collectors.toCollection(JSONArray::new));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(BASEDATAS_KEY, baseDataArray);
                dynamicObject.set(JSON_KEY, jsonObject.toJSONString());
            }
        } else if (bean.getDataType() == ModelFieldDataTypeEnum.ENUMTP) {
            dynamicObject.set(REF_ID_KEY, bean.getRefId());
            dynamicObject.set(IS_METRIC_KEY, bean.isMetric());
        } else if (bean.getDataType() == ModelFieldDataTypeEnum.STRING) {
            // The bean's field size is written only in this branch; the other types keep the 200
            // from the initial values map.
            dynamicObject.set(FIELD_SIZE_KEY, bean.getFieldSize());
            // Both dynamic columns take isMetricDynamicCalc, which matches fromDynamicObject
            // reading dynamic_calc into metricDynamicCalc for every type other than DIMENSION.
            dynamicObject.set(IS_DYNAMIC_CALC_KEY, bean.isMetricDynamicCalc());
            dynamicObject.set(IS_METRIC_DYNAMIC_CALC_KEY, bean.isMetricDynamicCalc());
            dynamicObject.set(IS_METRIC_KEY, bean.isMetric());
        } else if (bean.getDataType().isSupportMetricDynamicCalc()) {
            dynamicObject.set(IS_DYNAMIC_CALC_KEY, bean.isMetricDynamicCalc());
            dynamicObject.set(IS_METRIC_DYNAMIC_CALC_KEY, bean.isMetricDynamicCalc());
            dynamicObject.set(IS_METRIC_KEY, bean.isMetric());
        } else {
            dynamicObject.set(IS_METRIC_KEY, bean.isMetric());
        }

        // Modifier and modify time are set on every call, for new and existing rows alike.
        dynamicObject.set("modifier_id", RequestContext.getOrCreate().getCurrUserId());
        dynamicObject.set("modifytime", TimeServiceHelper.now());
    }

    /**
     * Returns every field of this model, in the order of the loaded map's values.
     */
    public List<FieldManageBean> getBeanByModelId() {
        return getDynamicObjectMapByModelId().values().stream().map(FieldManageService::fromDynamicObject).collect(Collectors.toList());
    }

    public List<FieldManageBean> getBeans(QFilter qf) {
        return getDynamicObjectMap(qf).values().stream().map(FieldManageService::fromDynamicObject).collect(Collectors.toList());
    }

    public Map<Object, DynamicObject> getDynamicObjectMapByModelId() {
        return getDynamicObjectMap(null);
    }

    /**
     * An empty or null id collection returns an empty map without querying.
     */
    public Map<Object, DynamicObject> getDynamicObjectMapByIds(Collection<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyMap();
        }
        return getDynamicObjectMap(new QFilter("id", "in", ids));
    }

    /**
     * The model_id filter is always applied; qf, when given, narrows it further.
     */
    public Map<Object, DynamicObject> getDynamicObjectMap(QFilter qf) {
        QFilter qFilter = new QFilter("model_id", "=", modelId);
        qFilter.and(qf);
        return BusinessDataServiceHelper.loadFromCache(getFormId(), qFilter.toArray());
    }

    /**
     * If two rows share a number, the one visited later replaces the earlier one in the map.
     */
    public Map<String, FieldManageBean> getNumber2BeanMapByModelId() {
        Map<String, FieldManageBean> map = new HashMap<>();
        getDynamicObjectMapByModelId().forEach((id, dy) -> {
            FieldManageBean bean = fromDynamicObject(dy);
            map.put(bean.getNumber(), bean);
        });
        return map;
    }

    /**
     * fromDynamicObject turns a null row into a null bean.
     */
    public FieldManageBean getBeanById(Long id) {
        return fromDynamicObject(BusinessDataServiceHelper.loadSingle(id, getFormId()));
    }

    /**
     * Deletes through the form's entity type, by id only.
     */
    public void delete(Collection<Long> ids) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(getFormId());
        DeleteServiceHelper.delete(dataEntityType, ids.toArray());
    }

    /**
     * Only the enable column changes; modifier and modify time stay as stored. Ids that don't load
     * are skipped, and this save is not wrapped in TXUtils.
     */
    public void updateEnable(List<Long> ids, boolean enable) {
        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache(ids.toArray(new Object[0]), getFormId()).values();
        values.forEach(e -> e.set("enable", enable));
        SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
    }

    /**
     * Form holding the links from other business models to a field, resolved through the same
     * model cache.
     */
    protected String getRefFormId() {
        return EpbsModelCacheHelper.get(modelId).getMetaDataEntity("epbs_relationmodelentity");
    }

    /**
     * Groups the referencing rows by reffield_id and joins the model names with ";". Example:
     * field 7 referenced by models A and B gives {7: "A;B"}; fields with no reference are absent
     * from the map.
     */
    public Map<Long, String> queryRefDataModelName(Collection<Long> fieldIds) {
        QFilter qFilter = new QFilter("model_id", "in", modelId);
        qFilter.and("reffield_id", "in", fieldIds);
        return QueryServiceHelper.query(getRefFormId(), "bizmodel.name,bizmodel.number,reffield_id", qFilter.toArray())
                .stream()
                .collect(Collectors.groupingBy(e -> e.getLong("reffield_id"), Collectors.mapping(e -> e.getString("bizmodel.name"), Collectors.joining(";"))));
    }

    public Map<Object, DynamicObject> queryDataModelRefField(Long fieldId) {
        QFilter qFilter = new QFilter("model_id", "in", modelId);
        qFilter.and("reffield", "=", fieldId);
        return BusinessDataServiceHelper.loadFromCache(getRefFormId(), qFilter.toArray());
    }

    /**
     * Any referencing row locks number and datatype; DIMENSION and BASEDATA fields also lock
     * dimension and databaseid. With no reference the list is empty and nothing is locked.
     */
    public List<String> getDisableEditControl(Long id, ModelFieldDataTypeEnum dataType) {
        QFilter qFilter = new QFilter("reffield_id", "=", id);
        DynamicObjectCollection dys = QueryServiceHelper.query(getRefFormId(), "bizmodel_id,reffield_id,bizmodel.enable", qFilter.toArray());
        List<String> list = new ArrayList<>(10);
        if (CollectionUtils.isNotEmpty(dys)) {
            list.add("number");
            list.add("datatype");
            if (dataType == ModelFieldDataTypeEnum.DIMENSION ||
                    dataType == ModelFieldDataTypeEnum.BASEDATA) {
                list.add("dimension");
                list.add("databaseid");
            }
        }
        return list;
    }

    /**
     * The metric key needs an exact match, but the others pass when the key is contained in the
     * constant, and checks run in order. Example: "dynamic_calc" hits the first check and returns
     * isDynamicCalc; "metric_dynamic_calc" fails the first three and returns isMetricDynamicCalc.
     */
    public static boolean getPropBoolean(String key, FieldManageBean bean) {
        if (IS_DYNAMIC_CALC_KEY.contains(key)) {
            return bean.isDynamicCalc();
        }
        if (IS_METRIC_KEY.equals(key)) {
            return bean.isMetric();
        }
        if (IS_MUSTINPUT_KEY.contains(key)) {
            return bean.isMustInput();
        }
        if (IS_METRIC_DYNAMIC_CALC_KEY.contains(key)) {
            return bean.isMetricDynamicCalc();
        }
        return false;
    }

    /**
     * Every type gets refid 0, ismustinput true, fieldsize 200, enum and dimension 0 and dimviews
     * null. The three flags are added only for the listed types; NUMBER and CURRENCY default
     * metric_dynamic_calc to true, RATIO to false. Other types get no flag entries, so their
     * stored flags stay as they were.
     */
    public static Map<String, Object> getDataTypeInitPropValue(ModelFieldDataTypeEnum datatype) {
        Map<String, Object> map = new HashMap<>(16);
        map.put(REF_ID_KEY, 0L);
        map.put(IS_MUSTINPUT_KEY, true);
        map.put(FIELD_SIZE_KEY, 200);
        map.put(ENUM_KEY, 0L);
        map.put(DIM_KEY, 0L);
        map.put(DIM_VIEWS_KEY, null);
        if (ModelFieldDataTypeEnum.DIMENSION == datatype) {
            map.put(IS_DYNAMIC_CALC_KEY, true);
            map.put(IS_METRIC_KEY, false);
            map.put(IS_METRIC_DYNAMIC_CALC_KEY, false);
        } else if (ModelFieldDataTypeEnum.BASEDATA == datatype) {
            map.put(IS_DYNAMIC_CALC_KEY, false);
            map.put(IS_METRIC_KEY, false);
            map.put(IS_METRIC_DYNAMIC_CALC_KEY, false);
        } else if (ModelFieldDataTypeEnum.NUMBER == datatype || ModelFieldDataTypeEnum.CURRENCY == datatype || ModelFieldDataTypeEnum.RATIO == datatype) {
            map.put(IS_DYNAMIC_CALC_KEY, false);
            map.put(IS_METRIC_KEY, true);
            map.put(IS_METRIC_DYNAMIC_CALC_KEY, ModelFieldDataTypeEnum.RATIO == datatype ? false : true);
        } else if (ModelFieldDataTypeEnum.STRING == datatype || ModelFieldDataTypeEnum.DATETIME == datatype || ModelFieldDataTypeEnum.ENUMTP == datatype) {
            map.put(IS_DYNAMIC_CALC_KEY, false);
            map.put(IS_METRIC_KEY, false);
            map.put(IS_METRIC_DYNAMIC_CALC_KEY, false);
        }
        return map;
    }

    /**
     * Returns null for a null row. The field size is read as stored, so a non-STRING row gives the
     * 200 written from the initial values.
     */
    public static FieldManageBean fromDynamicObject(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return null;
        }
        FieldManageBean entity = new FieldManageBean();
        entity.setId(dynamicObject.getLong("id"));
        entity.setNumber(dynamicObject.getString("number"));
        entity.setName(dynamicObject.getLocaleString("name"));
        entity.setDescription(dynamicObject.getLocaleString("description"));
        entity.setModelId(dynamicObject.getLong("model_id"));

        entity.setFieldSize(dynamicObject.getInt(FIELD_SIZE_KEY));
        entity.setDataType(ModelFieldDataTypeEnum.getByCode(dynamicObject.getString(DATATYPE_KEY)));
        entity.setEnable(dynamicObject.getBoolean("enable"));
        entity.setRefId(dynamicObject.getLong(REF_ID_KEY));
        // The single dynamic_calc column feeds dynamicCalc for DIMENSION and metricDynamicCalc for
        // every other type.
        if (entity.getDataType() == ModelFieldDataTypeEnum.DIMENSION) {
            entity.setDynamicCalc(dynamicObject.getBoolean(IS_DYNAMIC_CALC_KEY));
        } else {
            entity.setMetricDynamicCalc(dynamicObject.getBoolean(IS_DYNAMIC_CALC_KEY));
        }
        entity.setMustInput(dynamicObject.getBoolean(IS_MUSTINPUT_KEY));
        entity.setMetric(dynamicObject.getBoolean(IS_METRIC_KEY));
        entity.setCreateType(dynamicObject.getString("createtype"));
        if (entity.getDataType() == ModelFieldDataTypeEnum.DIMENSION) {
            // A missing json column or key yields an empty list.
            entity.setViewIds(getJSonValue(dynamicObject, DIM_VIEWS_KEY).toJavaList(Long.class));
        } else if (entity.getDataType() == ModelFieldDataTypeEnum.BASEDATA) {
            // Each array element is cast to JSONObject, so the array must hold objects, as
            // formatDynamicByBean and genJsonStrFromPanel write it.
            List<RelationFieldBaseDatasBean> baseDatas = getJSonValue(dynamicObject, BASEDATAS_KEY).stream().map(e -> {
                JSONObject baseDataJson = (JSONObject) e;
                RelationFieldBaseDatasBean relationFieldBaseDatasBean = new RelationFieldBaseDatasBean();
                relationFieldBaseDatasBean.setId(baseDataJson.getLong("id"));
                relationFieldBaseDatasBean.setBdObjectId(baseDataJson.getLong("bdobjectid"));
                relationFieldBaseDatasBean.setBdFieldNumber(baseDataJson.getString("bdfieldnumber"));
                relationFieldBaseDatasBean.setBdValue(baseDataJson.getString("bdvalue"));
                relationFieldBaseDatasBean.setBdIsCustom(baseDataJson.getBoolean("bdiscustom"));
                relationFieldBaseDatasBean.setBdEnableFlag(baseDataJson.getBoolean("bdenableflag"));
                return relationFieldBaseDatasBean;
            }).collect(Collectors.toList());
            entity.setBaseDatas(baseDatas);
        }
        return entity;
    }

    /**
     * Parses the whole json column on each call; an empty column gives a new empty array.
     */
    public static JSONArray getJSonValue(DynamicObject dynamicObject, String key) {
        String jsonStr = dynamicObject.getString(JSON_KEY);
        if (StringUtils.isNotEmpty(jsonStr)) {
            JSONObject json = JSONObject.parseObject(jsonStr);
            JSONArray array = json.getJSONArray(key);
            // 键不存在时按空数组处理
            return array == null ? new JSONArray() : array;
        }
        return new JSONArray();
    }

    /**
     * 根据字段类型和面板数数据生成jsonStr
     */
    public static String genJsonStrFromPanel(DynamicObject dy) {
        if (ModelFieldDataTypeEnum.DIMENSION.getCode().equals(dy.getString(DATATYPE_KEY))) {
            MulBasedataDynamicObjectCollection dimViews = (MulBasedataDynamicObjectCollection) dy.get(DIM_VIEWS_KEY);
            JSONObject jsonObject = new JSONObject();
            // Each view id is read from the entry's fbasedataid_id value.
            jsonObject.put(DIM_VIEWS_KEY, dimViews.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList()));
            return jsonObject.toJSONString();
        } else if (ModelFieldDataTypeEnum.BASEDATA.getCode().equals(dy.getString(DATATYPE_KEY))) {
            JSONObject jsonObject = new JSONObject();
            DynamicObjectCollection dys = dy.getDynamicObjectCollection(BASEDATAS_KEY);
            JSONArray objects = new JSONArray();
            for (DynamicObject dynamicObject : dys) {
                JSONObject map = new JSONObject();
                map.put("bdvalue", dynamicObject.getString("bdvalue"));
                map.put("bdobjectid", dynamicObject.getLong("bdobjectid"));
                map.put("bdfieldnumber", dynamicObject.getString("bdfieldnumber"));
                map.put("bdiscustom", dynamicObject.getBoolean("bdiscustom"));
                map.put("bdenableflag", dynamicObject.getBoolean("bdenableflag"));
                objects.add(map);
            }
            jsonObject.put(BASEDATAS_KEY, objects);
            dy.set(JSON_KEY, jsonObject.toJSONString());
            return jsonObject.toJSONString();
        }
        return "";
    }

}
