// Stand-in helper for the host's dataset engine: hash join of row arrays and "name as alias" field lists.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;

public final class Joins {

    private Joins() {
    }

    /**
     * Pairs of {left, right} in left order, then the unmatched right rows (RIGHT and FULL). An unmatched side is
     * null. Rows match when all key values are equal (numbers by value); a null key matches nothing.
     */
    public static List<Object[][]> join(List<Object[]> left, int[] leftKeys, List<Object[]> right, int[] rightKeys,
                                        JoinType type) {
        Map<List<Object>, List<Integer>> index = new HashMap<>();
        for (int i = 0; i < right.size(); i++) {
            List<Object> key = key(right.get(i), rightKeys);
            if (key != null) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
            }
        }
        boolean[] used = new boolean[right.size()];
        List<Object[][]> pairs = new ArrayList<>();
        for (Object[] l : left) {
            List<Object> key = key(l, leftKeys);
            List<Integer> hits = key == null ? null : index.get(key);
            if (hits != null) {
                for (int i : hits) {
                    used[i] = true;
                    pairs.add(new Object[][]{l, right.get(i)});
                }
            } else if (type == JoinType.LEFT || type == JoinType.FULL) {
                pairs.add(new Object[][]{l, null});
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int i = 0; i < right.size(); i++) {
                if (!used[i]) {
                    pairs.add(new Object[][]{null, right.get(i)});
                }
            }
        }
        return pairs;
    }

    /** The key of a row: its values at the indexes, numbers made comparable by value; null if any is null. */
    public static List<Object> key(Object[] row, int[] indexes) {
        Object[] key = new Object[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            Object v = row[indexes[i]];
            if (v == null) {
                return null;
            }
            if (v instanceof Number) {
                BigDecimal d = (BigDecimal) DataType.BigDecimalType.convertValue(v);
                v = d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
            }
            key[i] = v;
        }
        return Arrays.asList(key);
    }

    /** Groups rows by the values at the indexes (nulls equal), in order of first appearance. */
    public static Map<List<Object>, List<Object[]>> group(List<Object[]> rows, int[] indexes) {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            Object[] key = new Object[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                key[i] = row[indexes[i]];
            }
            groups.computeIfAbsent(Arrays.asList(key), k -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    public static int[] indexes(RowMeta meta, String[] fields) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = meta.getFieldIndex(fields[i].trim(), true);
        }
        return idx;
    }

    /** Splits "name as alias" (any case) into {name, alias}; a bare name is its own alias. */
    public static String[] nameAndAlias(String field) {
        String[] parts = field.trim().split("(?i)\\s+as\\s+");
        return parts.length > 1 ? new String[]{parts[0].trim(), parts[1].trim()} : new String[]{parts[0], parts[0]};
    }

    /** A field of the meta renamed to alias. */
    public static Field renamed(RowMeta meta, int index, String alias) {
        Field f = meta.getField(index);
        return new Field(alias, f.getDataType(), f.isNullable());
    }
}
