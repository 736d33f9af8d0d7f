/*
 * Persists members of a dimension to its type's member tree while keeping the leaf flags and
 * member caches right. For new members it stamps the leaf flag and the times, then saves them. It
 * then turns each distinct parent that is still flagged as a leaf into a non-leaf. Finally it
 * invalidates the member cache of each model and dimension once.
 */
package kd.epm.epbs.business.model.dimension;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

/**
 * Saves members of a dimension that has no shared members, to the member tree of its type.
 */
public class NoShareDimMemberSaveServiceHelper {

    private NoShareDimMemberSaveServiceHelper() {
    }

    /** Saves new members. */
    public static void saveMembers(DimTypeBean dimType, Collection<DynamicObject> members) {
        saveMembers(dimType, members, true);
    }

    /**
     * Saves the members. New ones become leaves with a create and modify time, and their parents are no
     * longer leaves. The member caches of the dimensions touched are dropped.
     */
    public static void saveMembers(DimTypeBean dimType, Collection<DynamicObject> members, boolean isNew) {
        // An empty collection saves nothing and drops no cache.
        if (members.isEmpty()) {
            return;
        }
        Date now = TimeServiceHelper.now();
        Set<Long> parentIds = new HashSet<>();
        for (DynamicObject member : members) {
            if (isNew) {
                member.set("isleaf", true);
                member.set("createtime", now);
                member.set("modifytime", now);
                // Parents are collected only for new members, so saving existing ones (isNew
                // false) never changes a parent's leaf flag.
                if (member.getLong("parent_id") != 0) {
                    parentIds.add(member.getLong("parent_id"));
                }
            }
        }
        SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
        if (!parentIds.isEmpty()) {
            // Only parents still flagged as leaves are loaded, so a parent that already counts as
            // a non-leaf is not saved again.
            DynamicObject[] parents = BusinessDataServiceHelper.load(dimType.getMemberTreemodel(), "id,isleaf",
                    new QFilter("id", "in", parentIds).and(new QFilter("isleaf", "=", true)).toArray());
            for (DynamicObject parent : parents) {
                parent.set("isleaf", false);
            }
            SaveServiceHelper.save(parents);
        }
        Set<String> done = new HashSet<>();
        for (DynamicObject member : members) {
            long modelId = member.getLong("model_id") != 0 ? member.getLong("model_id") : member.getLong("model");
            long dimensionId = member.getLong("dimension_id");
            // The model_dimension key lets each dimension's cache be invalidated once, however
            // many of its members were saved.
            if (done.add(modelId + "_" + dimensionId)) {
                EpbsMemberCacheHelper.invalidate(modelId, dimensionId);
            }
        }
    }
}
