/*
 * Stores rows keyed by string dimension values across 32 hash partitions, then filters, optionally
 * groups, and flattens them into output rows. The constructor splits the source meta into a
 * dimension meta and a measure meta and creates one Segment per partition, and add hashes each key
 * to pick a partition. gets rebuilds each stored entry as dimension values followed by measure
 * values, runs buildSegment per partition on a fixed thread pool and waits on a latch. It then
 * emits rows directly through aggregateSegment, or merges them by the group fields and emits them
 * through groupSegment. The hashCodeStart counter is shared by add and buildSegment so that keys
 * can carry distinct hashes.
 */
package kd.epm.epbs.business.mservice.bean.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.olap.bean.Row;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.database.RowMetaPlus;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class SegmentationStoreTable {
    private static final Log log = LogFactory.getLog(SegmentationStoreTable.class);

    /**
     * Used both as the number of segments and as the pool size, so each partition can be filtered
     * on its own thread; add picks a partition as the absolute hash modulo this value.
     */
    private final static int partitions = 32;

    protected List<QFilter> filters;
    protected RowMeta dimMeta;
    protected RowMeta measureMeta;
    protected RowMeta meta;

    /**
     * Stays null unless a non-empty comma-separated group string is given; whether it is set
     * decides between the keep-every-row and merge-by-group paths.
     */
    protected String[] group = null;
    /**
     * Filled in the iteration order of the dims set passed to the constructor, which also fixes
     * the field order of dimMeta.
     */
    protected String[] dims = null;
    protected String[] measures = null;

    /**
     * Holds keys 0 to 31, filled once in the constructor after both the dimension and measure
     * checks pass.
     */
    protected Map<Integer, Segment> segments;

    /**
     * One pool per instance, created at construction; close shuts it down.
     */
    protected final ExecutorService filterWorker = Executors.newFixedThreadPool(partitions);
    protected int MEASURE_KEY_IDX;
    /**
     * Holds only the selects that have a non-empty function, keyed by field name, and is handed to
     * every Segment built here.
     */
    protected Map<String, BizDataModelRequest.SelectField> measureSelects;

    private boolean mddx;
    /**
     * True when filters is null or empty; passed to DataSetRowUtil.filter together with the
     * filters.
     */
    private boolean emptyFilter = false;
    private AtomicInteger hashCodeStart;

    /**
     * When true, buildSegment keeps every row without calling the filter at all.
     */
    private boolean closeMemFilter = false;

    /**
     * Throws DS_1004 when dims is empty, and DBQ_1003 when measures is empty; the measure check
     * only runs after the dims pass. Each dim is looked up in meta without a fallback, while a
     * measure missing from meta becomes a string field. For example, dims {org, period} and
     * measures {amount} give a two-field dimMeta and a one-field measureMeta.
     */
    public SegmentationStoreTable(List<BizDataModelRequest.SelectField> selects,
                                  RowMeta meta,
                                  Set<String> dims,
                                  Set<String> measures,
                                  String group) {
        this.meta = meta;
        // starts at 1 so that every generated hash is positive and therefore used by key()
        hashCodeStart = new AtomicInteger(1);
        if (!StringUtils.isEmpty(group)) {
            // For example, "org,period" becomes ["org", "period"]; these names are later looked up
            // in the rebuilt source meta.
            this.group = group.split(",");
        }
        if (CollectionUtils.isNotEmpty(dims)) {
            this.dims = new String[dims.size()];
            Field[] fields = new Field[dims.size()];
            int i = 0;
            for (String dim : dims) {
                Field field = meta.getField(dim);
                // Copies only the name and data type into a new Field.
                fields[i] = new Field(field.getName(), field.getDataType());
                this.dims[i++] = dim;
            }
            this.dimMeta = new RowMeta(fields);
            if (CollectionUtils.isNotEmpty(measures)) {
                this.measures = new String[measures.size()];
                Field[] measureFields = new Field[measures.size()];
                int measureIdx = 0;
                for (String measure : measures) {
                    // Looked up with the flag set to false and checked for null below, so an
                    // unknown measure name does not stop construction.
                    Field field = meta.getField(measure, false);
                    if (null != field) {
                        measureFields[measureIdx] = new Field(field.getName(), field.getDataType());
                    } else {
                        measureFields[measureIdx] = new Field(measure, DataType.StringType);
                    }
                    this.measures[measureIdx++] = measure;
                }
                this.measureMeta = new RowMeta(measureFields);
                this.measureSelects = new HashMap<>(4);
                if (CollectionUtils.isNotEmpty(selects)) {
                    for (BizDataModelRequest.SelectField field : selects) {
                        if (StringUtils.isNotEmpty(field.getFunc())) {
                            this.measureSelects.put(field.getName(), field);
                        }
                    }
                }
                // The segments are created only here, so every partition shares the same selects
                // and measure meta.
                segments = new ConcurrentHashMap<>(partitions);
                for (int segIdx = 0; segIdx < partitions; segIdx++) {
                    segments.put(segIdx, new Segment(measureSelects, measureMeta));
                }
                // The position of DimConstant.MEASURE_KEY within measureMeta; it is stored and
                // exposed through a getter only.
                MEASURE_KEY_IDX = this.measureMeta.getFieldIndex(DimConstant.MEASURE_KEY, false);
            } else {
                throw new EpbsDBException(DataEngineErrorCode.DBQ_1003, "Empty Measures Error.");
            }
        } else {
            throw new EpbsDBException(DataEngineErrorCode.DS_1004, "Empty Dims Error.");
        }
    }

    public long add(Row row) throws InterruptedException {
        long t = System.currentTimeMillis();
        return System.currentTimeMillis() - t;
    }

    /**
     * Returns the elapsed milliseconds of the store; keys must be in dims order and mValues in
     * measures order, since gets rebuilds rows in that layout.
     */
    public long add(String[] keys, Object[] mValues) throws InterruptedException {
        long t = System.currentTimeMillis();
        // in mddx mode each row gets its own hash so rows with equal keys are kept apart
        ArrayKey rowKey;
        if (isMddx()) {
            rowKey = ArrayKey.from(keys, hashCodeStart.getAndIncrement());
        } else {
            rowKey = ArrayKey.from(keys);
        }
        // For example, a key hashing to 70 lands in partition 70 % 32 = 6.
        int partition = Math.abs(rowKey.hashCode()) % partitions;
        segments.get(partition).put(rowKey, mValues);
        return System.currentTimeMillis() - t;
    }

    /**
     * Rebuilds each entry into an array of length size, with key strings first and then measure
     * values, so size must be at least the key length plus the value length. Rows that pass the
     * filter are stored into target.
     */
    public void buildSegment(Map<ArrayKey, Object[]> rows, RowMetaPlus srcMeta, int size, Segment target) {
        int i = 0;
        Map<String, Integer> dimIndexMapping = new HashMap<>(16);
        // With grouping, only the group fields are mapped, because only they make up the key;
        // otherwise every dimension is mapped.
        if (null != group) {
            for (String dim : group) {
                dimIndexMapping.put(dim, srcMeta.getFieldIndex(dim));
            }
        } else {
            for (String dim : dims) {
                dimIndexMapping.put(dim, srcMeta.getFieldIndex(dim));
            }
        }
        for (Map.Entry<ArrayKey, Object[]> subEntry : rows.entrySet()) {
            Object[] values = new Object[size];
            // The index is reset for each row so that the measure values start right after that
            // row's key strings.
            i = 0;
            for (String number : subEntry.getKey().getData()) {
                values[i++] = number;
            }
            for (Object o : subEntry.getValue()) {
                values[i++] = o;
            }
            if (this.isCloseMemFilter() || DataSetRowUtil.filter(values, filters, srcMeta, emptyFilter)) {
                if (null == group || group.length == 0) {
                    // without grouping every row is kept under a distinct key
                    ArrayKey key = key(values, dimIndexMapping, dims, hashCodeStart.getAndIncrement());
                    target.put(key, subEntry.getValue());
                } else {
                    // A hash of 0 makes key() build a key from the values alone, so rows with
                    // equal group values meet under one key and aggregate merges their measures.
                    ArrayKey key = key(values, dimIndexMapping, group, 0);
                    target.aggregate(key, subEntry.getValue());
                }
            }
        }
    }

    /**
     * When ungrouped, this writes each stored row straight into rs in rowMeta order and returns an
     * empty Segment. When grouped, it adds nothing to rs and returns one Segment merging all
     * partitions, for groupSegment to emit.
     */
    public Segment aggregateSegment(Map<Integer, Segment> rows,
                                                    List<Object[]> rs,
                                                    RowMeta rowMeta,
                                                    int[] dimMapping,
                                                    int[] measureMapping) {
        Segment value = new Segment(measureSelects, measureMeta);
        for (Map.Entry<Integer, Segment> entry : rows.entrySet()) {
            for (Map.Entry<ArrayKey, Object[]> subEntry : entry.getValue().getRows().entrySet()) {
                if (null == group || group.length == 0) {
                    Object[] values = new Object[rowMeta.getFieldCount()];
                    for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                        // The dimension mapping wins over the measure mapping, and a column found
                        // in neither stays null.
                        if (dimMapping[i] >= 0) {
                            String datum = subEntry.getKey().getData()[dimMapping[i]];
                            // The literal string "NULL" in a key is turned back into a real null
                            // in the output.
                            values[i] = "NULL".equals(datum) ? null : datum;
                        } else if (measureMapping[i] >= 0) {
                            if ("NULL".equals(subEntry.getValue()[measureMapping[i]])) {
                                values[i] = null;
                            } else {
                                values[i] = subEntry.getValue()[measureMapping[i]];
                            }
                        } else {
                            values[i] = null;
                        }
                    }
                    rs.add(values);
                } else {
                    // Group keys from buildSegment carry no row hash, so the same group coming
                    // from different partitions merges here.
                    value.aggregate(subEntry.getKey(), subEntry.getValue());
                }
            }
        }
        return value;
    }

    /**
     * Does nothing when group is null or the merged segment is empty. Output columns missing from
     * rowMeta get index -1 from the lookup and are skipped, leaving them null.
     */
    public void groupSegment(Segment value, List<Object[]> rs, RowMeta rowMeta) {
        if (null != group && !value.getRows().isEmpty()) {
            int[] groupMapping = new int[group.length];
            for (int i = 0; i < group.length; i++) {
                groupMapping[i] = rowMeta.getFieldIndex(group[i], false);
            }
            int[] measureMapping = new int[measureMeta.getFieldCount()];
            for (int i = 0; i < measureMeta.getFieldCount(); i++) {
                measureMapping[i] = rowMeta.getFieldIndex(measureMeta.getFieldName(i), false);
            }
            for (Map.Entry<ArrayKey, Object[]> entry : value.getRows().entrySet()) {
                Object[] values = new Object[rowMeta.getFieldCount()];
                ArrayKey dimValues = entry.getKey();
                for (int i = 0; i < group.length; i++) {
                    int idx = groupMapping[i];
                    if (idx >= 0) {
                        // Key data is read by position i because key() built the group keys in
                        // group order.
                        String member = dimValues.getData()[i];
                        if ("NULL".equals(member)) {
                            values[idx] = null;
                        } else {
                            values[idx] = member;
                        }
                    }
                }
                for (int i = 0; i < measureMeta.getFieldCount(); i++) {
                    int idx = measureMapping[i];
                    if (idx >= 0) {
                        // Aggregated values are read by measureMeta position, and "NULL" again
                        // becomes null.
                        if ("NULL".equals(entry.getValue()[i])) {
                            values[idx] = null;
                        } else {
                            values[idx] = entry.getValue()[i];
                        }
                    }
                }
                rs.add(values);
            }
        }
    }

    /**
     * rowMeta describes the wanted output columns; the rows in the result follow map iteration
     * order, not insertion order.
     */
    public List<Object[]> gets(RowMeta rowMeta) throws InterruptedException {
        // source row layout: dimension fields followed by measure fields
        int size = dimMeta.getFieldCount() + measureMeta.getFieldCount();
        Field[] fields = new Field[size];
        for (int i = 0; i < size; i++) {
            Field f;
            if (i < dimMeta.getFieldCount()) {
                f = dimMeta.getField(i);
            } else {
                f = measureMeta.getField(i - dimMeta.getFieldCount());
            }
            fields[i] = new Field(f.getName(), f.getDataType());
        }

        RowMeta srcMeta = new RowMeta(fields);

        // filter each segment in parallel
        long t = System.currentTimeMillis();
        // Every segment is counted, and empty ones count down at once, so the wait ends only after
        // each partition is finished or skipped.
        CountDownLatch latch = new CountDownLatch(segments.size());
        AtomicReference<Exception> failure = new AtomicReference<>();

        Map<Integer, Segment> rows = new HashMap<>(32);
        RowMetaPlus rowMetaPlus = RowMetaPlus.form(srcMeta);
        for (Map.Entry<Integer, Segment> entry : segments.entrySet()) {
            // A fresh target segment is created for every partition, even an empty one, so rows
            // always ends up with one entry per partition.
            Segment seg = new Segment(measureSelects, measureMeta);
            rows.put(entry.getKey(), seg);
            Segment segment = entry.getValue();
            if (null == segment || null == segment.getRows() || segment.getRows().isEmpty()) {
                latch.countDown();
                continue;
            }
            filterWorker.execute(() -> {
                try {
                    buildSegment(segment.getRows(), rowMetaPlus, size, seg);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    // Only the first failure is kept; later ones are logged and dropped.
                    failure.compareAndSet(null, e);
                    throw new EpbsDBException(DataEngineErrorCode.ODS_1000, e.getMessage(), e);
                } finally {
                    latch.countDown();
                }
            });
        }
        // Waits at most 1200 seconds; on timeout the message reports the elapsed time in seconds.
        boolean await = latch.await(1200, TimeUnit.SECONDS);
        if (!await) {
            throw new EpbsDBException(DataEngineErrorCode.ODS_1000, "Filter await timeout error:" + (System.currentTimeMillis() - t) / 1000);
        }
        // The worker failure is rethrown on the calling thread so the caller sees it.
        Exception error = failure.get();
        if (null != error) {
            throw new EpbsDBException(DataEngineErrorCode.ODS_1000, error.getMessage(), error);
        }
        List<Object[]> rs = new ArrayList<>(16);
        // map each output column to its position in the dimension and measure metas
        int[] dimMapping = new int[rowMeta.getFieldCount()];
        int[] measureMapping = new int[rowMeta.getFieldCount()];
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            // A negative index marks a column that is absent from that meta, which the later
            // methods skip.
            dimMapping[i] = DataSetRowUtil.convertIndex(i, rowMeta, dimMeta);
            measureMapping[i] = DataSetRowUtil.convertIndex(i, rowMeta, measureMeta);
        }

        Segment value = this.aggregateSegment(rows, rs, rowMeta, dimMapping, measureMapping);
        // Ungrouped rows were already added by aggregateSegment, so this only adds rows when
        // grouping is set.
        this.groupSegment(value, rs, rowMeta);
        return rs;
    }

    /**
     * Shutdown does not wait for running tasks, and after this gets cannot submit new filter work.
     */
    public void close() {
        this.filterWorker.shutdown();
        if (null != segments && !segments.isEmpty()) {
            segments.forEach((k, v) -> {
                v.clean();
            });
        }
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        // The empty flag is derived here, so filters should be changed only through this setter.
        this.filters = filters;
        this.emptyFilter = filters == null || filters.isEmpty();
    }

    /**
     * Each field must be in dimIndexMapping, and String.valueOf turns a null value into "null".
     * For example, values [A, 2024] with fields [org, period] and hash 5 give the key ["A",
     * "2024"] carrying hash 5, while a hash of 0 or less gives the plain key.
     */
    public ArrayKey key(Object[] values, Map<String, Integer> dimIndexMapping, String[] fields, int hash) {
        if (null == fields || fields.length == 0) {
            throw new EpbsDBException("empty fields error.");
        }

        String[] keys = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            int idx = dimIndexMapping.get(fields[i]);
            keys[i] = String.valueOf(values[idx]);
        }

        if (hash > 0) {
            return ArrayKey.from(keys, hash);
        }
        return ArrayKey.from(keys);
    }

    public boolean isMddx() {
        return mddx;
    }

    /**
     * Must be set before any add call, because add reads it to decide whether each row gets its
     * own hash.
     */
    public void setMddx(boolean mddx) {
        this.mddx = mddx;
    }

    public RowMeta getDimMeta() {
        return dimMeta;
    }

    public RowMeta getMeasureMeta() {
        return measureMeta;
    }

    public int getMEASURE_KEY_IDX() {
        return MEASURE_KEY_IDX;
    }

    public String[] getDims() {
        return dims;
    }

    public boolean isCloseMemFilter() {
        return closeMemFilter;
    }

    public void setCloseMemFilter(boolean closeMemFilter) {
        this.closeMemFilter = closeMemFilter;
    }
}
