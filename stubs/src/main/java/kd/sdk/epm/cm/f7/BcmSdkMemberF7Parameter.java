// Stand-in for the consolidation app's member picker parameter.
package kd.sdk.epm.cm.f7;

import kd.sdk.epm.epbs.f7.member.SdkMemberF7Parameter;

public class BcmSdkMemberF7Parameter extends SdkMemberF7Parameter {

    private static final long serialVersionUID = 1L;

    public BcmSdkMemberF7Parameter() {
        super("bcm");
    }
}
