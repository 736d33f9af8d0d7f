// Stand-in for the host's Excel sheet handler: told each row of each sheet by ExcelReader.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {

    private String sheetName;
    private boolean readOriginalNum;
    private boolean interrupt;

    public abstract void handleRow(ParsedRow row);

    public String getSheetName() {
        return sheetName;
    }

    void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    /** True: rows carry their own row index in the sheet; false: the count of non-empty rows read before. */
    public void setReadOriginalNum(Boolean readOriginalNum) {
        this.readOriginalNum = Boolean.TRUE.equals(readOriginalNum);
    }

    boolean isReadOriginalNum() {
        return readOriginalNum;
    }

    /** Set true to stop the reader after the current row. */
    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    boolean isInterrupt() {
        return interrupt;
    }

    /** One non-empty row: cell texts by column index. */
    public static class ParsedRow {

        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public int getRowNum() {
            return rowNum;
        }
    }
}
