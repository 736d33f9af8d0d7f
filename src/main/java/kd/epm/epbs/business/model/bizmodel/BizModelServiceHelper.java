/*
 * Stateless static helpers for business models. Model data comes from the model cache or from the
 * given row, and nothing here writes.
 */
package kd.epm.epbs.business.model.bizmodel;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFactory;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;

/**
 * Business-model statics: the factory of the models a filter matches, the cube number of a new
 * multidimensional model, and whether a model keeps relational rows in a cube.
 */
public class BizModelServiceHelper {

    private BizModelServiceHelper() {
    }

    /**
     * Only constructs the factory; the filter is passed on unchanged.
     */
    public static BizModelFactory createBizModelFactory(long modelId, QFilter qFilter) {
        return new BizModelFactory(modelId, qFilter);
    }

    /** The cube of a new multidimensional model: "c" + its model's id + "_" + its number, lower-cased. */
    public static String getNewBizModelCubeNumber(DynamicObject bizModel) {
        // "model_id" is the id whether the model was set as an object, an id, or by its id field
        long modelId = IDUtils.toLong(bizModel.get("model_id"));
        // For example, model id 123 and number "Sales_01" give "c123_sales_01". Locale.ENGLISH
        // keeps the lower-casing the same under any default locale.
        return ("c" + modelId + "_" + bizModel.getString("number")).toLowerCase(Locale.ENGLISH);
    }

    /** An extended multidimensional model: relational fields whose rows are stored in the cube. */
    public static boolean isRdModelAndStoreByMDD(long modelId, long bizModelId) {
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        // A business model the cache does not know counts as not stored that way.
        return bizModel != null && bizModel.isExtMultiModel();
    }
}
