// Stand-in for the host's debug session registry of the JavaScript engine.
package kd.bos.script.jsengine.debug;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.script.debug.DebugManager;

public class KDebugManager implements DebugManager {

    private static final Map<String, KDebugManager> MANAGERS = new ConcurrentHashMap<>();

    private volatile boolean skipAllBreakpoints;

    /** Creates the session for this id, or returns the one already registered. */
    public static KDebugManager attach(String id) {
        return MANAGERS.computeIfAbsent(id, key -> new KDebugManager());
    }

    public static void removeDebugManager(String id) {
        MANAGERS.remove(id);
    }

    @Override
    public void skipAllBreakpoints(boolean skip) {
        this.skipAllBreakpoints = skip;
    }

    public boolean isSkipAllBreakpoints() {
        return skipAllBreakpoints;
    }
}
