/*
 * Implementations receive their context and script executor only through these two setters, and
 * the interface offers no getters.
 */
package kd.epm.epbs.business.rules.api;

import kd.bos.script.ScriptExecutor;
import kd.epm.epbs.business.rules.core.ComputingContext;

/**
 * What one rule run is bound to: its context and the script executor running it.
 */
public interface IOutline {

    void setComputingContext(ComputingContext ctx);

    void setScriptExecutor(ScriptExecutor executor);
}
