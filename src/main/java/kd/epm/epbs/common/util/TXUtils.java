package kd.epm.epbs.common.util;

import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.db.tx.TXHandle;

/**
 * Runs work in a transaction scope: "required" joins the current one, "requiresNew" opens its own.
 */
public class TXUtils {

    /** The scope this thread runs in, if any. */
    private static final ThreadLocal<TXHandle> current = new ThreadLocal<>();

    public static void required(Consumer<TXHandle> work) {
        TXHandle tx = current.get();
        if (tx == null) {
            requiresNew("required", work);
        } else {
            work.accept(tx);
        }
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
        TXHandle outer = current.get();
        try (TXHandle tx = new TXHandle()) {
            current.set(tx);
            return work.apply(tx);
        } finally {
            current.set(outer);
        }
    }
}
