// Stand-in for the planning SDK's selected member range: a member and the scope taken from it.
package kd.sdk.epm.epbs.f7.member;

public interface ISelectRange {

    Long getMemberId();

    int getScope();
}
