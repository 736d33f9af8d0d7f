/*
 * Immutable: the model id, dimension id, operation type and IP are set once at construction and
 * only read afterwards. The ids are boxed Long values that the constructor takes as given.
 */
package kd.epm.epbs.business.model.member.memberlog.bean;

import kd.epm.epbs.business.model.member.memberlog.enums.MemberLogOpTypeEnum;

/**
 * What one member-log write shares: model, dimension, operation type and client IP.
 */
public class MemberLogOpBean {

    private final Long modelId;
    private final Long dimensionId;
    private final MemberLogOpTypeEnum optType;
    private final String ip;

    public MemberLogOpBean(Long modelId, Long dimensionId, MemberLogOpTypeEnum optType, String ip) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.optType = optType;
        this.ip = ip;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public MemberLogOpTypeEnum getOptType() {
        return optType;
    }

    public String getIp() {
        return ip;
    }
}
