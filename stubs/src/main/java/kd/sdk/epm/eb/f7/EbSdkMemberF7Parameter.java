// Stand-in for the budgeting app's member picker parameter.
package kd.sdk.epm.eb.f7;

import kd.sdk.epm.epbs.f7.member.SdkMemberF7Parameter;

public class EbSdkMemberF7Parameter extends SdkMemberF7Parameter {

    private static final long serialVersionUID = 1L;

    public EbSdkMemberF7Parameter() {
        super("eb");
    }
}
