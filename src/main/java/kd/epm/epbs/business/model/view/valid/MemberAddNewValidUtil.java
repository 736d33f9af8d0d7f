/*
 * Guards adding children under a member. check reads the member from the member cache and throws a
 * KDBizException with a localized message at the first rule that fails. It returns normally when
 * the member may take children.
 */
package kd.epm.epbs.business.model.view.valid;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.permission.data.helper.DimMemManagerPermHelper;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * Whether a member may take new children.
 */
public class MemberAddNewValidUtil {

    private MemberAddNewValidUtil() {
    }

    /**
     * Throws when the member is missing or is a shared copy (its children come from its source), and, with
     * checkPerm, when the current user may not manage it.
     */
    public static void check(EpbsModelCache modelCache, EpbsMemberCache memberCache, long memberId, boolean checkPerm) {
        MemberBean member = memberCache.getMember(memberId);
        // A null member means the cache has no entry for this id; the check stops here, before any
        // member field is read.
        if (member == null) {
            throw new KDBizException(ResManager.loadKDString("成员不存在，可能已经被删除。", "MemberAddNewValidUtil_1", "epm-epbs-business"));
        }
        // This runs before the permission check, so a shared member is refused even for a user who
        // could manage it.
        if (member.isShare()) {
            throw new KDBizException(String.format(ResManager.loadKDString("成员“%s”是共享成员，不允许新增下级。", "MemberAddNewValidUtil_2", "epm-epbs-business"), member.getNumber()));
        }
        // Thanks to the short-circuit &&, the permission lookup runs only when checkPerm is true;
        // it is keyed by the model, the member's dimension and the member id.
        if (checkPerm && DimMemManagerPermHelper.isNoPerm(modelCache.getModel().getId(), member.getDimensionId(), memberId)) {
            throw new KDBizException(String.format(ResManager.loadKDString("成员“%s”无管理权限，不允许新增下级。", "MemberAddNewValidUtil_3", "epm-epbs-business"), member.getNumber()));
        }
    }
}
