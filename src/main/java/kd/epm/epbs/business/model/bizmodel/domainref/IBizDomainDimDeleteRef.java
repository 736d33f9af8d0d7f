/*
 * The contract for one kind of reference check; each implementation reports, through
 * getRefBizType, which business type it checks.
 */
package kd.epm.epbs.business.model.bizmodel.domainref;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

/**
 * One check run before a dimension is taken out of a business domain.
 */
public interface IBizDomainDimDeleteRef {

    /** Whether dimension dimensionId of domain id in the model is referenced; null counts as not. */
    BizDomainRefResult check(long id, long dimensionId, long modelId);

    RefBizTypeEnum getRefBizType();
}
