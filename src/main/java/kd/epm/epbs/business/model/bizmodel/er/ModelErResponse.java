/*
 * A mutable response that carries either the table name or an error; a null getErrorMsg marks
 * success. refreshCols holds column names and starts empty.
 */
package kd.epm.epbs.business.model.bizmodel.er;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * The outcome of setting up a business model's table in the data model: the table name, or an
 * error message pattern with the numbers that fill it.
 */
public class ModelErResponse {

    private String tableName;
    private MultiLangEnumBridge errorMsg;
    /**
     * Starts as an empty array, so reading it never gives null.
     */
    private Object[] errorNumbers = new Object[0];
    /**
     * Starts empty and is replaced, not merged, by setRefreshCols.
     */
    private List<String> refreshCols = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /** Null when the table was set up. */
    public MultiLangEnumBridge getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(MultiLangEnumBridge errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Object[] getErrorNumbers() {
        return errorNumbers;
    }

    public List<String> getRefreshCols() {
        return refreshCols;
    }

    public void setRefreshCols(List<String> refreshCols) {
        this.refreshCols = refreshCols;
    }
}
