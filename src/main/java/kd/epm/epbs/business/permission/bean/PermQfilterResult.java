/*
 * Narrows the payload to a `QFilter`; the constructor's parameter type makes the cast in `getData`
 * hold.
 */
package kd.epm.epbs.business.permission.bean;

import kd.bos.orm.query.QFilter;

/**
 * A permission answer as a filter on the rows the user may see.
 */
public class PermQfilterResult extends AbstractPermResult {

    private static final long serialVersionUID = 1L;

    public PermQfilterResult(boolean hasAllPerm, QFilter filter) {
        super(hasAllPerm, filter);
    }

    @Override
    public QFilter getData() {
        return (QFilter) super.getData();
    }
}
