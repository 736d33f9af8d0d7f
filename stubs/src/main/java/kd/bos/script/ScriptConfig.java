// Stand-in for the host's script engine settings.
package kd.bos.script;

public class ScriptConfig {

    /** Run time allowed to one script run, in milliseconds. */
    public static long getTimeOut() {
        return 60_000L;
    }

    /** Run time allowed while a debugger may hold the script at breakpoints, in milliseconds. */
    public static long getDebugTimeOut() {
        return 30 * 60_000L;
    }
}
