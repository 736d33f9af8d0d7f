package kd.epm.epbs.common.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.threads.ThreadPools;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;

/**
 * One fixed pool per definition. Each task runs under the request context of the thread that submitted it
 * (a copy taken at submit time); the worker's own context is put back when the task ends, so a pooled
 * thread never keeps an earlier request's context.
 */
public class ThreadPoolService {

    private static final Map<EpbsThreadPoolDefEnum, ThreadPoolService> POOLS = new ConcurrentHashMap<>();

    private final ExecutorService executor;

    private ThreadPoolService(EpbsThreadPoolDefEnum def) {
        this.executor = ThreadPools.newFixedThreadPool(def.getPoolName(), def.getSize());
    }

    public static ThreadPoolService getInstance(EpbsThreadPoolDefEnum def) {
        return POOLS.computeIfAbsent(def, ThreadPoolService::new);
    }

    public Future<?> execute(Runnable task) {
        return executor.submit(withContext(task));
    }

    /**
     * Runs all tasks on the pool and waits for every one; the first failure is rethrown after all ended.
     */
    public void batchExecute4Await(List<Runnable> tasks) {
        List<Future<?>> futures = new ArrayList<>(tasks.size());
        for (Runnable task : tasks) {
            futures.add(execute(task));
        }
        RuntimeException first = null;
        for (Future<?> f : futures) {
            try {
                f.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new KDBizException(e.getMessage());
            } catch (ExecutionException e) {
                if (first == null) {
                    Throwable c = e.getCause();
                    first = c instanceof RuntimeException ? (RuntimeException) c : new KDBizException(c.getMessage());
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }

    static Runnable withContext(Runnable task) {
        RequestContext ctx = RequestContext.copy(RequestContext.get());
        return () -> {
            RequestContext own = RequestContext.get();
            RequestContext.set(ctx);
            try {
                task.run();
            } finally {
                RequestContext.set(own);
            }
        };
    }
}
