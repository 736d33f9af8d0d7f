// Stand-in for the host's request-scoped thread locals: values live until the request ends, when the host
// closes those that are AutoCloseable.
package kd.bos.util;

import java.util.function.Supplier;

import host.Request;

public class ThreadLocals {

    public static <T> ThreadLocal<T> create(Supplier<? extends T> supplier) {
        ThreadLocal<T> local = ThreadLocal.withInitial(supplier);
        Request.register(local);
        return local;
    }
}
