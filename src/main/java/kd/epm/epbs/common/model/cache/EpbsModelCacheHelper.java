package kd.epm.epbs.common.model.cache;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ModelBean;

/**
 * Gives the cache of a model, read from epbs_model and epbs_dimension once per request.
 */
public class EpbsModelCacheHelper {

    public static EpbsModelCache get(Long modelId) {
        return ThreadCache.get("EpbsModelCache_" + modelId, () -> load(modelId));
    }

    private static EpbsModelCache load(Long modelId) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_model", "id,number,shownumber,srcappnum",
                new QFilter("id", "=", modelId).toArray());
        if (row == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("模型不存在：%s", "EpbsModelCacheHelper_1",
                    "epm-epbs-common"), modelId));
        }
        EpbsModelCache cache = new EpbsModelCache(new ModelBean(row.getLong("id"), row.getString("number"),
                row.getString("shownumber"), row.getString("srcappnum")));
        for (DynamicObject dim : QueryServiceHelper.query("epbs_dimension", "id,number",
                new QFilter("model", "=", modelId).toArray())) {
            cache.addDimension(new DimensionBean(dim.getLong("id"), dim.getString("number")));
        }
        return cache;
    }
}
