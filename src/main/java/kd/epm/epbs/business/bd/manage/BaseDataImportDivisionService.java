/*
 * Reads the uploaded workbook back from the temporary file cache by its URL. The header of the
 * first sheet gives the field keys, and every existing row after it is data. Rows are processed in
 * batches of BaseDataDivisionService.BATCH: stored objects whose numbers appear in the batch are
 * loaded, new objects are made for numbers not found, every named column is copied as formatted
 * text, and the batch is saved and reported through step. Rows with an empty number are recorded
 * in the result's errors instead.
 */
package kd.epm.epbs.business.bd.manage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataResult;
import kd.epm.epbs.business.bd.manage.task.dto.TaskMessage;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Base-data import: the rows of the first sheet of an uploaded workbook (field keys on the first row, "number"
 * among them) into the entity, updating the row of the same number or adding one, saved in batches that each
 * report their share of the progress. Rows without a number are refused.
 */
public class BaseDataImportDivisionService {

    public static DivisionBaseDataResult execute(DivisionBaseDataInput input, Consumer<TaskMessage> feedback, Double max) throws IOException {
        String entity = input.getEntityNumber();
        InputStream in = StringUtils.isEmpty(input.getWorkBookData()) ? null
                : CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(input.getWorkBookData());
        if (StringUtils.isEmpty(entity) || in == null) {
            throw new KDBizException(ResManager.loadKDString("请上传要导入的基础资料文件。", "BaseDataImportDivisionService_1", "epm-epbs-business"));
        }
        XSSFWorkbook workbook;
        try {
            workbook = new XSSFWorkbook(in);
        } finally {
            // Closing in finally frees the uploaded stream whether or not the workbook can be
            // parsed.
            in.close();
        }
        input.setWorkBook(workbook);
        DataFormatter formatter = new DataFormatter();
        Sheet sheet = workbook.getSheetAt(0);
        List<String> fields = new ArrayList<>();
        Row header = sheet.getRow(0);
        if (header != null) {
            // getLastCellNum is one past the last cell index (or -1 for a row without cells).
            // Blank header cells are kept as empty keys, so a key's list index stays equal to its
            // column index.
            for (int c = 0; c < header.getLastCellNum(); c++) {
                Cell cell = header.getCell(c);
                fields.add(formatter.formatCellValue(cell).trim());
            }
        }
        // Matched after trimming and case-sensitively, so a header " number " counts but "Number"
        // does not.
        int numberCol = fields.indexOf("number");
        if (numberCol < 0) {
            throw new KDBizException(ResManager.loadKDString("导入文件缺少编码（number）列。", "BaseDataImportDivisionService_2", "epm-epbs-business"));
        }
        List<Row> rows = new ArrayList<>();
        // getLastRowNum is the zero-based index of the last row, hence <=. Rows never created in
        // the sheet come back null and are skipped.
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            if (sheet.getRow(r) != null) {
                rows.add(sheet.getRow(r));
            }
        }
        DivisionBaseDataResult result = new DivisionBaseDataResult();
        result.setTotal(rows.size());
        int done = 0;
        do {
            int end = Math.min(done + BaseDataDivisionService.BATCH, rows.size());
            List<Row> batch = rows.subList(done, end);
            List<String> numbers = new ArrayList<>();
            for (Row row : batch) {
                // A missing cell formats as an empty string, so that row becomes a missing-number
                // error below.
                numbers.add(formatter.formatCellValue(row.getCell(numberCol)).trim());
            }
            Map<String, DynamicObject> stored = new HashMap<>();
            // One load per batch, keyed by number. If storage holds a number twice, the object met
            // later replaces the earlier one in the map.
            for (DynamicObject o : BusinessDataServiceHelper.load(entity, String.join(",", fields), new QFilter[]{new QFilter("number", "in", numbers)})) {
                stored.put(o.getString("number"), o);
            }
            List<DynamicObject> save = new ArrayList<>();
            for (int i = 0; i < batch.size(); i++) {
                if (numbers.get(i).isEmpty()) {
                    result.getErrors().add(String.format(ResManager.loadKDString("第%s行缺少编码。", "BaseDataImportDivisionService_3", "epm-epbs-business"),
                            batch.get(i).getRowNum() + 1));
                    continue;
                }
                // A new object is kept in the map, so a number repeated within one batch reuses
                // that object and the values of its last row win.
                DynamicObject o = stored.computeIfAbsent(numbers.get(i), n -> BusinessDataServiceHelper.newDynamicObject(entity));
                for (int c = 0; c < fields.size(); c++) {
                    // Columns with a blank header are skipped; every other value is set as the
                    // cell's formatted text.
                    if (!fields.get(c).isEmpty()) {
                        o.set(fields.get(c), formatter.formatCellValue(batch.get(i).getCell(c)));
                    }
                }
                save.add(o);
            }
            SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
            // saved grows by the rows passed to this batch's save call, so refused rows are not
            // counted.
            result.setSaved(result.getSaved() + save.size());
            feedback.accept(new TaskMessage(BaseDataDivisionService.step(max, done, end, rows.size()),
                    String.format(ResManager.loadKDString("已导入%1$s/%2$s行。", "BaseDataImportDivisionService_4", "epm-epbs-business"), end, rows.size())));
            done = end;
        } while (done < rows.size());
        workbook.close();
        input.setWorkBook(null);
        return result;
    }
}
