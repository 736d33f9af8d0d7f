/*
 * Holds a translatable name for each kind of referring object. Each name is built from a Chinese
 * text, a resource key and the epm-epbs-common project.
 */
package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/** Business objects that may refer to members, named in reference messages. */
public enum RefBizTypeEnum {
    AUTH_SET(new MultiLangEnumBridge("权限集", "RefBizTypeEnum_1", "epm-epbs-common")),
    BIZ_MODEL(new MultiLangEnumBridge("业务模型", "RefBizTypeEnum_2", "epm-epbs-common"));

    private final MultiLangEnumBridge name;

    RefBizTypeEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}
