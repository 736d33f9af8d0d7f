// Stand-in for the planning SDK's plain member range.
package kd.sdk.epm.epbs.f7.member;

import java.io.Serializable;

public class MemberRange implements IMemberRange, Serializable {

    private static final long serialVersionUID = 1L;

    private Long memberId;
    private String memberName;
    private String memberNumber;
    private int type;
    private int scope;

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
