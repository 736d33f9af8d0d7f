// Stand-in for the host's entity serializer: an object as JSON text.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class DataEntitySerializer {

    public static String serializerToString(Object entity, DataEntitySerializerOption option) {
        // The option is ignored here.
        return JSON.toJSONString(entity);
    }
}
