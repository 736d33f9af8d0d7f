/*
 * Builds a synthetic field with id 0 and the number and name Metric, no dimension type and no
 * views. Its only members come from the business model's metric fields. The members are built once
 * in the constructor and then served from that list for the cached lookup, the uncached lookup and
 * lookup by number.
 */
package kd.epm.epbs.common.model.bean.metric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBizModelDim;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * The dimension an extended multidimensional model's cube gets for its metric fields: one member
 * per metric field, in field order.
 */
public class RelationMetricDim extends BaseBizModelDim {

    private static final long serialVersionUID = 1L;

    /**
     * Used as both the number and the name of this field.
     */
    public static final String NUMBER = "Metric";

    private final List<MemberBean> members = new ArrayList<>();

    public RelationMetricDim(BizModelBean bizModel) {
        super(bizModel);
        this.number = NUMBER;
        this.name = NUMBER;
        // Marks the field as computed when queried, not stored.
        this.storageType = BizModelStorageTypeEnum.DYNAMIC_CALC;
        // Read once, so metric fields added to the business model later are not members until a
        // new instance is built.
        for (IBizModelDim field : bizModel.getMetricFields()) {
            members.add(new RelationMetricMember(field));
        }
    }

    @Override
    public Long getId() {
        // Always 0, because no stored row stands for this field.
        return 0L;
    }

    @Override
    public DimTypeEnum getDimType() {
        return null;
    }

    @Override
    public List<Long> getViewIds() {
        // Empty rather than the dimension's default view, because the members don't come from any
        // view.
        return Collections.emptyList();
    }

    @Override
    public List<MemberBean> getMembers() {
        return members;
    }

    @Override
    public List<MemberBean> getMembersNoCache() {
        // The same list as getMembers, since nothing is read from the store.
        return members;
    }

    @Override
    public MemberBean getMember(String number) {
        // A linear search that returns the first member with a matching number, or null when none
        // matches, including when number is null.
        for (MemberBean member : members) {
            if (member.getNumber().equals(number)) {
                return member;
            }
        }
        return null;
    }
}
