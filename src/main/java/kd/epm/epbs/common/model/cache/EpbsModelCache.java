package kd.epm.epbs.common.model.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ModelBean;

/**
 * One model read once: the model and its dimensions by id.
 */
public class EpbsModelCache {

    private final ModelBean model;
    private final Map<Long, DimensionBean> dimensions = new LinkedHashMap<>();

    EpbsModelCache(ModelBean model) {
        this.model = model;
    }

    void addDimension(DimensionBean dimension) {
        dimensions.put(dimension.getId(), dimension);
    }

    public ModelBean getModel() {
        return model;
    }

    /** The model's dimension of that id, or null when the model has none. */
    public DimensionBean getDimensionById(Long id) {
        return dimensions.get(id);
    }
}
