/*
 * Adds the dimension type and the default member number to the base dimension data; the values are
 * fixed at construction.
 */
package kd.epm.epbs.common.model.bean;

import kd.sdk.epm.epbs.f7.member.IDimensionBean;

/** A dimension (epbs_dimension row) with its type and the number of its default member. */
public class DimensionBean extends BaseDimensionBean implements IDimensionBean {

    private static final long serialVersionUID = 1L;

    private final DimTypeBean dimType;
    /**
     * A member number, not an id; IBizModelDim.getDefaultMember turns it into a member.
     */
    private final String defaultMemberNumber;

    public DimensionBean(long modelId, Long id, String number, String name, String shortNumber, DimTypeBean dimType, String defaultMemberNumber) {
        super(modelId, id, number, name, shortNumber);
        this.dimType = dimType;
        this.defaultMemberNumber = defaultMemberNumber;
    }

    public DimTypeBean getDimType() {
        return dimType;
    }

    public String getDefaultMemberNumber() {
        return defaultMemberNumber;
    }
}
