// Stand-in for the host's data model of a view: field values by key.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();
}
