/*
 * DefaultRulesEngine implements it. execute returns the script's result as whatever type the
 * caller expects.
 */
package kd.epm.epbs.business.rules.api;

import kd.epm.epbs.business.rules.core.ComputingContext;

/**
 * Runs one rule script in the context it was created with.
 */
public interface RulesEngine {

    ComputingContext getRulesEngineContext();

    <T> T execute(String script);
}
