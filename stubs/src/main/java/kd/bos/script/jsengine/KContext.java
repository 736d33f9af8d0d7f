// Stand-in for the host's JavaScript engine context: variable source and run limits of one executor.
package kd.bos.script.jsengine;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.script.ScriptContext;
import kd.bos.script.VarProvider;
import kd.bos.script.jsengine.debug.KDebugManager;
import kd.bos.script.jsengine.mate.KContextEnv;

public class KContext implements ScriptContext {

    private VarProvider varProvider;
    private long timeout;
    private long debugTimeout;
    private long maxInstructions = -1L;
    private int observeThreshold;

    private KDebugManager debugManager;
    private long startMillis;
    private long instructions;

    /** The context bound to this thread between KExecutor.begin and KContextEnv.exit, else null. */
    public static KContext get() {
        return KContextEnv.current();
    }

    @Override
    public void setVarProvider(VarProvider varProvider) {
        this.varProvider = varProvider;
    }

    VarProvider getVarProvider() {
        return varProvider;
    }

    /**
     * @param timeout          milliseconds a run may take; 0 or less means no limit
     * @param debugTimeout     the same while a debug session may stop at breakpoints
     * @param maxInstructions  Rhino instructions a run may execute; -1 means no limit
     * @param observeThreshold instructions between two limit checks
     */
    public void setLimit(long timeout, long debugTimeout, long maxInstructions, int observeThreshold) {
        this.timeout = timeout;
        this.debugTimeout = debugTimeout;
        this.maxInstructions = maxInstructions;
        this.observeThreshold = observeThreshold;
    }

    int getObserveThreshold() {
        return observeThreshold;
    }

    void setDebugManager(KDebugManager debugManager) {
        this.debugManager = debugManager;
    }

    void start() {
        startMillis = System.currentTimeMillis();
        instructions = 0L;
    }

    /** Called by the engine every observeThreshold instructions; stops the run past a limit. */
    void observe(int count) {
        instructions += count;
        if (maxInstructions >= 0 && instructions > maxInstructions) {
            throw new KDBizException(ResManager.loadKDString("脚本执行超出指令数上限：%s", "KContext_0", "bos-script", maxInstructions));
        }
        boolean debugging = debugManager != null && !debugManager.isSkipAllBreakpoints();
        long limit = debugging ? debugTimeout : timeout;
        if (limit > 0 && System.currentTimeMillis() - startMillis > limit) {
            throw new KDBizException(ResManager.loadKDString("脚本执行超时：%s毫秒", "KContext_1", "bos-script", limit));
        }
    }
}
