/*
 * Contract of rule executors. AbstractRuleExecutor implements it by handing execute to doExecute
 * and reporting the innermost cause in getErrMsg.
 */
package kd.epm.epbs.business.rules.api;

import java.util.Map;

/**
 * Runs the pieces of one rule with the execution arguments (BizRuleExecParam.toMap form).
 */
public interface RuleExecutor {

    void execute(Rules rules, Map<String, Object> args);

    /** The message recorded for a failed run; debug adds the script line where known. */
    String getErrMsg(Exception e, boolean debug);
}
