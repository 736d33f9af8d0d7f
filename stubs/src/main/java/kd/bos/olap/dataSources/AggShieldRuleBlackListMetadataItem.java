// Stand-in for the host's OLAP aggregation shield rule listing the dimensions it blocks.
package kd.bos.olap.dataSources;

import java.util.List;

public class AggShieldRuleBlackListMetadataItem extends MetadataItem {

    private List<String> dimensionList;

    public AggShieldRuleBlackListMetadataItem(String name) {
        setName(name);
    }

    public List<String> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<String> dimensionList) {
        this.dimensionList = dimensionList;
    }
}
