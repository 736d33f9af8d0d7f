// Stand-in for the reporting app's member picker parameter: a field of a business model.
package kd.sdk.epm.emr.model.f7;

import kd.sdk.epm.epbs.f7.member.SdkMemberF7Parameter;

public class EmrSdkMemberF7Parameter extends SdkMemberF7Parameter {

    private static final long serialVersionUID = 1L;

    private Long bizModelId;
    private Long fieldId;

    public EmrSdkMemberF7Parameter() {
        super("emr");
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }
}
