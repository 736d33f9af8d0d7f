// Stand-in for the planning SDK's member picker service that an app implements.
package kd.sdk.epm.epbs.f7.member;

import java.util.Collection;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;

public interface ISDKF7Service {

    void openSingleF7(IFormView view, SdkMemberF7Parameter paramter, CloseCallBack closeCallBack);

    void openMuiltF7(IFormView view, SdkMemberF7Parameter paramter, CloseCallBack closeCallBack);

    IRangeEnum getRangeEnum(int index);

    Collection<IDimensionBean> getDims(Long modelId);
}
