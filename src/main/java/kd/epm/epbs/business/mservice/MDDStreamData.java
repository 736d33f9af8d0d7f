/*
 * A serializable page of rows for a stream. A reader keeps asking for pages while hasNext is true.
 */
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page of a cube data stream: the rows (column to value) and whether another page follows.
 */
public class MDDStreamData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The rows start as an empty list, so getRows is non-null unless setRows(null) is called.
     */
    private List<Map<String, Object>> rows = new ArrayList<>();

    /**
     * Defaults to false, meaning this is the last page.
     */
    private boolean hasNext;

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }
}
