/*
 * Base for rule executors. execute only delegates to the subclass's doExecute, createRulesEngine
 * supplies a DefaultRulesEngine for a context, and getErrMsg reduces any failure to one message
 * through RuleUtil.getBottomEx.
 */
package kd.epm.epbs.business.rules.api;

import java.util.Map;

import org.mozilla.javascript.RhinoException;

import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.support.RuleUtil;

public abstract class AbstractRuleExecutor implements RuleExecutor {

    @Override
    public void execute(Rules rules, Map<String, Object> args) {
        doExecute(rules, args);
    }

    public abstract void doExecute(Rules rules, Map<String, Object> args);

    /** Nothing in a plain run asks to skip it. */
    protected boolean isSkipExecute() {
        return false;
    }

    protected RulesEngine createRulesEngine(ComputingContext ctx) {
        return new DefaultRulesEngine(ctx);
    }

    /**
     * The innermost cause's message. A script error gives its own text, with its line when debug.
     */
    @Override
    public String getErrMsg(Exception e, boolean debug) {
        Throwable bottom = RuleUtil.getBottomEx(e);
        if (bottom instanceof RhinoException) {
            RhinoException re = (RhinoException) bottom;
            return debug && re.lineNumber() > 0 ? re.details() + " (line " + re.lineNumber() + ")" : re.details();
        }
        // A cause with no message falls back to toString, which still shows its class name.
        return bottom.getMessage() == null ? bottom.toString() : bottom.getMessage();
    }
}
