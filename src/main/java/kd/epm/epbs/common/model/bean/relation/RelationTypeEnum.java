/*
 * Maps each kind of field reference to the code stored in its type column, which getType returns.
 */
package kd.epm.epbs.common.model.bean.relation;

/** What a business-model field refers to (epbs_relationmodelentity.type). */
public enum RelationTypeEnum {
    NOTHING("0"), DIMLIB("1"), BASICDATA("2");

    private final String type;

    RelationTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
