/*
 * Keeps the names of finished steps in a concurrent set shared by all threads. clear empties it,
 * so every step counts as not yet run.
 */
package kd.epm.epbs.common;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Remembers in this process which upgrade steps have run, so each runs once until cleared. */
public class UpgradeServiceHelper {

    private static final Set<String> DONE = ConcurrentHashMap.newKeySet();

    private UpgradeServiceHelper() {
    }

    public static void clear() {
        DONE.clear();
    }
}
