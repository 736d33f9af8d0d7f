// Stand-in for the host's script context as seen by ScriptExecutor.init.
package kd.bos.script;

public interface ScriptContext {

    void setVarProvider(VarProvider varProvider);
}
