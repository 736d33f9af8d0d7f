package kd.epm.epbs.common.tree;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * Tree helpers over a tree control.
 */
public abstract class AbstractTreeBuilder {

    /** The root node the tree control was built with, or null when it has none. */
    public static TreeNode getRootWithCache(TreeView treeView) {
        return treeView == null ? null : treeView.getRootNode();
    }
}
