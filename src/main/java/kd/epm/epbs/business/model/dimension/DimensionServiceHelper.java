/*
 * Prepares and stores dimensions of a model. buildDimension fills a new record from a
 * default-dimension enum and the model cache. saveData writes the record, giving an unsequenced
 * one the next sequence number, and then invalidates the model cache so the next read sees the
 * dimension. Build before saving; saveData looks the cache up itself.
 */
package kd.epm.epbs.business.model.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.DefaultDimensionEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;

/**
 * Builds and saves the dimensions the platform creates itself in a model.
 */
public class DimensionServiceHelper {

    private DimensionServiceHelper() {
    }

    /** A new, unsaved system dimension of the model: number, name and type from the enum, short number from the type. */
    public static DynamicObject buildDimension(EpbsModelCache modelCache, DefaultDimensionEnum defaultDimension) {
        DynamicObject dimension = DynamicObjectUtils.newDynamicObject(modelCache.getMetaDataEntity("epbs_dimension"));
        dimension.set("number", defaultDimension.getNumber());
        dimension.set("name", new LocaleString(defaultDimension.getNumber()));
        dimension.set("shortnumber", defaultDimension.getDimType().getShortNumber());
        dimension.set("type", "3");
        dimension.set("issysdimension", "1");
        dimension.set("model", modelCache.getModel().getId());
        // The type id is looked up by the model's source app; when the cache has no such type,
        // dtypeid stays unset.
        DimTypeBean dimType = DimTypeCacheHelper.get().getDimType(modelCache.getModel().getSrcAppNum(), defaultDimension.getDimType());
        if (dimType != null) {
            dimension.set("dtypeid", dimType.getId());
        }
        return dimension;
    }

    /** Saves a dimension (a new one gets its id and the next sequence of the model), then drops the model's cache. */
    public static void saveData(DynamicObject dimension) {
        // The model id is read from model_id and, when that is 0, from model, which is the field
        // buildDimension fills.
        long modelId = dimension.getLong("model_id") != 0 ? dimension.getLong("model_id") : dimension.getLong("model");
        // Only an unset sequence (0) is filled: with 4 dimensions cached for the model, the new
        // one gets dseq 5. A nonzero dseq is kept.
        if (dimension.getInt("dseq") == 0) {
            dimension.set("dseq", EpbsModelCacheHelper.get(modelId).getDimensions().size() + 1);
        }
        SaveServiceHelper.save(new DynamicObject[] {dimension});
        // Dropped after the save so that the cached dimension list, and so the next sequence
        // count, include this dimension.
        EpbsModelCacheHelper.invalidateModelKeyById(modelId);
    }
}
