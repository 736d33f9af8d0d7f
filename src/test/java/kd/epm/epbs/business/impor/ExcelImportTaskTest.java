/*
 * Runs an Excel import end to end. The test writes .xlsx workbooks with POI, stores them in the
 * temp file cache, and passes their URLs to host Main as a "task" run of MemberImportTask. The
 * task gets a MemberHandler from getExcelImportHandler. That handler turns each book's rows into
 * number/name maps in its context's list and attaches a ValidResult to every book. customData then
 * copies that list into the response under "imported". A second test opens the import form on a
 * recording View and checks the single showForm entry it leaves.
 */
package kd.epm.epbs.business.impor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Main;
import host.View;
import kd.bos.cache.CacheFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.impor.ExcelImportPageHelper;
import kd.epm.epbs.business.model.impor.ImportContext;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** Member rows imported from .xlsx files written here with POI, through ExcelImportTask as the host runs it. */
class ExcelImportTaskTest {

    /** Template: columns "number", "name"; header keys on row 2, data from row 4. */
    public static class MemberContext extends ImportContext<Map<String, String>> {
        /**
         * Keys "0" and "1" are column positions. LinkedHashMap keeps "number" before "name" in the
         * order the template lists them.
         */
        @Override
        protected Map<String, Header> getDefaultHeaderData() {
            Map<String, Header> m = new LinkedHashMap<>();
            m.put("0", new Header("number"));
            m.put("1", new Header("name"));
            return m;
        }
    }

    /** Rows become number/name maps; a row without a name is reported under its number. */
    public static class MemberHandler extends ExcelImportHandler<Map<String, String>, MemberContext> {
        MemberHandler() {
            super(new MemberContext());
        }

        @Override
        public void execute(List<WorkBookData> books) {
            for (WorkBookData book : books) {
                // Inverts the book's head map (column index to key) into key to index, so the
                // lookups below find "number" and "name" wherever those columns sit in the sheet.
                Map<String, Integer> cols = new LinkedHashMap<>();
                book.getHeadMap().forEach((i, key) -> cols.put(key, i));
                // Keyed by number, so two nameless rows with the same number leave one entry,
                // because Map.put overwrites.
                Map<String, String> errors = new LinkedHashMap<>();
                for (Map<Integer, String> row : book.getRows()) {
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("number", row.get(cols.get("number")));
                    m.put("name", row.get(cols.get("name")));
                    // A row written as ("E2", null) has no cell 1, so its name reads null. It goes
                    // to errors as {E2=no name} and is not added to the imported list.
                    if (m.get("name") == null) {
                        errors.put(m.get("number"), "no name");
                    } else {
                        getContext().getExcelDataList().add(m);
                    }
                }
                // Every book gets a ValidResult, even with no errors, which is why the second
                // book's map prints as "{}".
                ValidResult<String> result = new ValidResult<>();
                result.setValidResultMap(errors);
                book.setValidResult(result);
            }
        }
    }

    public static class MemberImportTask extends ExcelImportTask {
        @Override
        protected ExcelImportHandler<?, ?> getExcelImportHandler(Map<String, Object> requestData) {
            // A new handler, and so a new MemberContext with an empty list, is made for each
            // request.
            return new MemberHandler();
        }

        @Override
        protected void customData(Map<String, Object> data, ExcelImportHandler<?, ?> handler) {
            // Exposes the context's accumulated rows in the response data, where the test reads
            // them back as "imported".
            data.put("imported", handler.getContext().getExcelDataList());
        }
    }

    /** An uploaded workbook: title, names and keys rows, a note row, then the data rows; plus a hidden sheet. */
    static String upload(String... numberNamePairs) throws Exception {
        // Try-with-resources closes both the workbook and the byte stream once the URL is
        // returned.
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet s = wb.createSheet("members");
            // Rows 0 to 3 are the title, display names, the keys that match MemberContext's
            // headers, and a note, so data starts at row 4.
            String[][] top = {{"Members"}, {"Number", "Name"}, {"number", "name"}, {"* required"}};
            int r = 0;
            for (String[] cells : top) {
                Row row = s.createRow(r++);
                for (int c = 0; c < cells.length; c++) {
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
            // Arguments are consumed two at a time, so callers pass an even count: number, then
            // name.
            for (int i = 0; i < numberNamePairs.length; i += 2) {
                Row row = s.createRow(r++);
                row.createCell(0).setCellValue(numberNamePairs[i]);
                // A null name leaves cell 1 absent rather than writing an empty string.
                if (numberNamePairs[i + 1] != null) {
                    row.createCell(1).setCellValue(numberNamePairs[i + 1]);
                }
            }
            // A second sheet with the "_SYS_HIDEN_" prefix holds a value on row 5. The expected
            // "imported" list contains none of its content.
            wb.createSheet("_SYS_HIDEN_enum").createRow(5).createCell(0).setCellValue("ignored");
            wb.write(out);
            // Stores the bytes in the temp file cache with 3600 as the lifetime argument and
            // returns the URL that the task downloads.
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl("members.xlsx", new ByteArrayInputStream(out.toByteArray()), 3600);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void twoWorkbooksImported(@TempDir Path dir) throws Exception {
        Map<String, Object> input = new LinkedHashMap<>();
        // Two workbooks: the first has E1/North and a nameless E2, the second has E3/South.
        input.put("excelUrlList", Arrays.asList(upload("E1", "North", "E2", null), upload("E3", "South")));
        Path in = dir.resolve("input.json");
        // Main.run takes its input as a file path, so the request map is written as UTF-8 JSON
        // into the JUnit temp directory.
        Files.write(in, JSON.toJSONString(input).getBytes(StandardCharsets.UTF_8));
        // The handler's data sits two levels down, under result.result of the run's JSON output.
        JSONObject result = JSON.parseObject(Main.run(new String[] {"task", MemberImportTask.class.getName(), in.toString()}))
                .getJSONObject("result").getJSONObject("result");
        // the second file is read too (e.g. not every stream closed after the first file)
        assertNull(result.get("error"));
        // Only named rows appear, in book order then row order: E1 from the first file, E3 from
        // the second.
        assertEquals("[{\"number\":\"E1\",\"name\":\"North\"},{\"number\":\"E3\",\"name\":\"South\"}]", result.getString("imported"));
        // validResultMap arrives as a serialized string. ObjectSerialUtil turns it back into a map
        // keyed by book index, here 0 and 1.
        Map<Integer, ValidResult<String>> valid = (Map<Integer, ValidResult<String>>) ObjectSerialUtil.deSerializedBytes(result.getString("validResultMap"));
        assertEquals("{E2=no name}", valid.get(0).getValidResultMap().toString());
        assertEquals("{}", valid.get(1).getValidResultMap().toString());
    }

    @Test
    void importFormOpened() {
        FormShowParameter p = new FormShowParameter();
        // The expected record shows form "abc_import" opened for a page whose form id is
        // "abc_member".
        p.setFormId("abc_member");
        View view = new View(p);
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(view);
        // The lambda edits the show parameter before it is shown, which is why customParams
        // carries dim=Entity.
        ExcelImportPageHelper.openImportForm(plugin, "my.ImportPlugin", "Members", sp -> sp.setCustomParam("dim", "Entity"));
        // The caption gets the "-导入" suffix, the plugin class name is added as a custom plugin,
        // and the callback is "cb_import" on the calling plugin's class.
        assertEquals("[{showForm={formId=abc_import, caption=Members-导入, showType=Modal, customParams={dim=Entity}, "
                + "custPlugins=[my.ImportPlugin], closeCallBack=" + plugin.getClass().getName() + "#cb_import}}]", view.getRecord().toString());
    }
}
