/*
 * Writes the requested fields of every row of the entity into a new sheet named after the entity,
 * then stores the workbook in the temporary file cache and returns its URL with the row count. All
 * rows are queried at once; the batches only pace the writing. After each batch the feedback
 * consumer receives the share computed by step and an "exported n/total" message. The workbook is
 * attached to the input while it is built and detached once it is written and closed.
 */
package kd.epm.epbs.business.bd.manage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataResult;
import kd.epm.epbs.business.bd.manage.task.dto.TaskMessage;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Base-data export: the chosen fields of every row of an entity into one sheet (field keys on the first row),
 * in batches that each report their share of the progress. The workbook goes to the temporary file cache.
 */
public class BaseDataDivisionService {

    /**
     * Rows per progress step; the import reuses it for its save batches.
     */
    static final int BATCH = 1000;

    public static DivisionBaseDataResult execute(DivisionBaseDataInput input, Consumer<TaskMessage> feedback, Double max) throws IOException {
        String entity = input.getEntityNumber();
        List<String> fields = input.getFields();
        if (StringUtils.isEmpty(entity) || CollectionUtils.isEmpty(fields)) {
            throw new KDBizException(ResManager.loadKDString("请指定要导出的基础资料和字段。", "BaseDataDivisionService_1", "epm-epbs-business"));
        }
        // A null filter selects every row. The select list is the field keys joined by commas, so
        // each key must be a field the query accepts.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, String.join(",", fields), null);
        XSSFWorkbook workbook = new XSSFWorkbook();
        input.setWorkBook(workbook);
        Sheet sheet = workbook.createSheet(entity);
        Row header = sheet.createRow(0);
        for (int c = 0; c < fields.size(); c++) {
            header.createCell(c).setCellValue(fields.get(c));
        }
        DivisionBaseDataResult result = new DivisionBaseDataResult();
        result.setTotal(rows.size());
        int done = 0;
        // A do-while, so an entity with no rows still makes one pass, writes only the header and
        // reports the full max through step.
        do {
            int end = Math.min(done + BATCH, rows.size());
            for (int r = done; r < end; r++) {
                DynamicObject row = rows.get(r);
                // Sheet row r + 1, because row 0 holds the field keys.
                Row line = sheet.createRow(r + 1);
                for (int c = 0; c < fields.size(); c++) {
                    Object v = row.get(fields.get(c));
                    // Every value is written as text through toString and null becomes an empty
                    // cell, so numbers and dates lose their type in the sheet.
                    line.createCell(c).setCellValue(v == null ? "" : v.toString());
                }
            }
            feedback.accept(new TaskMessage(step(max, done, end, rows.size()),
                    String.format(ResManager.loadKDString("已导出%1$s/%2$s行。", "BaseDataDivisionService_2", "epm-epbs-business"), end, rows.size())));
            done = end;
        } while (done < rows.size());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        result.setUrl(CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(entity + ".xlsx", new ByteArrayInputStream(out.toByteArray()), 3600));
        workbook.close();
        input.setWorkBook(null);
        return result;
    }

    /**
     * The progress of rows from..to of total, out of max, in whole steps that add up to max (all of it when
     * there are no rows).
     */
    static Double step(Double max, int from, int to, int total) {
        if (total == 0) {
            return max;
        }
        // Differences of floored running totals telescope, so the steps of one run sum to
        // floor(max); for max 10 and 2500 rows the three batches give 4, 4 and 2.
        return Math.floor(max * to / total) - Math.floor(max * from / total);
    }
}
