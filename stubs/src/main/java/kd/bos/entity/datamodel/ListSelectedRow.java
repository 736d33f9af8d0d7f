// Stand-in for the host's selected list row: its primary key and row data.
package kd.bos.entity.datamodel;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ListSelectedRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object primaryKeyValue;
    private final Map<String, Object> dataMap = new LinkedHashMap<>();

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }
}
