/*
 * Checks TextHelper two ways. insertExpression runs through a form view input, and the test reads
 * back the new expression value and the cursor position it sends to the client. insertCharacter is
 * called directly, including with cursors before the start and past the end.
 */
package kd.epm.epbs.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.MiscRun;

/** Text goes in at the client's cursor with spaces around it, and the cursor moves after it. */
class TextHelperTest {

    @Test
    void insertsAtCursorAndMovesIt() throws Exception {
        JSONObject view = MiscRun.run(null, "h21/input.json", "call", TextHelper.class.getName(), "insertExpression")
                .getJSONArray("views").getJSONObject(0);
        assertEquals("A+ B C", view.getJSONObject("values").getString("expr"));
        // In "A+ B C" the B is at index 3, so 5 places the cursor just after the B and its
        // trailing space.
        assertEquals(5, view.getJSONArray("record").getJSONObject(0)
                .getJSONObject("action:setTextareaCursorPosition").getIntValue("cursorIndex"));
        // A cursor past the end puts the text at the end, and insertCharacter adds no spaces.
        assertEquals("A+CB", TextHelper.insertCharacter("A+C", "B", 99));
    }

    @Test
    void cursorOutsideTheText() throws Exception {
        // A negative cursor puts the text at the start.
        assertEquals("BA+C", TextHelper.insertCharacter("A+C", "B", -1));
        JSONObject view = MiscRun.run(null, "h21/pastend.json", "call", TextHelper.class.getName(), "insertExpression")
                .getJSONArray("views").getJSONObject(0);
        // Past the end, insertExpression appends with a space on each side. The cursor lands at 6,
        // the new length, after the trailing space.
        assertEquals("A+C B ", view.getJSONObject("values").getString("expr"));
        assertEquals(6, view.getJSONArray("record").getJSONObject(0)
                .getJSONObject("action:setTextareaCursorPosition").getIntValue("cursorIndex"));
    }
}
