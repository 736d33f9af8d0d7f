/*
 * A mutable holder: callers add to the list that getHasRefList returns, which starts empty.
 */
package kd.epm.epbs.business.model.memberref;

import java.util.ArrayList;
import java.util.List;

/**
 * The references found for a list of members.
 */
public class MemberRefResult {

    private final List<RefBean> hasRefList = new ArrayList<>();

    public List<RefBean> getHasRefList() {
        return hasRefList;
    }
}
