package kd.epm.epbs.business.model.memberref;

import java.util.List;

import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * One kind of reference to members of a dimension.
 */
public interface IMemberRef {

    /** The references to these members of the dimension. */
    List<RefBean> check(EpbsModelCache modelCache, long dimensionId, List<MemberBean> members);
}
