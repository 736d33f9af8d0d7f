// Stand-in for the host's permission cache manager; the stand-in keeps no permission cache, so clearing counts only.
package kd.bos.permission.cache;

import java.util.concurrent.atomic.AtomicInteger;

public class CacheMrg {

    private static final AtomicInteger CLEARS = new AtomicInteger();

    public static void clearAllCache() {
        CLEARS.incrementAndGet();
    }

    public static int getClearCount() {
        return CLEARS.get();
    }
}
