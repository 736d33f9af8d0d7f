// Stand-in for the host's dynamic entity type: a name and its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(IDataEntityProperty property) {
        if (!properties.containsKey(property.getName())) {
            properties.add(property);
        }
    }

    /** Adds a plain property for the name unless the type has it already. */
    public void ensureProperty(String name) {
        if (!properties.containsKey(name)) {
            properties.add(new DynamicProperty(name));
        }
    }
}
