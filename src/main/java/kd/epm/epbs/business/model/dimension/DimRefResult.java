/*
 * Carries the answer of one delete-reference check on a dimension. Callers build it through the
 * three factories and may add the message later, since only that field can change.
 */
package kd.epm.epbs.business.model.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.model.memberref.RefBean;

/**
 * The outcome of a dimension delete-reference check: whether the dimension is referenced, by what, and the message.
 */
public class DimRefResult {

    private final boolean hasRef;
    private final List<RefBean> hasRefList;
    private String msg;

    public DimRefResult(boolean hasRef, List<RefBean> hasRefList, String msg) {
        this.hasRef = hasRef;
        // A null list becomes an empty one, so getHasRefList never returns null, even after
        // success() or failMsg().
        this.hasRefList = hasRefList == null ? new ArrayList<>() : hasRefList;
        this.msg = msg;
    }

    public static DimRefResult success() {
        return new DimRefResult(false, null, null);
    }

    public static DimRefResult failMsg(String msg) {
        return new DimRefResult(true, null, msg);
    }

    /** Referenced by these; the message is built by the caller. */
    public static DimRefResult fail(List<RefBean> hasRefList) {
        return new DimRefResult(true, hasRefList, null);
    }

    public boolean isHasRef() {
        return hasRef;
    }

    public List<RefBean> getHasRefList() {
        return hasRefList;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Lets the caller of fail(...) add the text once it has built it from the returned references.
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }
}
