// Stand-in for the host's tree control: keeps the root node added to it.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {

    private TreeNode root;

    public void addNode(TreeNode node) {
        this.root = node;
    }

    public TreeNode getRootNode() {
        return root;
    }
}
