// Stand-in for the host's serialization of dynamic objects: JSON arrays of their property values.
package kd.bos.servicehelper.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] objects, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        for (Object o : objects) {
            DynamicObject obj = (DynamicObject) o;
            JSONObject json = new JSONObject(true);
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                Object v = obj.get(p.getName());
                json.put(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            array.add(json);
        }
        return array.toJSONString();
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray array = JSON.parseArray(text);
        Object[] objects = new Object[array.size()];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject obj = new DynamicObject(type);
            for (Map.Entry<String, Object> e : array.getJSONObject(i).entrySet()) {
                obj.set(e.getKey(), e.getValue());
            }
            objects[i] = obj;
        }
        return objects;
    }
}
