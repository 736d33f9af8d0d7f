/*
 * Holds one business model bean, loads its data object lazily, and reads and writes the JSON text
 * kept in that object's config field. getJsonConfig parses that text afresh on each call, so
 * getHistoryEnableFieldMap and getEdahConfig work on parsed copies, while setEnableConfig writes
 * back a whole new string. Entity names come from the model cache looked up by modelId, whereas
 * the record itself is loaded by the bean's id.
 */
package kd.epm.epbs.business.model.bizmodel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;

public class BizModelContext {
    private static Log log = LogFactory.getLog(BizModelContext.class);
    /**
     * Selects the model cache used to resolve entity names; this is not the bean's own id, which
     * getBizModelId returns.
     */
    private final long modelId;
    private final BizModelBean bizModelBean;
    /**
     * Not final: stays null until the first getBizModelDy call or until setBizModelDy replaces it.
     */
    private DynamicObject bizModelDy;
	

    public BizModelContext(long modelId, BizModelBean bizModelBean, DynamicObject bizModelDy) {
        this.modelId = modelId;
        this.bizModelBean = bizModelBean;
        this.bizModelDy = bizModelDy;
    }

    public long getModelId() {
        return modelId;
    }

    public BizModelBean getBizModelBean() {
        return bizModelBean;
    }

    public long getBizModelId() {
        return bizModelBean.getId();
    }

    public DynamicObject getBizModelDy() {
        // Loads the object only on first access and returns the same object after that, so changes
        // made by setEnableConfig stay on it; if the load returns null, the next call tries again.
        if (this.bizModelDy == null) {
            this.bizModelDy =
                    BusinessDataServiceHelper.loadSingle(this.bizModelBean.getId(),
                            EpbsModelCacheHelper.get(getModelId()).getMetaDataEntity("epbs_bizmodel"));
        }
        return bizModelDy;
    }

    public BizModelContext setBizModelDy(DynamicObject bizModelDy) {
        this.bizModelDy = bizModelDy;
        return this;
    }

    /**
     * Returns the field set saved by setEnableConfig, keyed by number, and keeps the first bean
     * when two share a number. A missing or empty lastEnableFields, or any failure while parsing
     * or deserializing, gives an immutable empty map.
     */
    public Map<String, BizModelFieldBean> getHistoryEnableFieldMap() {
        try {
            JSONObject jsonConfig = getJsonConfig();
            String lastEnableFields = jsonConfig.getString("lastEnableFields");
            if (StringUtils.isNotEmpty(lastEnableFields)) {
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
                // Uses the same entity type that setEnableConfig serializes with, so the stored
                // text can be read back.
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(modelCache.getMetaDataEntity("epbs_relationmodelentity"));
                Object[] dys = DynamicObjectSerializeUtil.deserialize(lastEnableFields, dataEntityType);
                return Arrays.stream(dys).map(e -> new BizModelFieldBean(bizModelBean).initRelationBean((DynamicObject) e)).collect(Collectors.toMap(BaseBean::getNumber, e -> e, (v1, v2) -> v1));
            }
        } catch (Exception e) {
           log.error("获取业务模型字段配置失败", e);
        }
        return Collections.emptyMap();
    }

    private JSONObject getJsonConfig() {
        if (getBizModelDy() != null) {
            String config = getBizModelDy().getString("config");
            // A null or empty config gives a new empty object instead of null, so callers can read
            // keys without null checks.
            if(StringUtils.isNotEmpty(config)){
                return JSONObject.parseObject(config);
            }
        }
        return new JSONObject();
    }

    public JSONArray getEdahConfig() {
        // Reads from a freshly parsed copy, so edits to the returned array are never written back
        // to config.
        JSONArray jsonConfig = getJsonConfig().getJSONArray("edahFieldConfig");
        if (jsonConfig == null){
            return new JSONArray();
        }
        return jsonConfig;
    }

    public void setEnableConfig(Collection<BizModelFieldBean> fieldBeans) {
        JSONObject jsonConfig = getJsonConfig();
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
        // Each bean is converted to a dynamic object through the same model cache that supplies
        // the serialization entity type.
        Object[] array = fieldBeans.stream().map(e -> e.beanToDynamicObject(modelCache)).collect(Collectors.toList()).toArray();
        jsonConfig.put("lastEnableFields", DynamicObjectSerializeUtil.serialize(array, EntityMetadataCache.getDataEntityType(modelCache.getMetaDataEntity("epbs_relationmodelentity"))));
        // Replaces the whole config string but keeps the other keys already parsed, such as
        // edahFieldConfig; this only changes the in-memory object and does not save it.
        getBizModelDy().set("config", jsonConfig.toJSONString());
    }
}
