// Stand-in for the planning SDK's dimension as the member picker service hands it out.
package kd.sdk.epm.epbs.f7.member;

public interface IDimensionBean {
}
