/*
 * Reads one base-member row into an immutable bean, using the column list in FIELDS. A missing
 * currency (id 0) is kept as null instead of an empty bean.
 */
package kd.epm.epbs.common.model.bean;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The base member a member-tree row stands for (a row of the dimension type's base-member
 * entity). Entity base members say whether they are an internal organization and name their
 * default currency.
 */
public class EntityBaseMemberBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    /**
     * The defcurrency.* paths read the currency's id, number and name in the same query as the
     * base member.
     */
    public static final String FIELDS = "id,number,name,isinnerorg,defcurrency.id,defcurrency.number,defcurrency.name";

    /**
     * Read straight from the isinnerorg column.
     */
    private final boolean innerOrg;
    private final BaseBean defCurrency;

    /** From a row with {@link #FIELDS}. */
    public EntityBaseMemberBean(DynamicObject row) {
        super(row.getLong("id"), row.getString("number"), row.getString("name"));
        this.innerOrg = row.getBoolean("isinnerorg");
        long currencyId = row.getLong("defcurrency.id");
        // A currency id of 0 means no currency, so getDefCurrency returns null, not a bean with id
        // 0.
        this.defCurrency = currencyId == 0 ? null
                : new BaseBean(currencyId, row.getString("defcurrency.number"), row.getString("defcurrency.name"));
    }

    public boolean isInnerOrg() {
        return innerOrg;
    }

    public BaseBean getDefCurrency() {
        return defCurrency;
    }
}
