// Stand-in for the host's script executor.
package kd.bos.script;

import java.util.function.Consumer;

import kd.bos.script.jsengine.KExecutor;

/**
 * Use: init, begin, exec (any number of times, sharing one global scope), end. The context is bound
 * to the thread from begin until KContextEnv.exit().
 */
public interface ScriptExecutor {

    static ScriptExecutor create() {
        return new KExecutor();
    }

    void init(Consumer<ScriptContext> initializer);

    void begin();

    /** Runs the scripts in order in the shared scope and returns the last one's result. */
    Object exec(ScriptInfo... scripts);

    void end();

    /** The Rhino Context entered by begin. */
    Object getContext();
}
