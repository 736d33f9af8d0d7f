/*
 * Reads the host platform version from a system property and compares dotted version strings.
 */
package kd.epm.epbs.business.rules.support;

/**
 * The host platform's version, and version comparison segment by segment as numbers.
 */
public class PlatFormVersionUtil {

    /** The platform version the host reports (system property "kd.platform.version"), or "". */
    public static String getVersionInfos() {
        return System.getProperty("kd.platform.version", "");
    }

    /**
     * Compares dotted versions segment by segment as numbers, so "5.0.9.0" is below "5.0.014.0".
     * Missing segments count as 0; a segment that is not a number compares as text.
     */
    public static int compareVersion(String v1, String v2) {
        // A null version has no segments, so it compares as all zeros: compareVersion(null, "0.0")
        // is 0 and compareVersion(null, "1") is negative.
        String[] a = v1 == null ? new String[0] : v1.trim().split("\\.");
        String[] b = v2 == null ? new String[0] : v2.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int c;
            try {
                // Empty segments count as 0; a segment too long for a long also falls through to
                // the text comparison.
                c = Long.compare(Long.parseLong(x.isEmpty() ? "0" : x), Long.parseLong(y.isEmpty() ? "0" : y));
            } catch (NumberFormatException e) {
                // The text comparison ignores case, so "a" and "A" compare as equal.
                c = x.compareToIgnoreCase(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
