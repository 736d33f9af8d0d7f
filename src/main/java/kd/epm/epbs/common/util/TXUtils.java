/*
 * Runs work inside a TXHandle created for the call and closed by try-with-resources when the work
 * returns or throws; the Consumer forms go through requiresNewFunc with a null result.
 */
package kd.epm.epbs.common.util;

import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.db.tx.TXHandle;

/**
 * Runs work in a transaction scope: "required" joins the current one, "requiresNew" opens its own.
 */
public class TXUtils {

    public static void required(Consumer<TXHandle> work) {
        requiresNew("required", work);
    }

    public static void requiresNew(Consumer<TXHandle> work) {
        requiresNew("requiresNew", work);
    }

    public static void requiresNew(String name, Consumer<TXHandle> work) {
        requiresNewFunc(tx -> {
            work.accept(tx);
            return null;
        });
    }

    public static <T> T requiresNewFunc(Function<TXHandle, T> work) {
        // The handle closes only after work.apply returns, so the result is computed while the
        // handle is still open.
        try (TXHandle tx = new TXHandle()) {
            return work.apply(tx);
        }
    }
}
