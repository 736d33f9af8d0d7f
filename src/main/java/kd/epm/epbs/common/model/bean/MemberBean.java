/*
 * Builds a member from a member-tree row (the FIELDS columns) plus an optional base member, or
 * through the protected constructor for a member without a row. Every row field is fixed at
 * construction; only parent and children change, through addChild, once the members of a view are
 * linked. The tree queries (getAllChildren, getAllChildrenOnlyLeaf, isLeaf) read those links only,
 * so before linking every member looks like a leaf with no parent. parentId comes from the row and
 * is kept even when no parent bean is linked.
 */
package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONType;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;

/**
 * A member in one view of a dimension (a member-tree row), linked to its parent and children in
 * that view. A shared member (reftype SHARE) is a copy of the source member named by refmember.
 * As JSON it carries its parent id but not the linked parent and child members.
 */
@JSONType(ignores = {"parent", "children", "allChildren", "allChildrenOnlyLeaf"})
public class MemberBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    // The columns the row constructor reads; a query that leaves one out can't build a MemberBean.
    public static final String FIELDS = "id,number,name,dimension,view,viewgp,parent,longnumber,level,dseq,"
            + "storagetype,datatype,enum,aggoprt,sourcetype,reftype,refmember,member";

    private final long dimensionId;
    private final long viewId;
    private final long viewGpId;
    private final long parentId;
    private final String longNumber;
    private final int level;
    private final int dseq;
    private final String storageType;
    private final String dataType;
    private final long enumId;
    private final String aggoprt;
    private final String sourceType;
    // Worked out once from reftype; refMemberId then names the source member.
    private final boolean share;
    private final long refMemberId;
    private final EntityBaseMemberBean baseMemberBean;
    // Set only by the parent's addChild, so it stays null for roots and for unlinked members.
    private MemberBean parent;
    // Holds the order addChild was called in; the tree methods walk this list.
    private final List<MemberBean> children = new ArrayList<>();

    /** From a row with {@link #FIELDS}; the base member may be null. */
    public MemberBean(DynamicObject row, EntityBaseMemberBean baseMemberBean) {
        super(row.getLong("id"), row.getString("number"), row.getString("name"));
        this.dimensionId = row.getLong("dimension");
        this.viewId = row.getLong("view");
        this.viewGpId = row.getLong("viewgp");
        this.parentId = row.getLong("parent");
        this.longNumber = row.getString("longnumber");
        this.level = row.getInt("level");
        this.dseq = row.getInt("dseq");
        this.storageType = row.getString("storagetype");
        this.dataType = row.getString("datatype");
        this.enumId = row.getLong("enum");
        this.aggoprt = row.getString("aggoprt");
        this.sourceType = row.getString("sourcetype");
        // The constant comes first, so a null reftype gives a member that is not shared.
        this.share = MemberRefTypeEnum.SHARE.getValue().equals(row.getString("reftype"));
        this.refMemberId = row.getLong("refmember");
        this.baseMemberBean = baseMemberBean;
    }

    /** A member no row stands for (e.g. a metric field shown as a member): stored, default data type. */
    protected MemberBean(Long id, String number, String name) {
        super(id, number, name);
        this.dimensionId = 0;
        this.viewId = 0;
        this.viewGpId = 0;
        this.parentId = 0;
        this.longNumber = number;
        this.level = 1;
        this.dseq = 0;
        this.storageType = MemberStorageTypeEnum.STORED.getValue();
        this.dataType = null;
        this.enumId = 0;
        this.aggoprt = null;
        this.sourceType = null;
        this.share = false;
        this.refMemberId = 0;
        this.baseMemberBean = null;
    }

    /** Makes this member the parent of the child (done once, when the cache links its tree). */
    public void addChild(MemberBean child) {
        // Nothing checks for repeats: calling it twice for one child lists that child twice, and
        // calling it from a second parent moves parent while the first parent's list keeps the
        // child.
        child.parent = this;
        children.add(child);
    }

    public long getDimensionId() {
        return dimensionId;
    }

    // Boxes the primitive view id, so it never returns null; a member without a row gives 0.
    public Long getViewId() {
        return viewId;
    }

    public long getViewGpId() {
        return viewGpId;
    }

    public long getParentId() {
        return parentId;
    }

    public MemberBean getParent() {
        return parent;
    }

    /** Direct children in sequence order. */
    public List<MemberBean> getChildren() {
        // This is the live list, so changing it changes the tree that every other caller sees.
        return children;
    }

    /** All descendants, depth first, each parent before its children. */
    public List<MemberBean> getAllChildren() {
        // For A with children B (which has child C) and D, gives [B, C, D]; a leaf gives an empty
        // list.
        List<MemberBean> list = new ArrayList<>();
        for (MemberBean child : children) {
            list.add(child);
            list.addAll(child.getAllChildren());
        }
        return list;
    }

    /** The leaf descendants, or the member itself when it is a leaf. */
    public List<MemberBean> getAllChildrenOnlyLeaf() {
        // For the same A, gives [C, D]; for C itself, gives [C].
        List<MemberBean> list = new ArrayList<>();
        if (children.isEmpty()) {
            list.add(this);
        } else {
            for (MemberBean child : children) {
                list.addAll(child.getAllChildrenOnlyLeaf());
            }
        }
        return list;
    }

    // Based on linked children, not on the row, so it is true until addChild has run.
    public boolean isLeaf() {
        return children.isEmpty();
    }

    public String getLongNumber() {
        return longNumber;
    }

    public int getLevel() {
        return level;
    }

    public int getDseq() {
        return dseq;
    }

    public String getStorageType() {
        return storageType;
    }

    public String getDataType() {
        return dataType;
    }

    public long getEnumId() {
        return enumId;
    }

    public String getAggoprt() {
        return aggoprt;
    }

    public String getSourceType() {
        return sourceType;
    }

    public boolean isShare() {
        return share;
    }

    /** For a shared member, the id of its source member; else 0. */
    public long getRefMemberId() {
        return refMemberId;
    }

    public EntityBaseMemberBean getBaseMemberBean() {
        return baseMemberBean;
    }

    /** The default currency of the member's base member (entity members), or null. */
    public BaseBean getDefCurrencyBean() {
        // Null when there is no base member, or when its currency id was 0.
        return baseMemberBean == null ? null : baseMemberBean.getDefCurrency();
    }
}
