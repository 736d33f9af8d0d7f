/*
 * Immutable record of one logged change. The view number, member number and operation text are
 * fixed at construction and only read back through the getters.
 */
package kd.epm.epbs.business.model.member.memberlog.bean;

/**
 * One member of a member log: the view and member it concerns and a description of what happened.
 */
public class MemberLogBean {

    private final String viewNumber;
    private final String memberNumber;
    private final String opDesc;

    public MemberLogBean(String viewNumber, String memberNumber, String opDesc) {
        this.viewNumber = viewNumber;
        this.memberNumber = memberNumber;
        this.opDesc = opDesc;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public String getOpDesc() {
        return opDesc;
    }
}
