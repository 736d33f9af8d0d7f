/*
 * Passes the data and the optional all-permission flag to AbstractPermResult and returns its data
 * unchanged.
 */
package kd.epm.epbs.business.permission.bean;

public class PermCustomResult<T> extends AbstractPermResult{



    public PermCustomResult(boolean hasAllPerm, Object data) {
        super(hasAllPerm, data);
    }

    public PermCustomResult(Object data) {
        super(data);
    }

    @Override
    public Object getData() {
        return super.getData();

    }
}
