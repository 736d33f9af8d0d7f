/*
 * Narrows the payload to a collection of `Long` ids. The cast is unchecked, so element types are
 * not verified when read.
 */
package kd.epm.epbs.business.permission.bean;

import java.util.Collection;

/**
 * A permission answer as a collection of ids.
 */
public class PermCollectionResult extends AbstractPermResult {

    private static final long serialVersionUID = 1L;

    public PermCollectionResult(boolean hasAllPerm, Collection<Long> ids) {
        super(hasAllPerm, ids);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<Long> getData() {
        return (Collection<Long>) super.getData();
    }
}
