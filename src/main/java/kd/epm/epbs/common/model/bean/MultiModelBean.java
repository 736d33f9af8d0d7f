/*
 * Creates a business model on a model cache with a type given by the caller, with no row supplying
 * it.
 */
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/** A business model whose type is given rather than read from its row. */
public class MultiModelBean extends BizModelBean {

    private static final long serialVersionUID = 1L;

    public MultiModelBean(EpbsModelCache modelCache, BizModelTypeEnum type) {
        super(modelCache);
        // Sets the inherited type field after the superclass constructor has run, so this value
        // wins over any the superclass sets there.
        this.type = type;
    }
}
