/*
 * Base of every module web API: a subclass implements execute to turn the request into a
 * CustomApiResult.
 */
package kd.epm.epbs.business.model.openapi;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;

/**
 * A web API of the module: the host calls execute with the request body.
 */
public abstract class AbstractCommonWebApiService {

    public abstract CustomApiResult<Object> execute(OpenApiRequest params);
}
