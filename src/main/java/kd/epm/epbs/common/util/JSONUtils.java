/*
 * Converts between Java objects and JSON text through one static Jackson mapper that skips
 * properties the target type lacks, so extra keys in the input are dropped instead of failing the
 * read. Writing wraps Jackson's checked error in UncheckedIOException. The parse methods turn
 * every read error into null, while cast lets the error reach the caller.
 */
package kd.epm.epbs.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON through one shared Jackson mapper that ignores unknown properties. parse and parseArray give null for
 * null or unreadable JSON; cast hands the read failure to the caller.
 */
public class JSONUtils {

    /**
     * Every caller and getMapper share this mapper, so a setting changed on it applies to all
     * reads and writes of the module.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String toString(Object value) {
        return toJson(value);
    }

    /** Null for null or for text that does not read as the type (callers test the result for null). */
    public static <T> T parse(String json, Class<T> type) {
        try {
            return json == null ? null : MAPPER.readValue(json, type);
        } catch (IOException e) {
            return null;
        }
    }

    public static <T> T parse(String json, TypeReference<T> type) {
        try {
            return json == null ? null : MAPPER.readValue(json, type);
        } catch (IOException e) {
            return null;
        }
    }

    public static <T> List<T> parseArray(String json, Class<T> type) {
        try {
            // The element type is built into a List type, so "[1,2]" read with Long.class gives a
            // list of two Longs rather than untyped values.
            return json == null ? null
                    : MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
        } catch (IOException e) {
            return null;
        }
    }

    /** Like parse, but hands the read failure to the caller. */
    public static <T> T cast(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }
}
