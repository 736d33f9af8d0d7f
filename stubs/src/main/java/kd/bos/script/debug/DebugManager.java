// Stand-in for the host's script debug session.
package kd.bos.script.debug;

public interface DebugManager {

    void skipAllBreakpoints(boolean skip);
}
