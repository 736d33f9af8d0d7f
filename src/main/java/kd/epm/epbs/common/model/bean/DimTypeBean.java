/*
 * Holds a dimension type's identity, the entity names of its member tree, the table behind that
 * tree and its base members, all fixed at construction.
 */
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.enums.model.DimTypeEnum;

/**
 * A dimension type (epbs_dimtype row): the entity that holds its member tree (and the table
 * behind it) and the entity of its base members.
 */
public class DimTypeBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    /**
     * Entity whose rows are the members of dimensions of this type.
     */
    private final String memberTreemodel;
    private final String memberTreeTable;
    private final String baseMemberModel;

    public DimTypeBean(Long id, String number, String name, String memberTreemodel, String memberTreeTable, String baseMemberModel) {
        super(id, number, name);
        this.memberTreemodel = memberTreemodel;
        this.memberTreeTable = memberTreeTable;
        this.baseMemberModel = baseMemberModel;
    }

    /**
     * Looked up from the type number on every call and never cached.
     */
    public DimTypeEnum getDimTypeEnum() {
        return DimTypeEnum.getByNumber(number);
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public String getMemberTreeTable() {
        return memberTreeTable;
    }

    /**
     * Entity whose rows become EntityBaseMemberBean instances.
     */
    public String getBaseMemberModel() {
        return baseMemberModel;
    }
}
