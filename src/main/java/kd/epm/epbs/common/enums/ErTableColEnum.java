/*
 * Describes the system columns of business-model tables by code, label, type, length and primary
 * flag. toMap turns each column into the map that a table definition takes as one detail row.
 */
package kd.epm.epbs.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * System columns of business-model tables: the key, who and when, where the data came from, and the extra
 * columns of some model kinds. toMap gives the column as a table-definition detail.
 */
public enum ErTableColEnum {
    /**
     * The only primary column, so toMap marks it required and sets isprimary to "Y".
     */
    ID("fid", "ID", DbFieldDateTypeEnum.BIGINT, 0, true),
    CREATOR("fcreator", "创建人", DbFieldDateTypeEnum.BIGINT, 0, false),
    CREATETIME("fcreatetime", "创建时间", DbFieldDateTypeEnum.DATETIME, 0, false),
    MODIFIER("fmodifier", "修改人", DbFieldDateTypeEnum.BIGINT, 0, false),
    MODIFYTIME("fmodifytime", "修改时间", DbFieldDateTypeEnum.DATETIME, 0, false),
    SOURCETYPE("fsourcetype", "数据源类型", DbFieldDateTypeEnum.VARCHAR, 100, false),
    SOURCESYSTEM("fsourcesystem", "数据源系统", DbFieldDateTypeEnum.VARCHAR, 100, false),
    COLLECTTASK("fcollecttask", "采集任务", DbFieldDateTypeEnum.VARCHAR, 100, false),
    BATCHNO("fbatchno", "批次号", DbFieldDateTypeEnum.VARCHAR, 100, false),
    COLLECTTIME("fcollecttime", "采集时间", DbFieldDateTypeEnum.DATETIME, 0, false),
    /**
     * A length of 0 adds no "datalen" key, so decimal and datetime columns leave their length to
     * the column type.
     */
    FMONEY("fmoney", "金额", DbFieldDateTypeEnum.DECIMAL, 0, false),
    FTRANSDIRECTION("ftransdirection", "借贷方向", DbFieldDateTypeEnum.VARCHAR, 10, false),
    FBOOKEDDATE("fbookeddate", "记账日期", DbFieldDateTypeEnum.DATETIME, 0, false),
    FRULEVERSION("fruleversion", "规则版本", DbFieldDateTypeEnum.VARCHAR, 100, false),
    FCDCTASKID("fcdctaskid", "采集任务ID", DbFieldDateTypeEnum.BIGINT, 0, false),
    FDELETED_FLAG_CK("fdeleted_flag_ck", "删除标记", DbFieldDateTypeEnum.VARCHAR, 1, false);

    private final String code;
    private final String name;
    private final DbFieldDateTypeEnum type;
    private final int length;
    private final boolean primary;

    ErTableColEnum(String code, String name, DbFieldDateTypeEnum type, int length, boolean primary) {
        this.code = code;
        this.name = name;
        this.type = type;
        this.length = length;
        this.primary = primary;
    }

    public String getCode() {
        return code;
    }

    /** The column as a detail of a table definition, with the keys the model-table details use. */
    public Map<String, Object> toMap() {
        // A new map is built on each call, so callers can add or change keys without affecting
        // other columns' details.
        Map<String, Object> detail = new HashMap<>(16);
        detail.put("srcfield", code);
        detail.put("field", code);
        detail.put("content", name);
        // Stores the column type's lower-case number, for example "bigint" for fid.
        detail.put("datatype", type.getNumber());
        if (length > 0) {
            // For example, fsourcetype gives 100 and fdeleted_flag_ck gives 1.
            detail.put("datalen", length);
        }
        detail.put("required", primary);
        // For example, fid gives required true and "Y", while every other column gives false and
        // "N".
        detail.put("isprimary", primary ? "Y" : "N");
        // No system column is marked unique.
        detail.put("isunique", false);
        detail.put("remark", name);
        return detail;
    }
}
