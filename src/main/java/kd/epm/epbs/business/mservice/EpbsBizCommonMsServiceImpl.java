/*
 * Implements the common entry point for one operation only. The method name in the context is
 * resolved to an AppBizServiceEnum value. A model-permission query is answered and the same
 * context is returned with its data set. Every other name throws.
 */
package kd.epm.epbs.business.mservice;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.bean.EpbsContext;

/**
 * The common business microservice of this module.
 */
public class EpbsBizCommonMsServiceImpl implements EpbsBizCommonMsService {

    @Override
    public EpbsContext<Object> bizCommonMethod(EpbsContext<Object> context) {
        AppBizServiceEnum op = AppBizServiceEnum.getByName(context.getMethod());
        if (op == AppBizServiceEnum.QueryModelPerm) {
            // The param must be a Map whose "entityNum" and "permItemId" values are Strings.
            // Anything else fails with a ClassCastException.
            Map<?, ?> param = (Map<?, ?>) context.getParam();
            // The user argument is passed as null, and the result is stored as the context's data.
            context.setData(ModelPermHelper.getModelPermByUser(null, (String) param.get("entityNum"),
                    (String) param.get("permItemId")));
            return context;
        }
        // Every operation other than QueryModelPerm ends here, with the requested method name in
        // the message.
        throw new KDBizException("Unsupported operation: " + context.getMethod());
    }
}
