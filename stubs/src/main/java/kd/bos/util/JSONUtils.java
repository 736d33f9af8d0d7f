// Stand-in for the host's JSON helpers: converts a value (object or JSON text) to a type through jackson.
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T cast(Object value, Class<T> type) throws IOException {
        if (value instanceof String) {
            return MAPPER.readValue((String) value, type);
        }
        return MAPPER.convertValue(value, type);
    }
}
