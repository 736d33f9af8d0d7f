// Stand-in for the host's JavaScript executor, running scripts on Rhino.
package kd.bos.script.jsengine;

import java.math.RoundingMode;
import java.util.function.Consumer;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.TopLevel;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import kd.bos.script.ScriptContext;
import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptInfo;
import kd.bos.script.VarProvider;
import kd.bos.script.debug.DebugManager;
import kd.bos.script.jsengine.debug.KDebugManager;
import kd.bos.script.jsengine.mate.KContextEnv;

public class KExecutor implements ScriptExecutor {

    /** Hands the instruction count of a running script to its KContext, which enforces the limits. */
    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            KContext kContext = (KContext) cx.getThreadLocal(KContext.class);
            if (kContext != null) {
                kContext.observe(instructionCount);
            }
        }
    };

    private KContext kContext;
    private Context context;
    private Scriptable scope;

    @Override
    public void init(Consumer<ScriptContext> initializer) {
        kContext = new KContext();
        initializer.accept(kContext);
    }

    /** Enters a Rhino Context on this thread, creates the global scope and binds the KContext. */
    @Override
    public void begin() {
        if (kContext == null) {
            kContext = new KContext();
        }
        context = FACTORY.enterContext();
        // Interpreted mode: only the interpreter reports to a Debugger set on the context.
        context.setOptimizationLevel(-1);
        context.setLanguageVersion(Context.VERSION_ES6);
        context.setInstructionObserverThreshold(Math.max(kContext.getObserveThreshold(), 0));
        context.putThreadLocal(KContext.class, kContext);
        ProviderScope global = new ProviderScope(kContext.getVarProvider());
        context.initStandardObjects(global);
        ScriptableObject.defineProperty(global, "beginBigDecimalScale", new BeginBigDecimalScale(), ScriptableObject.DONTENUM);
        scope = global;
        KContextEnv.enter(kContext);
        kContext.start();
    }

    @Override
    public Object exec(ScriptInfo... scripts) {
        if (context == null) {
            throw new IllegalStateException("begin() must be called before exec()");
        }
        Object result = null;
        for (ScriptInfo script : scripts) {
            result = context.evaluateString(scope, script.getContent(), script.getName(), 1, null);
        }
        return toJava(result);
    }

    /** Exits the Rhino Context entered by begin; the thread binding is dropped by KContextEnv.exit(). */
    @Override
    public void end() {
        if (context != null) {
            context.removeThreadLocal(KContext.class);
            Context.exit();
            context = null;
            scope = null;
        }
    }

    @Override
    public Object getContext() {
        return context;
    }

    /** Opens (or reopens) the debug session with this id for this executor's runs. */
    public DebugManager attachDebug(String debugId) {
        KDebugManager manager = KDebugManager.attach(debugId);
        kContext.setDebugManager(manager);
        return manager;
    }

    /**
     * Starts the debug session; with stepInto a debugger client would stop the run at its first
     * line. The stand-in has no such client, so runs never stop and the flag is not used.
     */
    public void debugStepStart(boolean stepInto) {
    }

    private static Object toJava(Object value) {
        if (value == null || value instanceof Undefined) {
            return null;
        }
        if (value instanceof Wrapper) {
            return ((Wrapper) value).unwrap();
        }
        return value;
    }

    /** Global scope that falls back to the VarProvider for names the scripts have not defined. */
    private static final class ProviderScope extends TopLevel {
        private static final long serialVersionUID = 1L;

        private final transient VarProvider provider;

        ProviderScope(VarProvider provider) {
            this.provider = provider;
        }

        @Override
        public boolean has(String name, Scriptable start) {
            return super.has(name, start) || provided(name) != null;
        }

        @Override
        public Object get(String name, Scriptable start) {
            Object value = super.get(name, start);
            if (value != NOT_FOUND) {
                return value;
            }
            Object provided = provided(name);
            return provided == null ? NOT_FOUND : Context.javaToJS(provided, this);
        }

        private Object provided(String name) {
            return provider == null ? null : provider.getVar(name);
        }
    }

    /**
     * beginBigDecimalScale(scale, roundingMode), e.g. (15, 'half_up'). Rhino computes in doubles; the
     * call checks its arguments and has no further effect.
     */
    private static final class BeginBigDecimalScale extends BaseFunction {
        private static final long serialVersionUID = 1L;

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            if (args.length != 2) {
                throw ScriptRuntime.typeError("beginBigDecimalScale(scale, roundingMode) takes 2 arguments");
            }
            ScriptRuntime.toInt32(args[0]);
            RoundingMode.valueOf(ScriptRuntime.toString(args[1]).toUpperCase());
            return Undefined.instance;
        }
    }
}
