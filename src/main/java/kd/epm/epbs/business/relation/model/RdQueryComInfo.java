/*
 * Describes a read of a relational business model, as RdServiceFactory.scopeRows builds it. The
 * model and business model ids are fixed at construction, while the selects and filter start null
 * until they are set before the read.
 */
package kd.epm.epbs.business.relation.model;

import java.io.Serializable;
import java.util.List;

import kd.epm.epbs.business.mservice.EPDMFilter;

/**
 * A read of a relational business model: the model and business model, the fields to select and the filter.
 */
public class RdQueryComInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long bizModelId;
    /**
     * The list is kept as given, not copied.
     */
    private List<String> selects;
    private EPDMFilter customFilter;

    public RdQueryComInfo(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public List<String> getSelects() {
        return selects;
    }

    public void setSelects(List<String> selects) {
        this.selects = selects;
    }

    public EPDMFilter getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(EPDMFilter customFilter) {
        this.customFilter = customFilter;
    }
}
