/*
 * Maps a range code to the members it selects from a member's subtree; the constant names match
 * the range strings kept in RuleScopeDim.ScopeMember. Every method returns a new ArrayList, so
 * callers may change the result without touching the member's own collections.
 */
package kd.epm.epbs.business.rules.enums;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * 成员范围: which members of a member's subtree a range names.
 */
public enum MemberRangeEnum {
    /** 明细: the leaf members under it. */
    B {
        @Override
        public List<MemberBean> memberList(MemberBean member) {
            return new ArrayList<>(member.getAllChildrenOnlyLeaf());
        }
    },
    /** 直接下级: its children. */
    C {
        @Override
        public List<MemberBean> memberList(MemberBean member) {
            return new ArrayList<>(member.getChildren());
        }
    },
    /** 下级: all its descendants. */
    D {
        @Override
        public List<MemberBean> memberList(MemberBean member) {
            return new ArrayList<>(member.getAllChildren());
        }
    },
    /** 下级含自己: the member and all its descendants. */
    H {
        @Override
        public List<MemberBean> memberList(MemberBean member) {
            List<MemberBean> list = new ArrayList<>();
            // The member itself comes first, followed by its descendants in getAllChildren order.
            list.add(member);
            list.addAll(member.getAllChildren());
            return list;
        }
    };

    public abstract List<MemberBean> memberList(MemberBean member);
}
