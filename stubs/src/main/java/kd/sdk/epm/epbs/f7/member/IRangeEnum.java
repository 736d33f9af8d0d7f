// Stand-in for the planning SDK's member range kind (scope code) as an app names it.
package kd.sdk.epm.epbs.f7.member;

public interface IRangeEnum {
}
