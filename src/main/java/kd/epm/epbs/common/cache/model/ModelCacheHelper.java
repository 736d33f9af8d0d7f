/*
 * Thin delegate to EpbsModelCacheHelper. get passes on whatever that returns for an unknown id.
 * getModel checks exists first, so a known model is looked up twice.
 */
package kd.epm.epbs.common.cache.model;

import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/** The model cache as other modules reach it (the same caches as {@link EpbsModelCacheHelper}). */
public class ModelCacheHelper {

    public static ModelCache get(long modelId) {
        return EpbsModelCacheHelper.get(modelId);
    }

    /** The model, or null when no model has this id. */
    public static BaseModelBean getModel(long modelId) {
        return EpbsModelCacheHelper.exists(modelId) ? EpbsModelCacheHelper.get(modelId).getModel() : null;
    }
}
