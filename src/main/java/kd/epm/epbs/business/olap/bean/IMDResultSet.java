/*
 * Defines the common reading contract for cube query results. `populate` binds a server cell set,
 * `next` advances, and `getRow` exposes the current row, which the typed getters read by column
 * name. Operations that need a buffered result default to throwing
 * `UnsupportedOperationException`, so a forward-only reader supplies only the core methods and
 * `close`. `addAllMembers` defaults to doing nothing, and `isValidated` to accepting every row.
 */
package kd.epm.epbs.business.olap.bean;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.olap.SQLBuilder;

/**
 * A cube query result read row by row. Buffered results (MDResultSet) can also be rewound,
 * merged and turned into maps; streaming readers read forward only.
 */
public interface IMDResultSet extends AutoCloseable {

    boolean next();

    void populate(CellSetResultSet rs);

    Row getRow();

    MDResultSetMetaData getMetaData();

    @Override
    void close();

    default void beforeFirst() {
        throw forwardOnly();
    }

    default void makeup(SQLBuilder sql, List<String> carsdim) {
        throw forwardOnly();
    }

    default void addAllMembers(List<String> dims, HashMap<String, String[]> map, String cubeNum) {
    }

    default void merger(IMDResultSet rs) {
        throw forwardOnly();
    }

    default void mergerReduce(IMDResultSet rs) {
        throw forwardOnly();
    }

    default Map<String, Object> asMap() {
        throw forwardOnly();
    }

    default Map<String, Object> asMap(String joinSign, List<String> selectDims) {
        throw forwardOnly();
    }

    default int getFetchSize() {
        throw forwardOnly();
    }

    default boolean isEmpty() {
        throw forwardOnly();
    }

    /**
     * The typed getters all read the current row, so they are meaningful only after `next` has
     * returned true.
     */
    default String getString(String colName) {
        return getRow().getString(colName);
    }

    default Object getOriginalValue(String colName) {
        return getRow().getOriginalValue(colName);
    }

    default Date getDate(String colName) {
        return getRow().getDate(colName);
    }

    default BigDecimal getBigDecimal(String colName) {
        return getRow().getBigDecimal(colName);
    }

    default int getInt(String colName) {
        return getRow().getInt(colName);
    }

    /** Whether a read row belongs to the result; no rule of the model leaves rows out here. */
    default boolean isValidated(String modelNum, Row row, MDDataChecker checker) {
        return true;
    }

    /**
     * A new exception is built on each call, so each throw carries its own stack trace.
     */
    static UnsupportedOperationException forwardOnly() {
        return new UnsupportedOperationException("a streaming cube result reads forward only");
    }
}
