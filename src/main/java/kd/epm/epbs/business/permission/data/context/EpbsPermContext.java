/*
 * Captures the current user's id at construction, so a context keeps the user who created it
 * wherever it is used later. `isAdmin` runs a fresh existence query on each call. It counts only
 * direct user assignments of the admin role on the model id in the model dimension, not
 * assignments through groups.
 */
package kd.epm.epbs.business.permission.data.context;

import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

/**
 * A data permission check of the current user on a model.
 */
public class EpbsPermContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final DataPermTypeEnum permType;
    private final long userId;

    public EpbsPermContext(Long modelId, DataPermTypeEnum permType) {
        this.modelId = modelId;
        this.permType = permType;
        // A request context must exist when the object is constructed.
        this.userId = RequestContext.get().getCurrUserId();
    }

    public Long getModelId() {
        return modelId;
    }

    public DataPermTypeEnum getPermType() {
        return permType;
    }

    public long getUserId() {
        return userId;
    }

    /** Whether the user holds the model administrator role on the model. */
    public boolean isAdmin() {
        QFilter f = new QFilter("user", "=", userId);
        f.and("role", "=", EpbsFuncPermHelper.MODEL_ADMIN_ROLE_ID);
        f.and("org", "=", modelId);
        f.and("dimtype", "=", EpbsFuncPermHelper.DIM_EPBS_MODEL_MAPPING);
        return QueryServiceHelper.exists("perm_userrole", f.toArray());
    }
}
