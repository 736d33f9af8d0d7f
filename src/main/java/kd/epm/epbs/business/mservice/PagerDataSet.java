/*
 * Rows arrive through add, which filters plain rows, or addAndGroup, which merges each row into
 * its group and sums its measures into that group's row. Reads go through getDataByPage, which
 * copies one page, optionally re-laid to another RowMeta. Rows are shared through a synchronized
 * list, while the group map is touched only in the synchronized addAndGroup and in deleteAllDump.
 * The consumer, producer and dump methods only flip a flag, return false or do nothing, so callers
 * written for an asynchronous store run unchanged. deleteAllDump empties both the rows and the
 * groups.
 */
package kd.epm.epbs.business.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.bean.store.ArrayKey;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

/**
 * Rows of one query result kept for paging. Rows are added (filtered in memory, or grouped with
 * their measures summed) and pages are cut from them. Adds run on the caller's thread, so the
 * producer and consumer waits return at once (false = no timeout); nothing is dumped to disk.
 */
public class PagerDataSet {

    private final RowMeta rowMeta;
    /**
     * Every access is wrapped in synchronization, and getDataByPage also locks the list itself so
     * that the size and the subList it takes agree.
     */
    private final List<Object[]> rows = Collections.synchronizedList(new ArrayList<>(64));
    /**
     * Each value is the same array that was added to rows, so summing into it updates the row that
     * pages return. Insertion order matches the order groups first appeared.
     */
    private final Map<ArrayKey, Object[]> groups = new LinkedHashMap<>(64);
    /**
     * A value of -1 means no total was set, and getTotal then counts the kept rows.
     */
    private int total = -1;
    private int dumpSize = 0;
    private boolean consumerStarted = false;

    public PagerDataSet(RowMeta rowMeta) {
        this(rowMeta, null, null);
    }

    /**
     * A data set for grouped adds; the group and measure columns come with each addAndGroup.
     */
    public PagerDataSet(RowMeta rowMeta, String[] groupFields, String[] measureFields) {
        // The group and measure field names are not kept; addAndGroup receives column indexes
        // instead.
        this.rowMeta = rowMeta;
    }

    public void add(Object[] values) {
        rows.add(values);
    }

    /**
     * Adds the row when it passes the filters; empty filters or a closed memory filter let every
     * row pass.
     */
    public void add(Object[] values, List<QFilter> filters, boolean emptyFilter, boolean closeMemFilter) {
        // A row is kept when any of these holds. DataSetRowUtil.filter runs only when filters are
        // present and neither flag is set.
        if (emptyFilter || closeMemFilter || null == filters || filters.isEmpty()
                || DataSetRowUtil.filter(values, filters, rowMeta, emptyFilter)) {
            rows.add(values);
        }
    }

    /**
     * Adds a row passing the filters to its group (the values at groupMapping) and sums the
     * measures at measureMapping into it; the other columns of a group stay null.
     */
    public synchronized void addAndGroup(Object[] values, List<QFilter> filters, boolean emptyFilter,
                                         int[] groupMapping, int[] measureMapping) {
        // This is the reverse of add's test, without closeMemFilter: only a row that the filters
        // reject is dropped.
        if (!emptyFilter && null != filters && !filters.isEmpty()
                && !DataSetRowUtil.filter(values, filters, rowMeta, emptyFilter)) {
            return;
        }
        String[] key = new String[groupMapping.length];
        for (int i = 0; i < groupMapping.length; i++) {
            // Keys compare as strings, so Integer 1 and "1" fall into the same group and a null
            // value becomes "null". A negative mapping leaves a null slot in the key.
            key[i] = groupMapping[i] >= 0 ? String.valueOf(values[groupMapping[i]]) : null;
        }
        ArrayKey arrayKey = new ArrayKey(key);
        Object[] row = groups.get(arrayKey);
        if (null == row) {
            // The group row is as wide as the input row, with only the group columns copied; every
            // other non-measure column stays null.
            row = new Object[values.length];
            for (int idx : groupMapping) {
                if (idx >= 0) {
                    row[idx] = values[idx];
                }
            }
            groups.put(arrayKey, row);
            // A group is added to rows once, on first sight, so the page order is the order in
            // which groups first appeared.
            rows.add(row);
        }
        for (int idx : measureMapping) {
            if (idx >= 0 && null != values[idx]) {
                // The value is parsed from its text, so numbers of any type and numeric strings
                // are summed, while non-numeric text throws NumberFormatException. For example,
                // 1.5 then 2 gives 3.5.
                BigDecimal v = new BigDecimal(values[idx].toString());
                // Null measures are skipped, so a group whose measures were all null keeps a null
                // there, not 0.
                row[idx] = null == row[idx] ? v : new BigDecimal(row[idx].toString()).add(v);
            }
        }
    }

    public void consumer() {
        // Only sets the flag; no consumer thread is started.
        consumerStarted = true;
    }

    public boolean isConsumerStarted() {
        return consumerStarted;
    }

    /** @return true on timeout; adds are synchronous, so never */
    public boolean producerAwaitTermination(long seconds) {
        return false;
    }

    public void producerStop() throws InterruptedException {
        // Resets the flag set by consumer(); nothing here blocks or throws.
        consumerStarted = false;
    }

    /** @return true on timeout; adds are synchronous, so never */
    public boolean consumerAwait(long seconds) {
        return false;
    }

    /**
     * The rows of a page (pages count from 1).
     */
    public List<Object[]> getDataByPage(int page, int size) {
        synchronized (rows) {
            // The start is computed in long so that a large page times size cannot overflow. For
            // example, page 3 of size 10 starts at row 20. Page 0 or below is treated as page 1,
            // and a size below 1 returns every row.
            long start = size < 1 ? 0L : (long) (Math.max(page, 1) - 1) * size;
            // A start past the end is clamped to the size, which yields an empty page.
            int from = (int) Math.min(start, rows.size());
            int to = size < 1 ? rows.size() : (int) Math.min((long) from + size, rows.size());
            // The page is copied, so later adds or clears do not reach the returned list.
            return new ArrayList<>(rows.subList(from, to));
        }
    }

    /**
     * The rows of a page laid out as target: each target field takes the column of the same name
     * (or alias) here, or null.
     */
    public List<Object[]> getDataByPage(int page, int size, RowMeta target) {
        List<Object[]> data = getDataByPage(page, size);
        if (null == target) {
            return data;
        }
        int[] mapping = new int[target.getFieldCount()];
        for (int i = 0; i < mapping.length; i++) {
            // The field's name is tried first and then its alias. A negative index means neither
            // was found.
            mapping[i] = rowMeta.getFieldIndex(target.getFieldName(i), false);
            if (mapping[i] < 0) {
                mapping[i] = rowMeta.getFieldIndex(target.getFieldAlias(i), false);
            }
        }
        List<Object[]> result = new ArrayList<>(data.size());
        for (Object[] values : data) {
            Object[] row = new Object[mapping.length];
            for (int i = 0; i < mapping.length; i++) {
                // A target field with no matching column gets null in every row.
                row[i] = mapping[i] >= 0 ? values[mapping[i]] : null;
            }
            result.add(row);
        }
        return result;
    }

    /**
     * The number of rows kept, unless a total was set.
     */
    public int getTotal() {
        // A set total wins even when it differs from the number of rows kept.
        return total >= 0 ? total : rows.size();
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public void setDumpSize(int dumpSize) {
        this.dumpSize = dumpSize;
    }

    public void closeAllDump() {
        // rows are kept in memory; there is no dump file to close
    }

    public void deleteAllDump() {
        // Groups are cleared together with rows. Otherwise later grouped adds would sum into
        // arrays that are no longer in rows and would never show up in a page.
        rows.clear();
        groups.clear();
    }
}
