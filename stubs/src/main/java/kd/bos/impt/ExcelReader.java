// Stand-in for the host's Excel reader: reads every sheet of an .xlsx workbook with POI and hands each non-empty row on.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelReader {

    /** The stream is read to its end but not closed (the caller owns it). */
    public void read(InputStream in, SheetHandler handler) throws IOException {
        DataFormatter formatter = new DataFormatter();
        Workbook workbook = new XSSFWorkbook(in);
        try {
            for (Sheet sheet : workbook) {
                handler.setSheetName(sheet.getSheetName());
                int count = 0;
                for (Row row : sheet) {
                    Map<Integer, String> data = new LinkedHashMap<>();
                    for (Cell cell : row) {
                        String text = formatter.formatCellValue(cell);
                        if (!text.isEmpty()) {
                            data.put(cell.getColumnIndex(), text);
                        }
                    }
                    if (data.isEmpty()) {
                        continue;
                    }
                    handler.handleRow(new SheetHandler.ParsedRow(handler.isReadOriginalNum() ? row.getRowNum() : count, data));
                    count++;
                    if (handler.isInterrupt()) {
                        return;
                    }
                }
            }
        } finally {
            workbook.close();
        }
    }
}
