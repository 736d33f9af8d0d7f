/*
 * Single-method view: a rule function reaches its run's ComputingContext only through
 * getRulesEngineContext.
 */
package kd.epm.epbs.business.rules.api;

import kd.epm.epbs.business.rules.core.ComputingContext;

/**
 * The rule functions a script calls (runs, clear ...) see the context of their run through this.
 */
public interface RuleFunction {

    ComputingContext getRulesEngineContext();
}
