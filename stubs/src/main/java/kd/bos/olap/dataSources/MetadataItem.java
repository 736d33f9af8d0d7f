// Stand-in for the host's OLAP metadata item: a named object with text properties.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

public class MetadataItem {

    private String name;
    private final PropertyBag properties = new PropertyBag();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PropertyBag getProperties() {
        return properties;
    }
}
