/*
 * A single entry point that every app exposes: the caller names the operation in a context, and
 * the context comes back carrying the result.
 */
package kd.epm.epbs.business.mservice;

import kd.epm.epbs.common.bean.EpbsContext;

/**
 * The common business microservice every app of the platform serves.
 */
public interface EpbsBizCommonMsService {

    /**
     * The service name as a string, equal to the interface's simple name.
     */
    String BizCommonMsService = "EpbsBizCommonMsService";

    /** Runs the operation the context names (an AppBizServiceEnum name) and returns the context with its data. */
    EpbsContext<Object> bizCommonMethod(EpbsContext<Object> context);
}
