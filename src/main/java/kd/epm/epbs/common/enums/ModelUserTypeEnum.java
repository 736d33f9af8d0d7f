/*
 * Maps the two kinds of permission holder to the text codes that assignment rows store.
 */
package kd.epm.epbs.common.enums;

/**
 * Who a model permission is assigned to: a user or a user group; the type is what the
 * assignment rows store in "usertype".
 */
public enum ModelUserTypeEnum {
    USER("1"),
    USER_GROUP("2");

    private final String type;

    ModelUserTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
