package kd.epm.epbs.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** parse and parseArray give null for unreadable JSON, as their callers test for (unreadable variable config, import lines). */
class JSONUtilsTest {

    @Test
    void unreadableJsonIsNull() {
        assertNull(JSONUtils.parse("not json", Map.class));
        assertNull(JSONUtils.parseArray("[{", Map.class));
        assertEquals("[1, 2]", String.valueOf(JSONUtils.parseArray("[1,2]", Integer.class)));
    }
}
