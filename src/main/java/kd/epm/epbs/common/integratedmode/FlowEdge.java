/*
 * Directed edge between two flow nodes, with each end stored as a node id string. Nothing here
 * checks that the ids exist or that they differ.
 */
package kd.epm.epbs.common.integratedmode;

/**
 * An edge of the flow: data goes from the source node to the target node (node ids).
 */
public class FlowEdge {
    private String id;
    private String source;
    private String target;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
