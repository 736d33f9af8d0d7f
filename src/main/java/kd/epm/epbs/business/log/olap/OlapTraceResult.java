/*
 * Carries a trace query's outcome from OlapOpLogHelper to its callers; error stays null when the
 * query ran.
 */
package kd.epm.epbs.business.log.olap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The cube's answer to a transaction trace query: an error text, or the transactions, newest first.
 */
public class OlapTraceResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String error;
    /**
     * Declared as Object, but OlapOpLogHelper adds only TransactionTraceInfo; it starts as an
     * empty list.
     */
    private List<Object> infoList = new ArrayList<>();

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public List<Object> getInfoList() {
        return infoList;
    }

    public void setInfoList(List<Object> infoList) {
        this.infoList = infoList;
    }
}
