// The host's part: the seed keys that fill what jobs read besides entities, tables and cubes (uploaded files, the
// app's caches, cached datasets), and the host's own schema on the stand-in database.
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.epm.epbs.common.cache.ICache;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;

public final class Seeds {

    private Seeds() {
    }

    /**
     * "files": {url: path of a file, or {sheet: [[cell, ...], ...]} for an .xlsx workbook whose rows are the arrays
     * (row i = array i, null or [] a blank row)}: uploaded files in the temporary file cache at those URLs.
     * "appCache": {"CommonCache" | "TemporaryCache": {key: value}}: the app's shared caches hold just these entries.
     * "cachedDataSets": {cache id: [{field: value}, ...]}: cached datasets, fields as in the first row, typed by its values.
     */
    static void load(JSONObject seed) {
        JSONObject files = seed.getJSONObject("files");
        for (String url : files == null ? new ArrayList<String>() : files.keySet()) {
            Object f = files.get(url);
            byte[] bytes;
            try {
                bytes = f instanceof JSONObject ? workbook((JSONObject) f) : Files.readAllBytes(Paths.get(f.toString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            CacheFactory.getCommonCacheFactory().getTempFileCache().put(url, bytes);
        }
        JSONObject caches = seed.getJSONObject("appCache");
        for (String type : caches == null ? new ArrayList<String>() : caches.keySet()) {
            ICache<String, Object> cache = "CommonCache".equals(type) ? GlobalCacheServiceHelper.getCommonCache()
                    : "TemporaryCache".equals(type) ? GlobalCacheServiceHelper.getTemporaryCache() : null;
            if (cache == null) {
                throw new IllegalArgumentException("unknown app cache: " + type);
            }
            cache.invalidateAll();
            caches.getJSONObject(type).forEach(cache::put);
        }
        JSONObject dataSets = seed.getJSONObject("cachedDataSets");
        for (String id : dataSets == null ? new ArrayList<String>() : dataSets.keySet()) {
            JSONArray rows = dataSets.getJSONArray(id);
            List<Field> fields = new ArrayList<>();
            for (Map.Entry<String, Object> e : (rows.isEmpty() ? new JSONObject() : rows.getJSONObject(0)).entrySet()) {
                fields.add(new Field(e.getKey(), typeOf(e.getValue())));
            }
            CachedDataSet.Builder builder = new CachedDataSet.Builder(id, new RowMeta(fields.toArray(new Field[0])));
            for (int i = 0; i < rows.size(); i++) {
                Object[] values = new Object[fields.size()];
                for (int k = 0; k < values.length; k++) {
                    values[k] = rows.getJSONObject(i).get(fields.get(k).getName());
                }
                builder.append(values);
            }
            builder.build();
        }
    }

    private static DataType typeOf(Object v) {
        return v instanceof Integer ? DataType.IntegerType : v instanceof Long ? DataType.LongType
                : v instanceof Number ? DataType.BigDecimalType : v instanceof Boolean ? DataType.BooleanType
                : v instanceof Date ? DataType.DateType : DataType.StringType;
    }

    /** An .xlsx workbook of the sheets in order; a number, a boolean or text per cell, null an empty cell. */
    private static byte[] workbook(JSONObject sheets) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String name : sheets.keySet()) {
                Sheet sheet = wb.createSheet(name);
                JSONArray rows = sheets.getJSONArray(name);
                for (int r = 0; r < rows.size(); r++) {
                    JSONArray cells = rows.getJSONArray(r);
                    Row row = cells == null || cells.isEmpty() ? null : sheet.createRow(r);
                    for (int c = 0; row != null && c < cells.size(); c++) {
                        Object v = cells.get(c);
                        if (v instanceof Number) {
                            row.createCell(c).setCellValue(((Number) v).doubleValue());
                        } else if (v instanceof Boolean) {
                            row.createCell(c).setCellValue((Boolean) v);
                        } else if (v != null) {
                            row.createCell(c).setCellValue(v.toString());
                        }
                    }
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    /** Makes the host's own schema (stubs' host/schema.sql: statements ending in ";", "--" comment lines). */
    static void hostSchema() {
        try (InputStream in = Seeds.class.getClassLoader().getResourceAsStream("host/schema.sql")) {
            StringBuilder sql = new StringBuilder();
            for (String line : IOUtils.toString(in, StandardCharsets.UTF_8).split("\n")) {
                if (!line.trim().startsWith("--")) {
                    sql.append(line).append('\n');
                }
            }
            for (String statement : sql.toString().split(";")) {
                if (!statement.trim().isEmpty()) {
                    Database.execute(statement, null);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
