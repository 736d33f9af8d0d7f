/*
 * Base context holding a model id. getModelCache asks the helper on each call, so it returns the
 * helper's current cache rather than a copy held here.
 */
package kd.epm.epbs.business.model.transfer.context;

import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * The model an export reads or an import writes.
 */
public abstract class ModelContext {

    private final long modelId;

    public ModelContext(long modelId) {
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }

    public EpbsModelCache getModelCache() {
        return EpbsModelCacheHelper.get(modelId);
    }
}
