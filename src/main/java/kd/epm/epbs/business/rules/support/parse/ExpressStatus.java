/*
 * Pairs the parsed text of one expression with the exception its parse threw, if any; hasException
 * tells the two cases apart.
 */
package kd.epm.epbs.business.rules.support.parse;

/**
 * The outcome of parsing one expression: the encoded text to evaluate, or the parse failure.
 */
public class ExpressStatus {

    private final String parseExpr;
    private final Exception exception;

    public ExpressStatus(String parseExpr, Exception exception) {
        this.parseExpr = parseExpr;
        this.exception = exception;
    }

    public String getParseExpr() {
        return parseExpr;
    }

    public boolean hasException() {
        // The constructor accepts both at once; only the exception decides which case this is.
        return exception != null;
    }

    public Exception getException() {
        return exception;
    }
}
