// Stand-in for the host's OLAP aggregation factor: a child member and the factor it adds to its parent.
package kd.bos.olap.dataSources;

public class AggFactorMetadataItem {

    private String name;
    private int factor;

    public AggFactorMetadataItem(String name, int factor) {
        this.name = name;
        this.factor = factor;
    }

    public String getName() {
        return name;
    }

    public int getFactor() {
        return factor;
    }
}
