/*
 * Stateless helpers for the job functions. The cartesian helper builds its result by extending
 * every partial combination by one collection per round.
 */
package kd.epm.epbs.business.dataengine.computing.funcs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helpers of the job functions.
 */
public final class FunctionUtils {

    private FunctionUtils() {
    }

    /**
     * Every combination taking one member of each collection, in list order: [[a1,a2],[b1]] gives [a1,b1],
     * [a2,b1]. An empty collection gives no combination.
     */
    public static <T> List<Collection<T>> calculateCartesianCollection(List<Collection<T>> lists) {
        List<Collection<T>> result = new ArrayList<>();
        if (lists == null || lists.isEmpty()) {
            return result;
        }
        // Seeded with one empty combination, so that each member of the first collection starts
        // its own combination.
        result.add(new ArrayList<>(lists.size()));
        for (Collection<T> members : lists) {
            // The capacity is only a size hint. Each round multiplies the combination count by
            // that collection's size, so collections of sizes 2, 3 and 2 give 12 combinations.
            List<Collection<T>> next = new ArrayList<>(result.size() * Math.max(members.size(), 1));
            for (Collection<T> prefix : result) {
                for (T m : members) {
                    List<T> c = new ArrayList<>(prefix);
                    c.add(m);
                    next.add(c);
                }
            }
            result = next;
        }
        return result;
    }
}
