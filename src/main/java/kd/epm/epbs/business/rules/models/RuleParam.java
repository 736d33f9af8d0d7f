/*
 * A serializable pair of a dimension id and member ids, with both a no-argument constructor plus
 * setters and an all-fields constructor.
 */
package kd.epm.epbs.business.rules.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A rule-run parameter as logged: a dimension id and the ids of its chosen members.
 */
public class RuleParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimId;
    private List<Long> memberIds = new ArrayList<>();

    public RuleParam() {
    }

    public RuleParam(Long dimId, List<Long> memberIds) {
        this.dimId = dimId;
        // Keeps the caller's list as it is, so a null argument replaces the empty default with
        // null.
        this.memberIds = memberIds;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public List<Long> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(List<Long> memberIds) {
        this.memberIds = memberIds;
    }
}
