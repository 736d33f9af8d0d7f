// Stand-in for the host's trace configuration: no trace type is enabled.
package kd.bos.trace;

public class TraceConfig {

    public static boolean isTypeEnable(String type) {
        return false;
    }
}
