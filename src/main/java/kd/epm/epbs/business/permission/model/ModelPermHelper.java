/*
 * Answers model access questions against the permission tables and epbs_model.
 * `getLimitedModelListByUser` gathers admin model ids from direct and group role rows, then keeps
 * those whose models match the requested apps. `getModelPermByUser` walks every matching model and
 * asks `PermissionServiceHelper` about each one. Both rely on `models`, which builds an OR of like
 * filters on appnums and queries id and srcappnum ordered by id.
 */
package kd.epm.epbs.business.permission.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.bd.model.UserDistributeServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * Which models the current user may work on. A model administrator holds the model admin role
 * on the model: directly (perm_userrole: user, role, org = model id, dimtype "epbs_model") or
 * through a user group (perm_usrgrprole: usrgrpid, role, dimid, dimtype).
 */
public class ModelPermHelper {

    private static final String MODEL_ADMIN_ROLE_ID = "3VK4H5=JCWAD";
    private static final String MODEL_DIM_TABLE = "epbs_model";
    /**
     * The dimension passed to `checkPermission`, kept apart from the table name that the role
     * queries filter on.
     */
    private static final String MODEL_DIM = "DIM_EPBS_MODEL";

    /** Ids of the models of the given apps (all apps for null) that the current user administers. */
    public static Collection<Long> getLimitedModelListByUser(AppTypeEnum[] appTypes) {
        long userId = RequestContext.get().getCurrUserId();
        // A `LinkedHashSet` drops duplicates when a model is reached both directly and through a
        // group.
        Set<Long> modelIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "org", new QFilter[]{
                new QFilter("user", "=", userId), new QFilter("role", "=", MODEL_ADMIN_ROLE_ID),
                new QFilter("dimtype", "=", MODEL_DIM_TABLE)})) {
            modelIds.add(row.getLong("org"));
        }
        Set<Long> groupIds = UserDistributeServiceHelper.queryGroupIdsWithUser2UserId(userId);
        for (DynamicObject row : QueryServiceHelper.query("perm_usrgrprole", "dimid", new QFilter[]{
                new QFilter("usrgrpid", "in", new ArrayList<>(groupIds)), new QFilter("role", "=", MODEL_ADMIN_ROLE_ID),
                new QFilter("dimtype", "=", MODEL_DIM_TABLE)})) {
            modelIds.add(row.getLong("dimid"));
        }
        // Skips the model query when the user administers no model.
        if (modelIds.isEmpty()) {
            return modelIds;
        }
        Set<Long> result = new LinkedHashSet<>();
        // The result order follows the epbs_model query, ordered by id, not the order of the role
        // rows.
        for (DynamicObject model : models(appTypes, new QFilter("id", "in", new ArrayList<>(modelIds)))) {
            result.add(model.getLong("id"));
        }
        return result;
    }

    /**
     * Ids of the models of the app (all apps for null) on which the current user holds the
     * permission item for the entity.
     */
    public static Collection<Long> getModelPermByUser(AppTypeEnum appType, String entityNum, String permItemId) {
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> result = new LinkedHashSet<>();
        // One permission check per model, so the cost grows with the number of matching models.
        for (DynamicObject model : models(appType == null ? null : new AppTypeEnum[]{appType}, null)) {
            long modelId = model.getLong("id");
            // With no app given, each model's own srcappnum serves as the app id for its check.
            String appId = appType == null ? model.getString("srcappnum") : appType.getAppId();
            // Any nonzero result counts as permitted.
            if (PermissionServiceHelper.checkPermission(userId, MODEL_DIM, modelId, appId, entityNum, permItemId) != 0) {
                result.add(modelId);
            }
        }
        return result;
    }

    /** epbs_model rows passing the filter whose "appnums" (",app1,app2,") name one of the apps. */
    private static List<DynamicObject> models(AppTypeEnum[] appTypes, QFilter filter) {
        QFilter apps = null;
        if (appTypes != null) {
            for (AppTypeEnum app : appTypes) {
                // The commas stop partial matches: "%,ab,%" does not match ",abc,".
                QFilter f = new QFilter("appnums", "like", "%," + app.getAppNum() + ",%");
                apps = apps == null ? f : apps.or(f);
            }
            // An empty app array gives no models rather than all of them; only null means all
            // apps.
            if (apps == null) {
                return new ArrayList<>();
            }
        }
        List<QFilter> filters = new ArrayList<>();
        if (filter != null) {
            filters.add(filter);
        }
        if (apps != null) {
            filters.add(apps);
        }
        // With null `appTypes` and a null filter, every model is returned.
        return QueryServiceHelper.query("epbs_model", "id,srcappnum", filters.toArray(new QFilter[0]), "id");
    }
}
