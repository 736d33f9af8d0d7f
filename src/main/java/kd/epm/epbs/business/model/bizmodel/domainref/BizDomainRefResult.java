/*
 * The immutable outcome of one delete-reference check, built through three factories. success has
 * no reference, failMsg carries only a message, and fail carries only the referencing items. Only
 * msg can change after construction.
 */
package kd.epm.epbs.business.model.bizmodel.domainref;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.model.memberref.RefBean;

/**
 * The outcome of a business-domain dimension delete-reference check: whether the dimension is referenced, by what, and the message.
 */
public class BizDomainRefResult {

    private final boolean hasRef;
    private final List<RefBean> hasRefList;
    private String msg;

    public BizDomainRefResult(boolean hasRef, List<RefBean> hasRefList, String msg) {
        this.hasRef = hasRef;
        // A null list becomes an empty one, so getHasRefList never returns null and callers can
        // iterate it directly.
        this.hasRefList = hasRefList == null ? new ArrayList<>() : hasRefList;
        this.msg = msg;
    }

    public static BizDomainRefResult success() {
        return new BizDomainRefResult(false, null, null);
    }

    public static BizDomainRefResult failMsg(String msg) {
        // Referenced, but with an empty reference list; the message alone explains it.
        return new BizDomainRefResult(true, null, msg);
    }

    /** Referenced by these; the message is built by the caller. */
    public static BizDomainRefResult fail(List<RefBean> hasRefList) {
        return new BizDomainRefResult(true, hasRefList, null);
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

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
