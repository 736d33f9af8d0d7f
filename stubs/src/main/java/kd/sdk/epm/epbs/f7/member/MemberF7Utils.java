// Stand-in for the planning SDK's picker entry: hands the parameter to the app's ISDKF7Service, found in the
// host's service registry under "<app>.ISDKF7Service" (this module registers its own).
package kd.sdk.epm.epbs.f7.member;

import host.Services;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;

public class MemberF7Utils {

    /** A single or a multi-select picker, as the parameter asks. */
    public static void openF7(IFormView view, SdkMemberF7Parameter param, CloseCallBack closeCallBack) {
        Services.invoke("epbs", "ISDKF7Service", param.isMultiSelect() ? "openMuiltF7" : "openSingleF7",
                new Object[] {view, param, closeCallBack});
    }

    /** The multi-select picker. */
    public static void openF8(IFormView view, SdkMemberF7Parameter param, CloseCallBack closeCallBack) {
        Services.invoke("epbs", "ISDKF7Service", "openMuiltF7", new Object[] {view, param, closeCallBack});
    }
}
