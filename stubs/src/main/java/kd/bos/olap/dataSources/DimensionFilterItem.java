// Stand-in for the host's OLAP filter on one dimension: the member names it keeps ("ALL" keeps all).
package kd.bos.olap.dataSources;

import java.util.List;

public class DimensionFilterItem {

    private String name;
    private List<String> values;

    public DimensionFilterItem() {
    }

    public DimensionFilterItem(String name, List<String> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return name + " in " + values;
    }
}
