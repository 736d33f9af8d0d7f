// Stand-in for the host's audit: records nothing.
package kd.bos.audit;

public class Audit {

    public static Auditable audit(String name, Object... args) {
        return () -> { };
    }
}
