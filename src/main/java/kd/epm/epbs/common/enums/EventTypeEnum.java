/*
 * Names the sources of values by a letter and a numeric code packed into each constant's name and
 * read back from it. Lookups scan for a matching letter or code and return null when none matches.
 */
package kd.epm.epbs.common.enums;

/**
 * Where a value written to a model came from. The constant name is the letter type followed by
 * the numeric code that cube data carries in its source measure (e.g. C1: type "C", code 1).
 */
public enum EventTypeEnum {
    U0(new MultiLangEnumBridge("手工录入", "EventTypeEnum_0", "epm-epbs-common")),
    C1(new MultiLangEnumBridge("规则计算", "EventTypeEnum_1", "epm-epbs-common")),
    S6(new MultiLangEnumBridge("数据集成", "EventTypeEnum_6", "epm-epbs-common")),
    D7(new MultiLangEnumBridge("数据删除", "EventTypeEnum_7", "epm-epbs-common")),
    E11(new MultiLangEnumBridge("业务数据导入", "EventTypeEnum_11", "epm-epbs-common")),
    L12(new MultiLangEnumBridge("配置规则", "EventTypeEnum_12", "epm-epbs-common")),
    X14(new MultiLangEnumBridge("规则数据集", "EventTypeEnum_14", "epm-epbs-common"));

    private final MultiLangEnumBridge eventName;

    EventTypeEnum(MultiLangEnumBridge eventName) {
        this.eventName = eventName;
    }

    public String getType() {
        // The first character of the name, for example "C" for C1 and "E" for E11.
        return name().substring(0, 1);
    }

    public int getCode() {
        // The rest of the name read as a number, for example 11 for E11 and 0 for U0.
        return Integer.parseInt(name().substring(1));
    }

    public String getEventName() {
        return eventName.loadKDString();
    }

    /** Manual input and deletes leave no trace log behind them. */
    public boolean isNeedLogTrace() {
        // True for C1, S6, E11, L12 and X14.
        return this != U0 && this != D7;
    }

    public static EventTypeEnum getEventTypeEnumByType(String type) {
        for (EventTypeEnum e : values()) {
            // The letters are distinct across constants, so at most one matches; "Z" gives null.
            if (e.getType().equals(type)) {
                return e;
            }
        }
        return null;
    }

    public static EventTypeEnum getEventTypeEnumByCode(int code) {
        for (EventTypeEnum e : values()) {
            // The codes 0, 1, 6, 7, 11, 12 and 14 are distinct; for example, 12 gives L12 and 2
            // gives null.
            if (e.getCode() == code) {
                return e;
            }
        }
        return null;
    }
}
