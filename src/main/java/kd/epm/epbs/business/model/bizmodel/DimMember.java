/*
 * An immutable pair of a dimension and a member, letting callers return both as one value. Nothing
 * here checks that the member belongs to the dimension.
 */
package kd.epm.epbs.business.model.bizmodel;

import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;

/** A member together with its dimension, e.g. the member that makes a cell dynamically calculated. */
public class DimMember {

    private final DimensionBean dimension;
    private final MemberBean member;

    public DimMember(DimensionBean dimension, MemberBean member) {
        this.dimension = dimension;
        this.member = member;
    }

    public DimensionBean getDimension() {
        return dimension;
    }

    public MemberBean getMember() {
        return member;
    }
}
