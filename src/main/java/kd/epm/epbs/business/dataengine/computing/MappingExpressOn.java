/*
 * An immutable pair fixed in the constructor. Because the right side is a FuncParam, it can carry
 * a CONST, ROWX or ENV reference.
 */
package kd.epm.epbs.business.dataengine.computing;

import java.io.Serializable;

/**
 * A match condition of a mapping: the cache row's left column equals the right parameter.
 */
public class MappingExpressOn implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String left;
    private final FuncParam right;

    public MappingExpressOn(String left, FuncParam right) {
        this.left = left;
        this.right = right;
    }

    public String getLeft() {
        return left;
    }

    public FuncParam getRight() {
        return right;
    }
}
