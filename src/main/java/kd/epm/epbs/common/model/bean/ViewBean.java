/*
 * Reads one epbs_struct_view row into an immutable view or view-group bean, using the FIELDS
 * columns. The constructor works out groupId so that every bean, group or view, has a non-zero
 * group key. The consolidation, entity-dimension and internal-company links are kept as raw ids
 * for callers to resolve.
 */
package kd.epm.epbs.common.model.bean;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A view or view group of a dimension (epbs_struct_view row). A view belongs to a group (the
 * group's own group id is its id). Route and from-entity views name the entity dimension they
 * come from; internal-company views may refer to an entity dimension and view group.
 */
public class ViewBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    /**
     * The columns the constructor reads; leaving one out of a query breaks construction.
     */
    public static final String FIELDS = "id,number,name,dimension,group,isgroup,isdefault,isconsolidation,"
            + "entitydimension,icrefentitydim,icrefentityviewgp";

    private final long dimensionId;
    /**
     * Never 0 when the row has an id: a group, or a view with no group, uses its own id.
     */
    private final long groupId;
    private final boolean group;
    private final boolean defaultView;
    private final boolean consolidation;
    /**
     * The entity dimension that route and from-entity views come from; 0 when there is none.
     */
    private final long entityDimensionId;
    private final long icRefEntityDim;
    /**
     * Together with icRefEntityDim, the entity view group an internal-company view refers to; each
     * is 0 when not set.
     */
    private final long icRefEntityViewGp;

    /** From a row with {@link #FIELDS}. */
    public ViewBean(DynamicObject row) {
        super(row.getLong("id"), row.getString("number"), row.getString("name"));
        this.dimensionId = row.getLong("dimension");
        this.group = row.getBoolean("isgroup");
        // A group with id 10 gets 10; a view with group 0 and id 12 gets 12; a view with id 12 in
        // group 10 gets 10.
        this.groupId = group || row.getLong("group") == 0 ? id : row.getLong("group");
        this.defaultView = row.getBoolean("isdefault");
        this.consolidation = row.getBoolean("isconsolidation");
        this.entityDimensionId = row.getLong("entitydimension");
        this.icRefEntityDim = row.getLong("icrefentitydim");
        this.icRefEntityViewGp = row.getLong("icrefentityviewgp");
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public long getGroupId() {
        return groupId;
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isDefault() {
        return defaultView;
    }

    public boolean isConsolidation() {
        return consolidation;
    }

    public long getEntityDimensionId() {
        return entityDimensionId;
    }

    public long getIcRefEntityDim() {
        return icRefEntityDim;
    }

    public long getIcRefEntityViewGp() {
        return icRefEntityViewGp;
    }
}
