/*
 * Gathers the references to members of one dimension. A caller gets an instance for a model and
 * dimension, adds IMemberRef checks, then calls hasRef. hasRef loads the members from the member
 * cache and, when deleting, adds a reference for the default member. It then appends each added
 * check's findings, in the order the checks were added, into one MemberRefResult.
 */
package kd.epm.epbs.business.model.memberref;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Finds what refers to members of one dimension: the dimension's default member (when members are deleted) and
 * the extra checks added by the caller.
 */
public class MemberRefHelper {

    private final long modelId;
    private final long dimensionId;
    private final boolean forDelete;
    /**
     * Filled by addExtMemberRefList before hasRef. It is empty by default, so only the
     * default-member check can report.
     */
    private final List<IMemberRef> extMemberRefList = new ArrayList<>();

    private MemberRefHelper(long modelId, long dimensionId, boolean forDelete) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.forDelete = forDelete;
    }

    public static MemberRefHelper getInstance(long modelId, long dimensionId) {
        return new MemberRefHelper(modelId, dimensionId, false);
    }

    /** With forDelete, a member whose number is the dimension's default member counts as referenced. */
    public static MemberRefHelper getInstance(long modelId, long dimensionId, boolean forDelete) {
        return new MemberRefHelper(modelId, dimensionId, forDelete);
    }

    public void addExtMemberRefList(IMemberRef ref) {
        extMemberRefList.add(ref);
    }

    /** The references to the members with these ids; unknown ids have none. */
    public MemberRefResult hasRef(List<Long> memberIds) {
        MemberRefResult result = new MemberRefResult();
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        List<MemberBean> members = EpbsMemberCacheHelper.get(modelId, dimensionId).getMembers(memberIds);
        // When no given id is a known member, nothing is checked, not even the added checks.
        if (members.isEmpty()) {
            return result;
        }
        if (forDelete) {
            DimensionBean dimension = modelCache.getDimensionById(dimensionId);
            for (MemberBean member : members) {
                // The match is on number, so for a delete each given member carrying the default's
                // number is reported, whatever its id.
                if (member.getNumber().equals(dimension.getDefaultMemberNumber())) {
                    result.getHasRefList().add(new RefBean(member.getId(), ResManager.loadKDString("维度默认成员", "MemberRefHelper_1", "epm-epbs-business")));
                }
            }
        }
        for (IMemberRef ref : extMemberRefList) {
            // Every check sees the same member list, so a member found by several checks gets
            // several references.
            result.getHasRefList().addAll(ref.check(modelCache, dimensionId, members));
        }
        return result;
    }
}
