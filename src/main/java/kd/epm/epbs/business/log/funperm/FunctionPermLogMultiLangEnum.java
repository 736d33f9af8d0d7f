/*
 * Names the operations written to the function permission log. Each constant holds a
 * multi-language bridge made of a default text, a resource key and the "epm-epbs-business"
 * resource project.
 */
package kd.epm.epbs.business.log.funperm;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Operation names of the function permission log.
 */
public enum FunctionPermLogMultiLangEnum {

    DIRECT_Distribute(new MultiLangEnumBridge("直接分配", "FunctionPermLogMultiLangEnum_1", "epm-epbs-business")),
    DIRECT_DelDistribute(new MultiLangEnumBridge("取消直接分配", "FunctionPermLogMultiLangEnum_2", "epm-epbs-business")),
    ROLE_ENABLE(new MultiLangEnumBridge("角色启用", "FunctionPermLogMultiLangEnum_3", "epm-epbs-business")),
    ROLE_DISABLE(new MultiLangEnumBridge("角色禁用", "FunctionPermLogMultiLangEnum_4", "epm-epbs-business"));

    private final MultiLangEnumBridge operateName;

    FunctionPermLogMultiLangEnum(MultiLangEnumBridge operateName) {
        this.operateName = operateName;
    }

    /**
     * The bridge looks the text up on every call; the enum itself holds no text.
     */
    public String getOperateName() {
        return operateName.loadKDString();
    }
}
