/*
 * Stores a fixed all-permission flag and an untyped payload, which subclasses narrow by casting in
 * `getData`. The one-argument constructor builds a limited answer, with `hasAllPerm` false.
 */
package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;

/**
 * A permission answer: whether everything is allowed, and the data that limits it otherwise.
 */
public abstract class AbstractPermResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean hasAllPerm;
    private final Object data;

    protected AbstractPermResult(boolean hasAllPerm, Object data) {
        this.hasAllPerm = hasAllPerm;
        this.data = data;
    }

    protected AbstractPermResult(Object data) {
        this(false, data);
    }

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public Object getData() {
        return data;
    }
}
