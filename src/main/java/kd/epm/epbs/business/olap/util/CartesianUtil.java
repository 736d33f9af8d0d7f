/*
 * Static helper with no instances that builds combinations of string values across arrays.
 */
package kd.epm.epbs.business.olap.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CartesianUtil {

    private CartesianUtil() {
    }

    /**
     * Every combination taking one value from each array, the first array varying slowest.
     * A null array counts as one null value.
     */
    public static List<List<String>> cartesianProduct(String[][] arrays) {
        List<List<String>> result = new ArrayList<>();
        // Starts from one empty combination, so each value of the first array extends it.
        result.add(new ArrayList<>());
        for (String[] values : arrays) {
            String[] choices = values == null ? new String[]{null} : values;
            // Example: [[a,b],null,[c]] gives [a,null,c] and [b,null,c]. Any empty array yields no
            // combinations at all, since no prefix gets extended.
            List<List<String>> next = new ArrayList<>(result.size() * Math.max(choices.length, 1));
            for (List<String> prefix : result) {
                for (String v : choices) {
                    List<String> combination = new ArrayList<>(prefix);
                    combination.add(v);
                    next.add(combination);
                }
            }
            result = next;
        }
        // No arrays gives an empty list, not the single empty combination.
        return arrays.length == 0 ? Collections.emptyList() : result;
    }
}
