/*
 * Holds one business domain's identity, whether it is a consolidation domain and its map from
 * control dimension to view ids, all fixed when the bean is built.
 */
package kd.epm.epbs.common.model.bean;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A business domain (epbs_businessdomain row): its control dimensions with their views (from
 * epbs_dimmodelref), and whether it is a consolidation domain.
 */
public class BizModelDomainBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    private final boolean consolidation;
    private final Map<Long, List<Long>> dimViewMap;

    public BizModelDomainBean(Long id, String number, String name, boolean consolidation, Map<Long, List<Long>> dimViewMap) {
        super(id, number, name);
        this.consolidation = consolidation;
        this.dimViewMap = dimViewMap;
    }

    public boolean isConsolidation() {
        return consolidation;
    }

    /** Dimension id to view ids, in the domain's dimension order. */
    public Map<Long, List<Long>> getDimViewMap() {
        // Returns a shallow copy that keeps the source map's iteration order, so callers can't add
        // or remove dimensions here, though the view-id lists are still the stored ones; a null
        // map given to the constructor fails here, not at construction.
        return new LinkedHashMap<>(dimViewMap);
    }
}
