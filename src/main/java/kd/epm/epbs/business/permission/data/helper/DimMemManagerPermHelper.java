/*
 * Resolves the model's own entity name for the permission table, then runs up to two existence
 * queries: one for any row on the member, then one for the current user.
 */
package kd.epm.epbs.business.permission.data.helper;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Member management permission: a member given to users (rows of the model's epbs_memmanageperm: model,
 * dimension, member, user) may be managed only by them; a member given to nobody is open to all.
 */
public class DimMemManagerPermHelper {

    private static final String ENTITY = "epbs_memmanageperm";

    private DimMemManagerPermHelper() {
    }

    /** Whether the current user may not manage the member. */
    public static boolean isNoPerm(long modelId, long dimensionId, long memberId) {
        String entity = EpbsModelCacheHelper.get(modelId).getMetaDataEntity(ENTITY);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension", "=", dimensionId);
        filter.and("member", "=", memberId);
        // With no row for the member it is open to all, so the user has permission.
        if (!QueryServiceHelper.exists(entity, filter.toArray())) {
            return false;
        }
        // Narrows the same filter to the current user; any matching row grants permission.
        filter.and("user", "=", RequestContext.get().getCurrUserId());
        return !QueryServiceHelper.exists(entity, filter.toArray());
    }
}
