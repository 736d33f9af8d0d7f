/*
 * Presents query results as a DataSet, holding rows as Object arrays in rows or pulling them
 * lazily through a source iterator. Each streaming constructor builds that iterator over a
 * DataSet, a JDBC result set or a cube reader. The InnerRowIterator from createIterator serves
 * rows first and then the source, wrapping each array in a PersistedArrayRow with the current
 * layout; getRows and putSegment drain whatever is left of the source into rows. A closer runnable
 * releases what the source reads from and runs at most once through realClose. mapping and lookup
 * place source columns in the target layout by field name, then by alias. segments keep per-key
 * data sets for rows added in batches.
 */
package kd.epm.epbs.business.mservice;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.bean.BizModelQueryResultReader;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

/**
 * The rows of a data-service result with their layout. Rows are held in memory, or read as the
 * caller goes from a data set, a JDBC result set or a cube reader (getRows reads the rest).
 */
public class BizResultDataSet extends AbsDataSet {

    /**
     * Null only in the streaming constructors until drain creates it.
     */
    private List<Object[]> rows;
    /**
     * Set only by the streaming constructors and cleared by drain once it is exhausted.
     */
    private Iterator<Object[]> source;
    /**
     * Insertion-ordered; each entry is its own in-memory data set holding that batch.
     */
    private final Map<String, BizResultDataSet> segments = new LinkedHashMap<>(4);
    /**
     * Null for in-memory rows; cleared after a successful run so that a second close does nothing.
     */
    private Runnable closer;
    /**
     * Read by the cube iterator on every row, so setting it before or during reading changes which
     * rows pass from then on.
     */
    private boolean closeMemFilter = false;

    public BizResultDataSet() {
        // The cast selects the collection constructor: no rows and no layout.
        this(new ArrayList<>(0), (RowMeta) null);
    }

    public BizResultDataSet(Collection<Object[]> rows, RowMeta rowMeta) {
        super("BizResultDataSet", null);
        // The collection is copied into a new list, while the row arrays themselves are shared
        // with the caller; null gives no rows.
        this.rows = null == rows ? new ArrayList<>(0) : new ArrayList<>(rows);
        this.rowMeta = rowMeta;
        this.iterator = createIterator();
    }

    /**
     * Reads the data set as the caller goes; a null layout takes the data set's.
     */
    public BizResultDataSet(DataSet dataSet, RowMeta rowMeta) {
        super("BizResultDataSet", null);
        // With a null rowMeta the data set's own layout is used, so each field maps to its own
        // column.
        this.rowMeta = null == rowMeta ? dataSet.getRowMeta() : rowMeta;
        final RowMeta src = dataSet.getRowMeta();
        // Computed once. With mapping {2, -1}, each source row becomes [row.get(2), null].
        final int[] mapping = mapping(src, this.rowMeta);
        this.source = new Iterator<Object[]>() {
            @Override
            public boolean hasNext() {
                return dataSet.hasNext();
            }

            @Override
            public Object[] next() {
                Row row = dataSet.next();
                Object[] values = new Object[mapping.length];
                for (int i = 0; i < mapping.length; i++) {
                    values[i] = mapping[i] >= 0 ? row.get(mapping[i]) : null;
                }
                return values;
            }
        };
        // Closing this data set closes the wrapped data set.
        this.closer = dataSet::close;
        this.iterator = createIterator();
    }

    /**
     * Rows of a query as maps by column label: each field takes the entry of its lower-case name,
     * its alias, or the "f"-prefixed name.
     */
    public BizResultDataSet(RowMeta rowMeta, List<Map<String, Object>> mapList) {
        super("BizResultDataSet", null);
        this.rowMeta = rowMeta;
        this.rows = new ArrayList<>(null == mapList ? 0 : mapList.size());
        // A null rowMeta gives no rows even when mapList has entries.
        if (null != mapList && null != rowMeta) {
            for (Map<String, Object> map : mapList) {
                Object[] values = new Object[rowMeta.getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    // The alias is tried before the name.
                    values[i] = lookup(map, rowMeta.getFieldAlias(i), rowMeta.getFieldName(i));
                }
                rows.add(values);
            }
        }
        this.iterator = createIterator();
    }

    /**
     * Rows of a table query as maps by column label, laid out by the select fields (alias to
     * name); each column is typed by its first non-null value.
     */
    public BizResultDataSet(List<Map<String, Object>> mapList, Map<String, String> selectMap) {
        super("BizResultDataSet", null);
        List<Map<String, Object>> maps = null == mapList ? new ArrayList<>(0) : mapList;
        this.rows = new ArrayList<>(maps.size());
        // Column order follows selectMap's key order; a map from toMapSelectField keeps select
        // order.
        String[] aliases = selectMap.keySet().toArray(new String[0]);
        for (Map<String, Object> map : maps) {
            Object[] values = new Object[aliases.length];
            for (int i = 0; i < aliases.length; i++) {
                values[i] = lookup(map, aliases[i], selectMap.get(aliases[i]));
            }
            rows.add(values);
        }
        Field[] fields = new Field[aliases.length];
        for (int i = 0; i < aliases.length; i++) {
            // A column holding only nulls stays String; otherwise the first non-null value decides
            // the type, e.g. 12L makes the column Long whatever later rows hold.
            DataType type = DataType.StringType;
            for (Object[] values : rows) {
                if (null != values[i]) {
                    type = typeOf(values[i]);
                    break;
                }
            }
            // The field name is the select name and the alias is the map key.
            fields[i] = new Field(selectMap.get(aliases[i]), aliases[i], type, true);
        }
        this.rowMeta = new RowMeta(fields);
        this.iterator = createIterator();
    }

    /**
     * Reads an open JDBC result set as the caller goes (columns in layout order); closing this
     * closes the result set, its statement and its connection.
     */
    public BizResultDataSet(Connection conn, Statement stmt, ResultSet rs, RowMeta rowMeta) {
        super("BizResultDataSet", null);
        this.rowMeta = rowMeta;
        this.source = new Iterator<Object[]>() {
            // Caches the result of rs.next so that repeated hasNext calls do not skip rows; null
            // means the cursor has not yet been checked for the next row.
            private Boolean ahead;

            @Override
            public boolean hasNext() {
                try {
                    if (null == ahead) {
                        ahead = rs.next();
                    }
                    return ahead;
                } catch (SQLException e) {
                    // The checked SQLException is rethrown as EpbsDBException with its message
                    // only, because Iterator methods cannot throw checked exceptions.
                    throw new EpbsDBException(e.getMessage());
                }
            }

            @Override
            public Object[] next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Cleared before reading, so the following hasNext moves the cursor on.
                ahead = null;
                try {
                    Object[] values = new Object[rowMeta.getFieldCount()];
                    for (int i = 0; i < values.length; i++) {
                        // JDBC columns count from 1 and are read by position, so the query must
                        // list its columns in layout order.
                        values[i] = rs.getObject(i + 1);
                    }
                    return values;
                } catch (SQLException e) {
                    throw new EpbsDBException(e.getMessage());
                }
            }
        };
        this.closer = () -> {
            try {
                // The nested finally blocks close the statement and the connection even when an
                // earlier close throws; if several throw, the last one raised is the one rethrown.
                try {
                    rs.close();
                } finally {
                    try {
                        stmt.close();
                    } finally {
                        conn.close();
                    }
                }
            } catch (SQLException e) {
                throw new EpbsDBException(e.getMessage());
            }
        };
        this.iterator = createIterator();
    }

    /**
     * Streams the cube reader: each row is taken in the source layout, kept when it passes the
     * filters (unless the memory filter is closed), and laid out as rowMeta.
     */
    public BizResultDataSet(BizModelQueryResultReader reader, RowMeta rowMeta, RowMeta srcRowMeta,
                            List<QFilter> filters) {
        super("BizResultDataSet", null);
        this.rowMeta = rowMeta;
        final MDResultSetReader md = reader.getReader();
        // Maps the source layout to the target once; the reader's own column positions are found
        // from its first row.
        final int[] toTarget = mapping(srcRowMeta, rowMeta);
        // With no filters every row is kept.
        final boolean emptyFilter = null == filters || filters.isEmpty();
        this.source = new Iterator<Object[]>() {
            private Object[] ahead;
            private int[] fromReader;

            @Override
            public boolean hasNext() {
                // Reads reader rows until one passes the filters, so a single hasNext may consume
                // many rows; once a row is buffered, further calls read nothing.
                while (null == ahead && md.next()) {
                    kd.epm.epbs.business.olap.bean.Row row = md.getRow();
                    // Positions are resolved by name on the first row and reused, so every row
                    // must share that column order; a name that is not found gives -1 and then a
                    // null value.
                    if (null == fromReader) {
                        fromReader = new int[srcRowMeta.getFieldCount()];
                        for (int i = 0; i < fromReader.length; i++) {
                            fromReader[i] = row.getColIndex(srcRowMeta.getFieldName(i));
                        }
                    }
                    Object[] src = new Object[fromReader.length];
                    for (int i = 0; i < src.length; i++) {
                        src[i] = fromReader[i] >= 0 ? row.getValue(fromReader[i]) : null;
                    }
                    // The filters run on the source layout, so they may name fields that are not
                    // in rowMeta.
                    if (emptyFilter || closeMemFilter || DataSetRowUtil.filter(src, filters, srcRowMeta, false)) {
                        Object[] values = new Object[toTarget.length];
                        for (int i = 0; i < values.length; i++) {
                            values[i] = toTarget[i] >= 0 ? src[toTarget[i]] : null;
                        }
                        ahead = values;
                    }
                }
                return null != ahead;
            }

            @Override
            public Object[] next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Hands over the buffered row and clears the buffer so that the next hasNext reads
                // on.
                Object[] values = ahead;
                ahead = null;
                return values;
            }
        };
        // Closing this data set closes the query result reader.
        this.closer = reader::close;
        this.iterator = createIterator();
    }

    private static DataType typeOf(Object v) {
        // Integer and Short both become IntegerType; any other class, including String, falls
        // through to StringType.
        if (v instanceof Integer || v instanceof Short) {
            return DataType.IntegerType;
        } else if (v instanceof Long) {
            return DataType.LongType;
        } else if (v instanceof java.math.BigDecimal) {
            return DataType.BigDecimalType;
        } else if (v instanceof Double || v instanceof Float) {
            return DataType.DoubleType;
        } else if (v instanceof Boolean) {
            return DataType.BooleanType;
        } else if (v instanceof java.util.Date) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }

    private static Object lookup(Map<String, Object> map, String alias, String name) {
        // For each key: its trimmed lower-case form, then "f" plus that form, then the key as
        // given. For example, alias "Amount" finds map key "famount" on the second try.
        String[] keys = {alias, name};
        for (String key : keys) {
            if (null == key) {
                continue;
            }
            String low = key.trim().toLowerCase(Locale.ROOT);
            if (map.containsKey(low)) {
                return map.get(low);
            }
            if (map.containsKey("f" + low)) {
                return map.get("f" + low);
            }
            if (map.containsKey(key)) {
                return map.get(key);
            }
        }
        // null both when no key matches and when the matching value is null.
        return null;
    }

    /** For each target field, the source column of its name (or alias), or -1. */
    private static int[] mapping(RowMeta src, RowMeta target) {
        // A null target gives an empty mapping, so the rows become empty arrays.
        int[] mapping = new int[null == target ? 0 : target.getFieldCount()];
        for (int i = 0; i < mapping.length; i++) {
            // Without a source layout, target field i takes column i; otherwise the name is
            // matched first, then the alias.
            mapping[i] = null == src ? i : src.getFieldIndex(target.getFieldName(i), false);
            if (mapping[i] < 0) {
                mapping[i] = src.getFieldIndex(target.getFieldAlias(i), false);
            }
        }
        return mapping;
    }

    /**
     * All rows; rows still to be read from a source are read now.
     */
    public Collection<Object[]> getRows() {
        // Reading every row ends streaming; afterwards the iterator serves only from rows.
        drain();
        return rows;
    }

    private synchronized void drain() {
        if (null == rows) {
            rows = new ArrayList<>(64);
        }
        if (null != source) {
            while (source.hasNext()) {
                rows.add(source.next());
            }
            // Cleared so that a second drain does nothing and the iterator stops asking the
            // source.
            source = null;
        }
    }

    /**
     * Adds the rows of a batch entry under its key; the first segment's layout becomes this data
     * set's when it has none.
     */
    public synchronized void putSegment(String key, RowMeta meta, List<Object[]> values) {
        // The segment gets its own list, but the same row arrays are then added to the whole set,
        // so each array is shared between the segment and the whole set.
        segments.put(key, new BizResultDataSet(values, meta));
        if (null == this.rowMeta) {
            this.rowMeta = meta;
        }
        // Drains first, so streamed rows come before the segment's rows.
        drain();
        rows.addAll(values);
    }

    public synchronized Map<String, BizResultDataSet> getSegments() {
        // A copy of the map: callers cannot add segments this way, but the segment data sets
        // themselves are shared.
        return new LinkedHashMap<>(segments);
    }

    /**
     * A copy with its own row arrays and segments.
     */
    public BizResultDataSet deepClone() {
        // getRows drains any source, so cloning a streaming set reads it to the end.
        List<Object[]> copy = new ArrayList<>(getRows().size());
        for (Object[] values : getRows()) {
            // clone copies each array but not the values inside it.
            copy.add(values.clone());
        }
        // The clone has no source and no closer, so closing it releases nothing.
        BizResultDataSet clone = new BizResultDataSet(copy, rowMeta);
        for (Map.Entry<String, BizResultDataSet> e : getSegments().entrySet()) {
            // Written straight into the clone's map rather than through putSegment, so the segment
            // rows are not added to the clone's rows a second time.
            clone.segments.put(e.getKey(), e.getValue().deepClone());
        }
        return clone;
    }

    public void setCloseMemFilter(boolean closeMemFilter) {
        this.closeMemFilter = closeMemFilter;
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        // Returns whatever rowMeta holds at call time, which putSegment may fill in later.
        return rowMeta;
    }

    @Override
    protected InnerRowIterator createIterator() {
        return new InnerRowIterator(new Iterator<Row>() {
            private int pos = 0;

            @Override
            public boolean hasNext() {
                // Buffered rows come first, then the source; pos belongs to this iterator alone.
                if (null != rows && pos < rows.size()) {
                    return true;
                }
                return null != source && source.hasNext();
            }

            @Override
            public Row next() {
                if (null != rows && pos < rows.size()) {
                    // getRowMeta is read for every row, so a layout that putSegment sets later
                    // applies to the rows read after it.
                    return new PersistedArrayRow(getRowMeta(), rows.get(pos++));
                }
                if (null != source && source.hasNext()) {
                    return new PersistedArrayRow(getRowMeta(), source.next());
                }
                throw new NoSuchElementException();
            }
        });
    }

    @Override
    public void realClose() {
        if (null != closer) {
            // If run throws, closer stays set, so another close tries again.
            closer.run();
            closer = null;
        }
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }
}
