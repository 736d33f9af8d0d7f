/*
 * Names the fixed fact-table columns, each pairing a localized display name with its column code,
 * and derives a detail-measure name by appending a suffix to a common measure name.
 */
package kd.epm.epbs.business.olap;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * title: 事实表字段定义<br>
 */
public enum  FacTabFieldDefEnum {
    /**
     * 金额字段FMONEY
     */
    FIELD_MONEY(new MultiLangEnumBridge("金额字段","FacTabFieldDefEnum_1","epm-epbs-business"), "FMONEY"),

    /**
     * 数据来源FSOURCE
     */
    FIELD_SOURCE( new MultiLangEnumBridge("数据来源","FacTabFieldDefEnum_2","epm-epbs-business"),"FSOURCE"),

    /**
     * 报表锁定FLOCK
     */
    FIELD_LOCK( new MultiLangEnumBridge("报表锁定","FacTabFieldDefEnum_3","epm-epbs-business"),"FLOCK")
    ;
    private String field;
    private MultiLangEnumBridge name;

    FacTabFieldDefEnum(MultiLangEnumBridge name, String field) {
        this.name = name;
        this.field = field;
    }

    public String getField() {
        return field;
    }

    public String getName(){
        // The display name is looked up again through the language bridge on each call.
        return name.loadKDString();
    }

    // 明细度量后缀常量
    public static final String SOURCE_MEASURE_SUFFIX = "__src";

    /**
     * 返回明细度量名称
     * @param measure 公共度量名称（如 pec_10020）
     * @return 明细度量名称（如 pec_10020__src）
     */
    public static String getSourceMeasureName(final String measure) {
        return measure + SOURCE_MEASURE_SUFFIX;
    }

    /**
     * 判断某个度量名称是否是明细度量
     * @param name 度量名称
     * @return 是否以明细度量后缀结尾
     */
    public static boolean isSourceMeasure(final String name) {
        // A null name counts as not a detail measure rather than throwing.
        return name != null && name.endsWith(SOURCE_MEASURE_SUFFIX);
    }
}
