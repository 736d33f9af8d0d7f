/*
 * Detects a cycle in a member path: a long number that contains the same member number twice means
 * a member sits under itself.
 */
package kd.epm.epbs.business.model.view.bean.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Long numbers: member numbers from the root down, separated by "!".
 */
public class LongNumberUtil {

    private LongNumberUtil() {
    }

    /** Whether a number occurs twice in the long number ("A!B!A"), i.e. a member lies under itself. */
    public static boolean isLoop(String longNumber) {
        Set<String> seen = new HashSet<>();
        for (String number : longNumber.split("!")) {
            // add returns false the second time a number is seen; for "A!B!A" that happens at the
            // third part, so the loop stops there.
            if (!seen.add(number)) {
                return true;
            }
        }
        return false;
    }
}
