/*
 * Immutable and serializable; both values are fixed at construction. The message is what RefUtils
 * joins into the error text, and null messages are left out there.
 */
package kd.epm.epbs.business.model.memberref;

import java.io.Serializable;

/**
 * One reference found: the referenced member (or dimension) id and the text naming what refers to it.
 */
public class RefBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long memberId;
    private final String bizMsg;

    public RefBean(Long memberId, String bizMsg) {
        this.memberId = memberId;
        this.bizMsg = bizMsg;
    }

    public Long getMemberId() {
        return memberId;
    }

    public String getBizMsg() {
        return bizMsg;
    }
}
