/*
 * Holds the ids of the two nodes a join reads, node1 for the left input and node2 for the right;
 * both stay null until set.
 */
package kd.epm.epbs.common.integratedmode;

/**
 * The two node ids a join reads: node1 is the left side, node2 the right.
 */
public class JoinNodeId {
    private String node1;
    private String node2;

    public String getNode1() {
        return node1;
    }

    public void setNode1(String node1) {
        this.node1 = node1;
    }

    public String getNode2() {
        return node2;
    }

    public void setNode2(String node2) {
        this.node2 = node2;
    }
}
