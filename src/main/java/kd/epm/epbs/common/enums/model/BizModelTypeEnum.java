/*
 * Pairs each business-model type code with a translatable display name. It also turns a stored
 * code back into a type.
 */
package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/** Business-model type as kept in epbs_bizmodel.type: relational table or multidimensional. */
public enum BizModelTypeEnum {
    RELATION("0", new MultiLangEnumBridge("关系模型", "BizModelTypeEnum_0", "epm-epbs-common")),
    MUITL("1", new MultiLangEnumBridge("多维模型", "BizModelTypeEnum_1", "epm-epbs-common"));

    private final String type;
    private final MultiLangEnumBridge name;

    BizModelTypeEnum(String type, MultiLangEnumBridge name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    /**
     * Compares from the constant side, so a null type is simply not multidimensional.
     */
    public static boolean isMuitlModel(String type) {
        return MUITL.type.equals(type);
    }

    /**
     * Only "1" gives MUITL; "0", null or any other code gives RELATION, so an unreadable code is
     * treated as relational.
     */
    public static BizModelTypeEnum getByType(String type) {
        return isMuitlModel(type) ? MUITL : RELATION;
    }
}
