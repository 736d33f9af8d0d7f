/*
 * Re-enables internal-company members once the entity members with the same numbers are deleted.
 * For each internal-company dimension of the model, it finds the views tied to the given entity
 * view group. It gathers the ids of the members with those numbers from the dimension's member
 * cache. It then writes their enable field in the member tree entity, saves, and invalidates that
 * dimension's member cache.
 */
package kd.epm.epbs.business.model.member;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * Internal-company members that mirror entity members.
 */
public class ICMemberServiceHelper {

    private ICMemberServiceHelper() {
    }

    /**
     * After entity members are deleted: the internal-company members with their numbers, in the views that
     * refer to the entity view group, are enabled again ("enable" = "1") now that no entity holds them.
     */
    public static void enableIcMemberWhenEntityDelete(EpbsModelCache modelCache, DimTypeBean entityDimType, long entityViewGpId, List<String> numbers) {
        // No numbers means nothing to match, so no view query runs.
        if (numbers == null || numbers.isEmpty()) {
            return;
        }
        for (DimensionBean dimension : modelCache.getDimensionsByDimType(DimTypeEnum.InternalCompany)) {
            EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelCache.getModel().getId(), dimension.getId());
            List<Long> ids = new ArrayList<>();
            QFilter viewFilter = new QFilter("dimension", "=", dimension.getId());
            viewFilter.and("icrefentityviewgp", "=", entityViewGpId);
            // Only the view ids come from the database; each view's members with the given numbers
            // are read from the cache.
            for (DynamicObject view : QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_struct_view"), "id", viewFilter.toArray())) {
                for (MemberBean member : memberCache.getMembers(view.getLong("id"), numbers)) {
                    ids.add(member.getId());
                }
            }
            // A dimension with no matching member is skipped without a load, a save or a cache
            // drop.
            if (ids.isEmpty()) {
                continue;
            }
            String entity = dimension.getDimType().getMemberTreemodel();
            DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id,enable", new QFilter("id", "in", ids).toArray());
            for (DynamicObject row : rows) {
                row.set("enable", "1");
            }
            SaveServiceHelper.save(rows);
            // Invalidated after the save so that the next cache read reloads the enable values
            // just written.
            EpbsMemberCacheHelper.invalidate(modelCache.getModel().getId(), dimension.getId());
        }
    }
}
