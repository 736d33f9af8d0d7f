/*
 * Wraps one immutable expression string. Whether it calls C is tested by regex on each call, not
 * cached.
 */
package kd.epm.epbs.business.rules.support.vo;

import java.util.regex.Pattern;

/**
 * One RUNS expression to write: "target = source".
 */
public class SaveDataParam {

    /**
     * Matches C in any case, then optional spaces and "(", after the start or a non-identifier
     * character: "x = c (A)" matches, "ABC(" does not.
     */
    private static final Pattern C_FUNCTION = Pattern.compile("(?i)(^|[^A-Za-z0-9_])C\\s*\\(");

    private final String expression;

    public SaveDataParam(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    /** Whether the expression calls the C function (read another model's cells). */
    public boolean hasCFunction() {
        return C_FUNCTION.matcher(expression).find();
    }
}
