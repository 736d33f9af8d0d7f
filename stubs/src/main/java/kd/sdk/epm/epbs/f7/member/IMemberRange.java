// Stand-in for the planning SDK's member range that a member picker hands back.
package kd.sdk.epm.epbs.f7.member;

public interface IMemberRange extends ISelectRange {

    void setMemberId(Long memberId);

    String getMemberName();

    void setMemberName(String memberName);

    String getMemberNumber();

    void setMemberNumber(String memberNumber);

    /** 1 a member, 2 a range expression. */
    void setType(int type);

    void setScope(int scope);
}
