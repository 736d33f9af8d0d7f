// Stand-in for the host's entry property: a property whose value is a collection of rows of the item type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    /** The type of the entry's rows (public: callers add row properties to it directly). */
    public DynamicObjectType _collectionItemPropertyType = new DynamicObjectType();
}
