/*
 * Loads a model's epbs_bizmodel rows through the model cache and turns each one into a
 * BizModelBean keyed by id. The model id and the optional extra filter are fixed at construction.
 * loadAndInit calls queryBizModelDys, so both methods always see the same row set.
 */
package kd.epm.epbs.common.model.bean;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/** Loads the business models of a model that pass a filter (null: all of them). */
public class BizModelFactory {

    private final long modelId;
    private final QFilter filter;

    public BizModelFactory(long modelId, QFilter filter) {
        this.modelId = modelId;
        this.filter = filter;
    }

    /** The stored epbs_bizmodel rows, in number order. */
    public DynamicObject[] queryBizModelDys(EpbsModelCache modelCache) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        // A null filter leaves only the model condition; otherwise both conditions apply together.
        QFilter[] filters = filter == null ? new QFilter[]{modelFilter} : new QFilter[]{modelFilter, filter};
        // Only the id property is selected for the load, and the rows come back sorted by number.
        return BusinessDataServiceHelper.load(modelCache.getMetaDataEntity("epbs_bizmodel"), "id", filters, "number");
    }

    /** The beans of those rows by id. */
    public Map<Long, BizModelBean> loadAndInit(EpbsModelCache modelCache) {
        Map<Long, BizModelBean> map = new LinkedHashMap<>();
        for (DynamicObject row : queryBizModelDys(modelCache)) {
            BizModelBean bean = BizModelBean.create(modelCache, row);
            // The map keeps row order, so the beans stay sorted by number; a repeated id replaces
            // the earlier bean but keeps its first position.
            map.put(bean.getId(), bean);
        }
        return map;
    }
}
