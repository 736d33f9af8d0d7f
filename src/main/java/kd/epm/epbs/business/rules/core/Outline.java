/*
 * Holds the computing context and script executor that a rule run hands over through the IOutline
 * setters; each setter replaces the stored reference.
 */
package kd.epm.epbs.business.rules.core;

import kd.bos.script.ScriptExecutor;
import kd.epm.epbs.business.rules.api.IOutline;

public class Outline implements IOutline {

    private ComputingContext computingContext;
    private ScriptExecutor scriptExecutor;

    @Override
    public void setComputingContext(ComputingContext ctx) {
        this.computingContext = ctx;
    }

    @Override
    public void setScriptExecutor(ScriptExecutor executor) {
        this.scriptExecutor = executor;
    }
}
