package kd.epm.epbs.business.rules.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * Range of members around a member: B its leaf members (itself when it is a leaf), C its
 * children, D its descendants, H its descendants and itself.
 */
public enum MemberRangeEnum {
    B {
        @Override
        public List<MemberBean> memberList(MemberBean member) {
            return member.getAllChildIncludeSelf().stream().filter(MemberBean::isLeaf).collect(Collectors.toList());
        }
    },
    C {
        @Override
        public List<MemberBean> memberList(MemberBean member) {
            return new ArrayList<>(member.getChildren());
        }
    },
    D {
        @Override
        public List<MemberBean> memberList(MemberBean member) {
            return new ArrayList<>(member.getAllChildren());
        }
    },
    H {
        @Override
        public List<MemberBean> memberList(MemberBean member) {
            return new ArrayList<>(member.getAllChildIncludeSelf());
        }
    };

    public abstract List<MemberBean> memberList(MemberBean member);
}
