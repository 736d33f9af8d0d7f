package kd.epm.epbs.common.util;

import java.util.Collection;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Records which members of a dimension changed, so caches elsewhere can reload them: one epbs_membersync
 * row per call (model, dimension, the member ids comma-separated, time).
 */
public class DimMemberSyncCacheUtil {

    private DimMemberSyncCacheUtil() {
    }

    public static void saveMemberCache(long modelId, long dimensionId, Collection<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epbs_membersync");
        row.set("model", modelId);
        row.set("dimension", dimensionId);
        row.set("memberids", memberIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        row.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
