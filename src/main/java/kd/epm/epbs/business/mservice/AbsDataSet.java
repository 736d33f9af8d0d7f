/*
 * Base for data sets that produce rows lazily: a subclass supplies the row metadata, the row
 * iterator and the release of its resources, and this class builds the rest of the DataSet
 * contract on those three hooks. Row metadata is built on first request and then cached. hasNext
 * and next read the iterator held in the iterator field, which subclasses assign, while iterator()
 * hands that same object out only once. The where, join, updateField and limit overloads pass
 * through to the DataSet interface defaults; the other operations have empty bodies that return
 * null, an empty array, zero or nothing.
 */
package kd.epm.epbs.business.mservice;

import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.SqlHint;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.env.Environment;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.jetbrains.annotations.NotNull;

public abstract class AbsDataSet implements DataSet {

    private static final Log log = LogFactory.getLog(BizResultDataSet.class);

    /**
     * Runtime environment given at construction; kept for subclasses and not read in this class.
     */
    protected Environment environment;

    /**
     * Name given at construction; not read by this class itself.
     */
    protected String name;

    /**
     * Iterator read by hasNext, next and iterator(); this class never assigns it, so it stays null
     * until a subclass sets it.
     */
    protected InnerRowIterator iterator;

    /**
     * Cache for getRowMeta; null means it has not been built yet.
     */
    protected RowMeta rowMeta;

    protected AbsDataSet(String name, Environment env) {
        this.name = name;
        this.environment = env;
    }


    /**
     * Called by getRowMeta only while the cached value is null, so an implementation that returns
     * null is asked again on the next call.
     */
    protected abstract RowMeta createTargetRowMeta();

    /**
     * Builds a fresh row iterator; iterator() calls it whenever no iterator is stored and does not
     * keep the result in the field.
     */
    protected abstract InnerRowIterator createIterator();

    /**
     * Releases whatever the subclass holds; close() calls it and logs, rather than rethrows,
     * anything it throws.
     */
    public abstract void realClose();


    /**
     * Final so subclasses cannot bypass the cache: the first call creates the metadata and every
     * later call returns that same object.
     */
    @Override
    public final RowMeta getRowMeta() {
        if (this.rowMeta == null) {
            this.rowMeta = this.createTargetRowMeta();
        }

        return this.rowMeta;
    }

    @Override
    public boolean hasNext() {
        return this.getCurrentIterator().hasNext();
    }

    @Override
    public Row next() {
        return this.getCurrentIterator().next();
    }

    /**
     * A stored iterator is returned until its hasItered reports true, after which every call
     * throws AlgoException with this data set's toString in the message. When nothing is stored,
     * each call returns a new iterator from createIterator, so the one-pass check covers only the
     * stored iterator.
     */
    @Override
    @NotNull
    public final InnerRowIterator iterator() {
        if (this.iterator != null) {
            if (this.iterator.hasItered()) {
                throw AlgoException.create("DataSet has bean iterated, can't iterate twice, detail: %s", new Object[]{this.toString()});
            } else {
                return this.iterator;
            }
        } else {
            return this.createIterator();
        }
    }

    /**
     * Any Throwable from realClose, errors included, is logged with its stack trace and swallowed,
     * so a caller closing in a finally block never sees a close failure.
     */
    @Override
    public void close() {
        try {
            this.realClose();
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
        }
    }

    /**
     * Returns the stored iterator as it is, without creating one, so it can be null.
     */
    public InnerRowIterator getCurrentIterator() {
        return this.iterator;
    }

    /**
     * Passes through to the DataSet interface default; the where, join and limit overrides that
     * follow do the same.
     */
    @Override
    public DataSet updateField(String field, String expr) {
        return DataSet.super.updateField(field, expr);
    }

    @Override
    public DataSet where(String expr) {
        return DataSet.super.where(expr);
    }

    @Override
    public DataSet where(String expr, Map<String, Object> params) {
        return DataSet.super.where(expr, params);
    }

    @Override
    public DataSet where(FilterFunction func) {
        return DataSet.super.where(func);
    }

    @Override
    public JoinDataSet leftJoin(DataSet rightDataSet) {
        return DataSet.super.leftJoin(rightDataSet);
    }

    @Override
    public JoinDataSet leftJoin(DataSet rightDataSet, JoinHint hint) {
        return DataSet.super.leftJoin(rightDataSet, hint);
    }

    @Override
    public JoinDataSet rightJoin(DataSet rightDataSet) {
        return DataSet.super.rightJoin(rightDataSet);
    }

    @Override
    public JoinDataSet rightJoin(DataSet rightDataSet, JoinHint hint) {
        return DataSet.super.rightJoin(rightDataSet, hint);
    }

    @Override
    public JoinDataSet fullJoin(DataSet rightDataSet) {
        return DataSet.super.fullJoin(rightDataSet);
    }

    @Override
    public JoinDataSet fullJoin(DataSet rightDataSet, JoinHint hint) {
        return DataSet.super.fullJoin(rightDataSet, hint);
    }

    @Override
    public DataSet limit(int start, int length) {
        return DataSet.super.limit(start, length);
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    public DataSet select(String... strings) {
        return null;
    }

    public DataSet select(boolean b, String... strings) {
        return null;
    }

    public DataSet select(String s) {
        return null;
    }

    public DataSet addField(String s, String s1) {
        return null;
    }

    public DataSet addFields(String[] strings, String[] strings1) {
        return null;
    }

    public DataSet updateFields(String[] strings, String[] strings1) {
        return null;
    }

    public DataSet addNullField(String s) {
        return null;
    }

    public DataSet addNullField(String... strings) {
        return null;
    }

    public DataSet addBalanceField(String s, String s1) {
        return null;
    }

    public DataSet removeFields(String... strings) {
        return null;
    }

    public DataSet filter(String s) {
        return null;
    }

    public DataSet filter(String s, Map<String, Object> map) {
        return null;
    }

    public DataSet filter(FilterFunction filterFunction) {
        return null;
    }

    public DataSet orderBy(String[] strings) {
        return null;
    }

    public GroupbyDataSet groupBy() {
        return null;
    }

    public GroupbyDataSet groupBy(String[] strings) {
        return null;
    }

    public GroupbyDataSet groupBy(String[] strings, boolean[] booleans) {
        return null;
    }

    public DataSet[] splitByGroup(String[] strings) {
        return new DataSet[0];
    }

    public DataSet[] splitByFilter(String[] strings, boolean b) {
        return new DataSet[0];
    }

    public HashTable toHashTable(String s) {
        return null;
    }

    public HashJoinDataSet hashJoin(HashTable hashTable, String s, String[] strings) {

        return null;
    }

    public HashJoinDataSet hashJoin(HashTable hashTable, String s, String[] strings, boolean b) {

        return null;
    }

    public JoinDataSet join(DataSet dataSet) {
        return null;
    }

    public JoinDataSet join(DataSet dataSet, JoinHint joinHint) {
        return null;
    }

    @Override
    public JoinDataSet join(DataSet dataSet, JoinType joinType) {
        return null;
    }

    public JoinDataSet join(DataSet dataSet, JoinType joinType, JoinHint joinHint) {
        return null;
    }

    @Override
    public DataSet union(DataSet dataSet) {
        return null;
    }

    public DataSet union(DataSet... dataSets) {
        return null;
    }

    public DataSet top(int i) {
        return null;
    }

    public DataSet range(int i, int i1) {
        return null;
    }

    @Override
    public DataSet copy() {
        return null;
    }

    public int count(String s, boolean b) {
        return 0;
    }

    public DataSet executeSql(String s) {
        return null;
    }

    public DataSet executeSql(String s, SqlHint sqlHint) {
        return null;
    }

    public CachedDataSet cache(CacheHint cacheHint) {
        return null;
    }

    public CachedDataSet.Builder cacheBuilder(CacheHint cacheHint) {
        return null;
    }

    public void print(boolean b) {

    }

    public void setId(String s) {

    }

    public void addListener(Listener listener) {

    }


    public DataSet map(MapFunction mapFunction) {
        return null;
    }

    public DataSet reduceGroup(ReduceGroupFunction reduceGroupFunction) {
        return null;
    }

    public DataSet reduceGroup(ReduceGroupFunctionWithCollector reduceGroupFunctionWithCollector) {
        return null;
    }

    @Override
    public DataSet distinct() {
        return null;
    }

    public DataSet topBy(int i, String[] strings) {
        return null;
    }
}
