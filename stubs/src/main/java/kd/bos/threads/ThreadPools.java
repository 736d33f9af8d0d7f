// Stand-in for the host's thread pools: fixed pools of daemon threads, whose pending work the host can wait for.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    /** Tasks handed to any pool and not yet ended. */
    private static final AtomicInteger PENDING = new AtomicInteger();

    public static ExecutorService newFixedThreadPool(String name, int size) {
        AtomicInteger seq = new AtomicInteger();
        return new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        }) {
            @Override
            public void execute(Runnable task) {
                PENDING.incrementAndGet();
                try {
                    super.execute(() -> {
                        try {
                            task.run();
                        } finally {
                            ended();
                        }
                    });
                } catch (RuntimeException e) {
                    ended();
                    throw e;
                }
            }
        };
    }

    private static void ended() {
        if (PENDING.decrementAndGet() == 0) {
            synchronized (PENDING) {
                PENDING.notifyAll();
            }
        }
    }

    /** The host's own: waits until every task handed to a pool, and each task those hand on, has ended. */
    public static void awaitIdle() {
        synchronized (PENDING) {
            while (PENDING.get() > 0) {
                try {
                    PENDING.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
