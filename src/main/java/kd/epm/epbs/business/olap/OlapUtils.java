/*
 * A static factory that wraps a member name and its roll-up factor in an AggFactorMetadataItem;
 * the class cannot be instantiated.
 */
package kd.epm.epbs.business.olap;

import kd.bos.olap.dataSources.AggFactorMetadataItem;

public class OlapUtils {

    private OlapUtils() {
    }

    /** The factor (e.g. 1 adds, -1 subtracts) with which member name rolls up into its parent. */
    public static AggFactorMetadataItem createAggFactorMetadataItem(String name, int factor) {
        return new AggFactorMetadataItem(name, factor);
    }
}
