/*
 * Abstract read view of one model's cached metadata; subclasses decide how lookups are served.
 * Lookups handle a miss differently: getBizModelById and getDimension return null, while
 * getDimensionById throws. Callers of the first two must check for null.
 */
package kd.epm.epbs.common.cache.model;

import java.util.Collection;

import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.sdk.epm.epbs.f7.member.IDimensionBean;

/** What other modules read of a model: the model, its business models and its dimensions. */
public abstract class ModelCache {

    public abstract ModelBean getModel();

    /** The business model with this id, or null. */
    public abstract BizModelBean getBizModelById(long bizModelId);

    /** The dimension with this number, or null. */
    public abstract DimensionBean getDimension(String number);

    /** The dimension with this id; throws when the model has none. */
    public abstract DimensionBean getDimensionById(long dimensionId);

    /** The model's dimensions, in dimension order. */
    public abstract Collection<IDimensionBean> getDimensionCollection();
}
