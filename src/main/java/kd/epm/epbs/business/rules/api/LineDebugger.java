/*
 * Hands Rhino a new LineDebugFrame, named by its source, for every script or function frame it
 * asks for. Compilation events are ignored.
 */
package kd.epm.epbs.business.rules.api;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

/**
 * Gives every script and function a LineDebugFrame named after its source, so data changes can be
 * tied to the rule's lines.
 */
public class LineDebugger implements Debugger {

    @Override
    public void handleCompilationDone(Context cx, DebuggableScript fnOrScript, String source) {
    }

    @Override
    public DebugFrame getFrame(Context cx, DebuggableScript fnOrScript) {
        return new LineDebugFrame(fnOrScript.getSourceName());
    }
}
