// Stand-in for the host's OLAP member item (storage type in the "storageType" property).
package kd.bos.olap.dataSources;

import java.util.List;

public class MemberMetadataItem extends MetadataItem {

    private List<AggFactorMetadataItem> factors;
    private String memberAggShieldRule;

    public void setFactors(List<AggFactorMetadataItem> factors) {
        this.factors = factors;
    }

    public void setMemberAggShieldRule(String memberAggShieldRule) {
        this.memberAggShieldRule = memberAggShieldRule;
    }
}
