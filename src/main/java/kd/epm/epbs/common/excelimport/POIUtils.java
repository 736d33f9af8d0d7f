/*
 * Lets Excel import code close a whole list of streams in one call.
 */
package kd.epm.epbs.common.excelimport;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * POI helpers for Excel import.
 */
public class POIUtils {

    /**
     * Closes each stream, going on past nulls and close failures.
     */
    public static void safeClose(List<? extends Closeable> closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    // Each close is tried on its own, so an IOException from one stream does not
                    // leave the later ones open; runtime exceptions still propagate.
                    c.close();
                } catch (IOException ignored) {
                    // nothing more to do with a stream that cannot close
                }
            }
        }
    }
}
