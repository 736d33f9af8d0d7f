package kd.epm.epbs.business.model.dimension;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

/**
 * One check run before a dimension is deleted.
 */
public interface IDimDeleteRef {

    /** Whether dimension id of the model is referenced. */
    DimRefResult check(long id, long modelId);

    /** What this check looks at, named in the message. */
    RefBizTypeEnum getRefBizType();
}
