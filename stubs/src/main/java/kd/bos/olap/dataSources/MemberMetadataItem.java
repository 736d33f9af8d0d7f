// Stand-in for the host's OLAP member item (storage type in the "storageType" property, aggregation factors of its children).
package kd.bos.olap.dataSources;

import java.util.List;

public class MemberMetadataItem extends MetadataItem {

    private List<AggFactorMetadataItem> factors;
    private String memberAggShieldRule;

    /** The children the member adds up, each with its factor; null when the command does not set them. */
    public List<AggFactorMetadataItem> getFactors() {
        return factors;
    }

    public void setFactors(List<AggFactorMetadataItem> factors) {
        this.factors = factors;
    }

    public void setMemberAggShieldRule(String memberAggShieldRule) {
        this.memberAggShieldRule = memberAggShieldRule;
    }
}
