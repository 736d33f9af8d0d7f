/*
 * Stores rows for one segment in a ConcurrentHashMap keyed by ArrayKey and merges rows that share
 * a key. put() overlays non-null values. aggregate() combines numeric values, summing only fields
 * named in the measures map and otherwise letting the newer value replace the stored one. Stored
 * arrays are mutated in place on merge, and clean() empties the segment.
 */
package kd.epm.epbs.business.mservice.bean.store;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class Segment {
    private final ConcurrentHashMap<ArrayKey, Object[]> rows;
    /**
     * Names of measure fields that aggregate() sums. The no-arg constructor gives an empty map and
     * null metadata, so its segments replace values instead of summing them.
     */
    private final Map<String, BizDataModelRequest.SelectField> measures;
    private final RowMeta measureMeta;

    public Segment(Map<String, BizDataModelRequest.SelectField> measures, RowMeta measureMeta) {
        this.measures = measures;
        this.measureMeta = measureMeta;
        rows = new ConcurrentHashMap<>(16);
    }

    public Segment() {
        this.measures = new HashMap<>(8);
        this.measureMeta = null;
        rows = new ConcurrentHashMap<>(16);
    }

    public Map<ArrayKey, Object[]> getRows() {
        return rows;
    }

    /**
     * compute runs the merge atomically per key. The first array for a key is stored as given, and
     * later arrays overwrite it only at non-null positions, e.g. stored [1, null] and incoming
     * [null, 5] give [1, 5]. The loop runs over the stored length, so incoming rows must be at
     * least that long. Null or empty rows are ignored.
     */
    public void put(ArrayKey key, Object[] row) {
        if (null != row && row.length != 0) {
            rows.compute(key, (__, stored) -> {
                if (stored == null) {
                    return row;
                } else {
                    // 新值中非空的项覆盖旧值
                    for (int i = 0; i < stored.length; i++) {
                        if (row[i] != null) {
                            stored[i] = row[i];
                        }
                    }
                    return stored;
                }
            });
        }
    }

    /**
     * The first row for a key is stored as given; later rows merge into it position by position.
     * Example with field amt in measures: stored Long 10 and incoming "5" give 15, and incoming
     * "2.5" gives BigDecimal 12.5. Without amt in measures the result would be 5 or 2.5.
     * Non-numeric incoming values leave the stored value alone.
     */
    public void aggregate(ArrayKey key, Object[] row) {
        if (null == row || row.length == 0) {
            return;
        }
        Object[] stored = rows.putIfAbsent(key, row);
        if (null != stored) {
            for (int i = 0; i < stored.length; i++) {
                String num = D.s(row[i]);
                boolean needAggregate = false;
                String fieldName = "";
                // Summing needs both metadata and a non-empty measures map to resolve position i
                // to a field name.
                if (null != this.measureMeta && !this.measures.isEmpty()) {
                    fieldName = this.measureMeta.getFieldName(i);
                    if (this.measures.containsKey(fieldName)) {
                        needAggregate = true;
                    }
                }

                if (DataSetRowUtil.isNumeric(num)) {
                    Object obj = stored[i];

                    if (obj instanceof BigDecimal) {
                        BigDecimal newVal = getDecimalVal(num, row[i]);
                        if (needAggregate) {
                            stored[i] = newVal.add((BigDecimal) obj);
                        } else {
                            stored[i] = newVal;
                        }
                    } else if (obj instanceof Double) {
                        BigDecimal newVal = getDecimalVal(num, row[i]);
                        if (needAggregate) {
                            stored[i] = newVal.add(BigDecimal.valueOf((Double) obj));
                        } else {
                            stored[i] = newVal;
                        }
                    } else if (obj instanceof Float) {
                        BigDecimal newVal = getDecimalVal(num, row[i]);
                        if (needAggregate) {
                            stored[i] = newVal.add(BigDecimal.valueOf((Float) obj));
                        } else {
                            stored[i] = newVal;
                        }
                    } else if (obj instanceof Long) {
                        // Integral stored values stay integral unless the incoming text has a
                        // decimal point, which switches the result to BigDecimal.
                        if (num.contains(".")) {
                            BigDecimal newVal = getDecimalVal(num, row[i]);
                            if (needAggregate) {
                                stored[i] = newVal.add(BigDecimal.valueOf((Long) obj));
                            } else {
                                stored[i] = newVal;
                            }
                        } else {
                            long newVal = Long.parseLong(num);
                            if (needAggregate) {
                                stored[i] = newVal + (Long) obj;
                            } else {
                                stored[i] = newVal;
                            }
                        }
                    } else if (obj instanceof Integer) {
                        if (num.contains(".")) {
                            BigDecimal newVal = getDecimalVal(num, row[i]);
                            if (needAggregate) {
                                stored[i] = newVal.add(BigDecimal.valueOf((Integer) obj));
                            } else {
                                stored[i] = newVal;
                            }
                        } else {
                            int newVal = Integer.parseInt(num);
                            if (needAggregate) {
                                stored[i] = newVal + (Integer) obj;
                            } else {
                                stored[i] = newVal;
                            }
                        }
                    } else if (obj instanceof String) {
                        String s = String.valueOf(obj);
                        if (DataSetRowUtil.isNumeric(s)) {
                            if (s.contains(".") || num.contains(".")) {
                                BigDecimal newVal = getDecimalVal(num, row[i]);
                                if (needAggregate) {
                                    stored[i] = newVal.add(new BigDecimal(s));
                                } else {
                                    stored[i] = newVal;
                                }
                            } else {
                                long newVal = Long.parseLong(num);
                                if (needAggregate) {
                                    stored[i] = newVal + Long.parseLong(s);
                                } else {
                                    stored[i] = newVal;
                                }
                            }
                        } else if (null == stored[i] || "NULL".equals(stored[i])) {
                            stored[i] = row[i];
                        }
                    } else if (null == stored[i] || "NULL".equals(stored[i])) {
                        stored[i] = row[i];
                    }
                }
            }
        }
    }

    /**
     * The measures map is cleared only when metadata was given. The map passed to the first
     * constructor is held without copying, so the caller's map is emptied as well.
     */
    public void clean() {
        if (!rows.isEmpty()) {
            rows.clear();
        }
        if (this.measureMeta != null) {
            this.measures.clear();
        }
    }

    /**
     * An incoming BigDecimal is reused as is, keeping its scale; anything else is parsed from num.
     */
    public BigDecimal getDecimalVal(String num, Object realVal) {
        if (realVal instanceof BigDecimal) {
            return (BigDecimal) realVal;
        } else {
            return new BigDecimal(num);
        }
    }
}
