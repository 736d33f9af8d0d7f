/*
 * Keeps job trees in the order plant adds them, so getTop yields the most recent one; nothing is
 * ever removed.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import java.util.ArrayList;
import java.util.List;

/**
 * The job trees planted by a job wrapper, in planting order.
 */
public class DAGForest {

    private final List<DAGTree> trees = new ArrayList<>(2);

    public void plant(DAGTree tree) {
        trees.add(tree);
    }

    /** The last tree planted, null when none is. */
    public DAGTree getTop() {
        return trees.isEmpty() ? null : trees.get(trees.size() - 1);
    }
}
