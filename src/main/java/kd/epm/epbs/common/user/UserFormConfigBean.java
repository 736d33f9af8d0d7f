package kd.epm.epbs.common.user;

import java.io.Serializable;

/**
 * Names one form configuration of a user: the record it belongs to, the form, and the isolation
 * sign a new configuration row is stored with.
 */
public class UserFormConfigBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long recordId;
    private final String formId;
    private final String isolatesign;

    public UserFormConfigBean(Long recordId, String formId, String isolatesign) {
        this.recordId = recordId;
        this.formId = formId;
        this.isolatesign = isolatesign;
    }

    public Long getRecordId() {
        return recordId;
    }

    public String getFormId() {
        return formId;
    }

    public String getIsolatesign() {
        return isolatesign;
    }
}
