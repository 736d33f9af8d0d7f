/*
 * A mutable bean holding a combination model's id and its extension flag. Being Serializable is
 * what lets it be stored as bytes.
 */
package kd.epm.epbs.business.model.bizmodel.combination;

import java.io.Serializable;

/**
 * The combination model a union form edits: its business model id (0 for a new one) and whether it
 * extends its sources with fields of its own. Byte-serialized into the form's custom parameters.
 */
public class UnionModelBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 0 until set; the no-argument constructor leaves it at 0.
     */
    private long bizModelId;
    /** Cleared when, besides the control dimensions, only the measure field is new. */
    private boolean extModel = true;

    /**
     * Both constructors keep extModel true; only setExtModel changes it.
     */
    public UnionModelBean() {
    }

    public UnionModelBean(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public boolean isExtModel() {
        return extModel;
    }

    public void setExtModel(boolean extModel) {
        this.extModel = extModel;
    }
}
