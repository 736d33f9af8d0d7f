/*
 * Carries two report settings with defaults: a member-count limit of 5000 and a display range of
 * ALL. Setters replace them without checks, and since maxMemberSize is an Integer,
 * setMaxMemberSize can store null.
 */
package kd.epm.epbs.business.model.dimension.bean;

import java.io.Serializable;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * @Description EMR01后台参数
 */
public class DimensionEMR01Param implements Serializable {
    private static final long serialVersionUID = -8180056164221524457L;

    /**
     * 报表展现时的最大成员量
     */
    private Integer maxMemberSize = 5000;

    /**
     * 展现范围，默认为：所有下级
     */
    private DisplayTypeEnum displaytype = DisplayTypeEnum.ALL;

    public Integer getMaxMemberSize() {
        return maxMemberSize;
    }

    public void setMaxMemberSize(Integer maxMemberSize) {
        this.maxMemberSize = maxMemberSize;
    }

    public DisplayTypeEnum getDisplaytype() {
        return displaytype;
    }

    public void setDisplaytype(DisplayTypeEnum displaytype) {
        this.displaytype = displaytype;
    }

    /**
     * Each range pairs a multi-language label, resolved through MultiLangEnumBridge from its
     * resource key and project, with a fixed integer index: ALL is 50 and DIRECTSUB_EXCLUDE is 20.
     */
    public enum DisplayTypeEnum {
        ALL(new MultiLangEnumBridge("所有下级_含自己", "RangeEnum_5", "epm-epbs-common"), 50),
        DIRECTSUB_EXCLUDE(new MultiLangEnumBridge("直接下级_不含自己", "RangeEnum_2", "epm-epbs-common"), 20);

        private MultiLangEnumBridge bridge;

        private int index;

        DisplayTypeEnum(MultiLangEnumBridge bridge, int index) {
            this.bridge = bridge;
            this.index = index;
        }

        public MultiLangEnumBridge getBridge() {
            return bridge;
        }

        public int getIndex() {
            return index;
        }
    }
}
