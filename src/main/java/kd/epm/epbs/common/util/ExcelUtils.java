package kd.epm.epbs.common.util;

/**
 * Converts between Excel cell names and 1-based column and row numbers.
 */
public class ExcelUtils {

    /**
     * xy2Pos(2, 3) gives "B3"; xy2Pos(27, 1) gives "AA1".
     */
    public static String xy2Pos(int col, int row) {
        StringBuilder letters = new StringBuilder();
        for (int c = col; c > 0; c = (c - 1) / 26) {
            letters.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return letters.toString() + row;
    }

    /**
     * "B" gives 2, "aa" gives 27.
     */
    public static int colIndex(String letters) {
        int col = 0;
        for (char ch : letters.toUpperCase().toCharArray()) {
            col = col * 26 + (ch - 'A' + 1);
        }
        return col;
    }
}
