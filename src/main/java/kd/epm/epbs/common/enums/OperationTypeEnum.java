/*
 * Pairs each logged operation with its default wording and resource key. getName loads the text in
 * the current language from project epm-epbs-common on each call.
 */
package kd.epm.epbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Operations written to the operation log.
 */
public enum OperationTypeEnum {
    SAVE("保存", "OperationTypeEnum_0"),
    UPDATE("修改", "OperationTypeEnum_1");

    private final String name;
    private final String key;

    OperationTypeEnum(String name, String key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return ResManager.loadKDString(name, key, "epm-epbs-common");
    }
}
