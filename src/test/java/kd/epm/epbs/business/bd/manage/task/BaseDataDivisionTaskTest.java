/*
 * Runs the task through the host twice. The export run yields a temp-file-cache URL of a workbook,
 * which the test opens with POI and edits: it renames one currency, adds JPY and adds a row
 * without a number. It then stores the workbook under a new URL and runs the import with that URL.
 * Finally it checks the import counts and errors and the stored currencies. A second test feeds an
 * inline workbook whose header has a null cell.
 */
package kd.epm.epbs.business.bd.manage.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Main;
import kd.epm.epbs.business.MiscRun;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;

/** The currencies of jobs/f16 exported to a workbook, the workbook edited and imported back, as the host runs the task. */
class BaseDataDivisionTaskTest {

    /**
     * The task class name is passed after "task" on the host command line.
     */
    static final String TASK = BaseDataDivisionTask.class.getName();

    @Test
    void exportThenImport(@TempDir Path dir) throws Exception {
        JSONObject export = MiscRun.run("f16/seed.json", "f16/export.json", "task", TASK);
        // The task's own result arrives as a JSON string inside the dump's "result" object, so it
        // is parsed a second time.
        JSONObject exported = JSON.parseObject(export.getJSONObject("result").getString("result"));
        assertTrue(exported.getBooleanValue("success"));
        assertEquals("基础资料导出服务执行完毕。", exported.getString("message"));
        JSONArray progress = export.getJSONArray("progress");
        // The last progress entry must be 100, i.e. the run reported completion.
        assertEquals(100, progress.getJSONObject(progress.size() - 1).getIntValue("percent"));
        TempFileCache files = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String url;
        // The workbook is read back from the cache under the exported URL; try-with-resources
        // closes both the workbook and the buffer.
        try (XSSFWorkbook wb = new XSSFWorkbook(files.getInputStream(exported.getJSONObject("result").getString("url")));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet s = wb.getSheetAt(0);
            // Row 0 is the header and rows 1 and 2 hold the two seeded currencies; cells() needs
            // text cells, so precision must have been exported as text.
            assertEquals("number|name|precision", cells(s.getRow(0)));
            assertEquals("USD|Dollar|2", cells(s.getRow(2)));
            // This renames the currency in row 1, which the final check shows is CNY.
            s.getRow(1).getCell(1).setCellValue("Renminbi");
            Row jpy = s.createRow(3);
            jpy.createCell(0).setCellValue("JPY");
            jpy.createCell(1).setCellValue("Yen");
            // Sheet row 4, the fifth row, gets only a name; it is the row the import must reject
            // as row 5.
            s.createRow(4).createCell(1).setCellValue("no number");
            wb.write(out);
            url = files.saveAsUrl("currency.xlsx", new ByteArrayInputStream(out.toByteArray()), 60);
        }
        JSONObject input = new JSONObject();
        // The task input is a JSON string nested inside the file's "input" field, so the URL is
        // spliced into that inner text.
        input.put("input", "{\"input\": {\"type\": \"import\", \"entityNumber\": \"epbs_currency\", \"workBookData\": \"" + url + "\"}}");
        Path in = dir.resolve("import.json");
        Files.write(in, input.toJSONString().getBytes(StandardCharsets.UTF_8));
        // Main.run is called directly because the input file is already written; a RunFailed here
        // fails the test.
        JSONObject imported = JSON.parseObject(Main.run(new String[] {"--data", "src/test/resources/jobs/f16/seed.json", "--dump", "task", TASK, in.toString()}));
        JSONObject result = JSON.parseObject(imported.getJSONObject("result").getString("result")).getJSONObject("result");
        // Four data rows are read (CNY, USD, JPY and the numberless row); three are saved and the
        // fifth sheet row is reported.
        assertEquals(JSON.parseObject("{\"errors\":[\"第5行缺少编码。\"],\"saved\":3,\"total\":4}"), result);
        StringBuilder rows = new StringBuilder();
        for (Object o : imported.getJSONObject("entities").getJSONArray("epbs_currency")) {
            JSONObject r = (JSONObject) o;
            rows.append(r.getString("number")).append('=').append(r.getString("name")).append(' ');
        }
        // CNY has the new name, USD is unchanged and JPY is added, in stored order.
        assertEquals("CNY=Renminbi USD=Dollar JPY=Yen ", rows.toString());
    }

    /** A header cell left empty: the columns after it are still read under their own keys. */
    @Test
    void importReadsColumnsAfterAnEmptyHeaderCell() {
        // The inline seed places a workbook at tempfile/currency.xlsx; its header's second cell is
        // null and the name sits in the third column.
        JSONObject imported = MiscRun.run("{'files': {'tempfile/currency.xlsx': {'currency': [['number', null, 'name'], ['CNY', 'note', 'Renminbi']]}}}",
                "f16/import.json", "task", TASK);
        assertEquals("Renminbi", imported.getJSONObject("entities").getJSONArray("epbs_currency").getJSONObject(0).getString("name"));
    }

    /**
     * Joins the text of the row's defined cells with "|"; POI's row iteration skips undefined
     * cells, and getStringCellValue throws on a numeric cell.
     */
    static String cells(Row row) {
        StringBuilder sb = new StringBuilder();
        row.forEach(c -> sb.append(sb.length() == 0 ? "" : "|").append(c.getStringCellValue()));
        return sb.toString();
    }
}
