/*
 * Reads diagnostic switches from system properties on each call.
 */
package kd.epm.epbs.common.log;

/**
 * Diagnostic logging switches of the module.
 */
public class DebugServiceHelper {

    /** Whether rule and data-engine writes log their parameters (system property epbs.debugMonitorLog). */
    public static boolean isDebugMonitorLog() {
        // Boolean.getBoolean is true only when the property is "true", ignoring case; an absent
        // property gives false.
        return Boolean.getBoolean("epbs.debugMonitorLog");
    }
}
