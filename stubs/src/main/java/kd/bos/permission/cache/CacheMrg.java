// Stand-in for the host's permission cache manager; the stand-in keeps no permission cache, so clearing does nothing.
package kd.bos.permission.cache;

public class CacheMrg {

    public static void clearAllCache() {
    }
}
