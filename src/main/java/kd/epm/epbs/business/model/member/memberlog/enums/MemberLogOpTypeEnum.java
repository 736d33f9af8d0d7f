/*
 * Lists the kinds of member change recorded in the member log. Each has a numeric string code and
 * a multilingual display name, whose description MemberLogService writes as the log operation
 * name.
 */
package kd.epm.epbs.business.model.member.memberlog.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum MemberLogOpTypeEnum {
    ADD("0", new MultiLangEnumBridge("新增下级", "MemberLogOpTypeEnum_1", "epm-epbs-business")),
    SYS_ADD("1", new MultiLangEnumBridge("系统引入", "MemberLogOpTypeEnum_2", "epm-epbs-business")),
    FILE_ADD("2", new MultiLangEnumBridge("文件导入", "MemberLogOpTypeEnum_4", "epm-epbs-business")),
    PRESET("3", new MultiLangEnumBridge("系统预置", "MemberLogOpTypeEnum_6", "epm-epbs-business")),
    /**
     * The text carries a %s placeholder, and the extra argument "SDK" is passed to the bridge
     * alongside it.
     */
    SDK_ADD("4", new MultiLangEnumBridge("%s接口新增", "MemberLogOpTypeEnum_5", "epm-epbs-business", "SDK")),
    SHARE_ADD("5", new MultiLangEnumBridge("共享新增", "MemberLogOpTypeEnum_3", "epm-epbs-business")),

    UPDATE("6", new MultiLangEnumBridge("页面修改", "MemberLogOpTypeEnum_7", "epm-epbs-business")),
    FILE_UPDATE("7", new MultiLangEnumBridge("文件导入修改", "MemberLogOpTypeEnum_8", "epm-epbs-business")),
    SDK_UPDATE("8", new MultiLangEnumBridge("%s接口修改", "MemberLogOpTypeEnum_9", "epm-epbs-business", "SDK")),
    /**
     * Reuses the same text and resource key as SYS_ADD, so both show the same name and differ only
     * by code "9" versus "1".
     */
    SYS_UPDATE("9", new MultiLangEnumBridge("系统引入", "MemberLogOpTypeEnum_2", "epm-epbs-business")),

    DELETE("10", new MultiLangEnumBridge("成员删除", "MemberLogOpTypeEnum_10", "epm-epbs-business"));

    /**
     * Code strings run from "0" to "10", one per constant.
     */
    private final String number;

    private final MultiLangEnumBridge name;

    MemberLogOpTypeEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}
