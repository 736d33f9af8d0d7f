// Stand-in for the host's selected list row: its primary key, name, number and row data.
package kd.bos.entity.datamodel;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ListSelectedRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object primaryKeyValue;
    private final Map<String, Object> dataMap = new LinkedHashMap<>();
    private String name;
    private String number;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }
}
