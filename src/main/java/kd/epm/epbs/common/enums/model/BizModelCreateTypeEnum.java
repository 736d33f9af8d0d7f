/*
 * Maps each way a business-model field was created to the code stored for it, which getValue gives
 * back.
 */
package kd.epm.epbs.common.enums.model;

/** How a business-model field came to be (epbs_relationmodelentity.createtype). */
public enum BizModelCreateTypeEnum {
    BUSINESSDIM("1"), CONSOLIDATION("2"), NEW_FIELD("3");

    private final String value;

    BizModelCreateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
