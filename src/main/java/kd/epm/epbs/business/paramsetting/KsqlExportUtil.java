/*
 * Builds insert-statement scripts from table rows and can publish them as downloadable temporary
 * files. getKsql picks the columns, asks PreInsDataScriptBuilder for a script and unwraps its
 * "sql" entry. exportKsql rejects an empty result and stores the text as a UTF-8 file in the temp
 * file cache, returning its URL. The overload without a DBRoute uses the EPBS route.
 */
package kd.epm.epbs.business.paramsetting;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.epm.epbs.common.enums.AppDBRouteEnum;

import org.apache.commons.lang.StringUtils;

public class KsqlExportUtil {

    private KsqlExportUtil() {
    }

    /**
     * Builds the name from kd_1.5_, the app number, the table alias and a second-precision local
     * timestamp; for example app "epbs" and alias "t" give kd_1.5_epbs_t_, then fourteen digits,
     * then .sql.
     */
    public static String genKsqlFileName(String appnum,String tableAlis) {
        return "kd_1.5_"+appnum+"_"+tableAlis + "_"
                + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now()) + ".sql";
    }

    /**
     * 导出ksql文件
     *
     * @param table       需要导出的表
     * @param field       导出的字段
     * @param whereFilter 过滤条件
     */
    public static String exportKsql(String table, String field, String whereFilter) {
        String sql = getKsql(table, field, whereFilter);
        // 判断SQL是否为空
        if (StringUtils.isEmpty(sql)) {
            throw new KDBizException(ResManager.loadKDString("导出失败,请检查数据", "KsqlExportUtil_1",
                    "epm-epbs-business"));
        }

        String fileSuffix = ".sql";
        String fileName = table + "_" + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now()) + fileSuffix;

        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8)), 5000);
    }


    /**
     * 通过字段 和where条件获取ksql
     *
     * @param table       需要导出的表
     * @param field       导出的字段
     * @param whereFilter 过滤条件
     */
    public static String getKsql(String table, String field, String whereFilter) {
        return getKsql(AppDBRouteEnum.EPBS.getDbRoute(), table, field, whereFilter);
    }

    /**
     * 通过字段 和where条件获取ksql
     *
     * @param dbRoute     数据连接
     * @param table       需要导出的表
     * @param field       导出的字段
     * @param whereFilter 过滤条件
     */
    public static String getKsql(DBRoute dbRoute, String table, String field, String whereFilter) {
        Objects.requireNonNull(table, "table name cannot be null!");
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        Map<String, Object> map;
        try {
            // A null, empty or "*" field list means every column; the columns are read from the
            // table's metadata and joined with commas.
            if ("*".equals(field) || StringUtils.isEmpty(field)) {
                List<String> columnNames = DB.getColumnNames(dbRoute, table);
                // The table name is upper-cased with Locale.ROOT, so the result does not depend on
                // the server's default locale.
                map = builder.genInsertSQLScript(dbRoute, table.toUpperCase(Locale.ROOT), String.join(",", columnNames), whereFilter, null, null);
            } else {
                map = builder.genInsertSQLScript(dbRoute, table.toUpperCase(Locale.ROOT), field, whereFilter, null, null);
            }
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("导出KSQL失败",
                    "KsqlExportUtil_2",
                    "epm-epbs-business")));
        }


        String sql = (String) map.get("sql");
        if (StringUtils.isEmpty(sql)) {
            return "";
        }
        return sql;
    }


}
