/*
 * Works out which referenced models of a given model the current user may not access, and returns
 * that set either as a query filter or as a collection result. getNoPermIds does the work and
 * returns null to mean "no restriction". It returns null when the relation data-permission
 * parameter is off, when the context reports an admin, when the model has no referenced models, or
 * when every referenced model is granted. Otherwise it looks up the user's roles, finds which
 * referenced models those roles grant in epbs_dataperm_tree, and keeps the rest.
 */
package kd.epm.epbs.business.permission.data.service;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.permission.bean.PermCollectionResult;
import kd.epm.epbs.business.permission.bean.PermQfilterResult;
import kd.epm.epbs.business.permission.data.DataPermServiceHelper;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * 关联模型的数据范围服务
 */
public class RelationModelPermExtService {

    /**
     * A null from getNoPermIds becomes an unrestricted result, and any other set becomes an
     * exclusion filter on id.
     */
    public PermQfilterResult getQFilter(Long modelId) {
        // 返回符合数据范围的过滤条件
        // 返回无权限id
        Collection<Long> ids = getNoPermIds(modelId);

        if (ids == null) {
            // The constant 1 = 1 condition matches every row, so callers can combine the returned
            // filter without first checking the flag.
            return new PermQfilterResult(true, new QFilter("1", "=", 1));
        }
        return new PermQfilterResult(false, new QFilter("id", "not in", ids));
    }

    protected boolean isEnablePerm() {
        // The parameter is read with id 0, not per model, so one setting turns the check on or off
        // for all models.
        return ParamSettingServiceHelper.getBoolean(0L, "IsEnableRelationDataPerm");
    }

    protected Collection<Long> getPermIds(EpbsPermContext epbsPermContext,
        Collection<Long> controlPermIds) {
        // Grants are matched through the user's roles, so a model granted to any of the user's
        // roles counts as granted.
        Set<Long> roleIds = DataPermServiceHelper.queryRole(epbsPermContext.getUserId()).stream()
                .map(e -> e.getLong("role_id"))
                .collect(Collectors.toSet());
        QFilter qf = new QFilter("role", "in", roleIds);
        qf.and("model", "in", controlPermIds);
        qf.and("entitynumber", "=", "emr_bizmodel");
        // Only grant rows on emr_bizmodel whose type is not "2" are counted, and only for the
        // referenced models being checked.
        qf.and("type", "!=", "2");

        DynamicObjectCollection dys = QueryServiceHelper.query("epbs_dataperm_tree", "model",
                qf.toArray());

        // Collecting into a set means a model granted by several roles appears once.
        return dys.stream().map(e -> e.getLong("model")).collect(Collectors.toSet());
    }

    protected EpbsPermContext getContext(Long modelId) {
        return new EpbsPermContext(modelId, DataPermTypeEnum.READ_WRITE);
    }

    /**
     * Returns null, never an empty set, when nothing is denied, so callers need test only for
     * null.
     */
    protected Collection<Long> getNoPermIds(Long modelId) {

        if (!isEnablePerm()) {
            return null;
        }
        EpbsPermContext epbsPermContext = getContext(modelId);
        if (epbsPermContext.isAdmin()) {
            return null;
        }

        Collection<Long> controlPermIds =
                EpbsModelCacheHelper.get(modelId).getAuthSet().getRefModelSet();

        if (CollectionUtils.isEmpty(controlPermIds)) {
            return null;
        }

        Collection<Long> permIds = getPermIds(epbsPermContext, controlPermIds);

        // Example: referenced models {1, 2, 3} with grants {2} give {1, 3}; if all three were
        // granted, the empty set becomes null.
        Set<Long> noPermIds =
                controlPermIds.stream().filter(e -> !permIds.contains(e)).collect(Collectors.toSet());
        // 返回无权限id
        return noPermIds.isEmpty() ? null : noPermIds;
    }

    public PermCollectionResult getPermCollectionResultWithNoPerm(Long modelId) {
        // 返回无权限id

        Collection<Long> ids = getNoPermIds(modelId);
        // The flag is true exactly when ids is null, that is, when the user is unrestricted.
        return new PermCollectionResult(ids == null, ids);

    }

}
