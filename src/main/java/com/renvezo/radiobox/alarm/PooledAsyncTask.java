/*
 * Runs AsyncTask subclasses on one process-wide bounded thread pool instead of the platform
 * default executor. executeOnPool is the entry point and, as AsyncTask requires, may run each task
 * instance only once.
 */
package com.renvezo.radiobox.alarm;

import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PooledAsyncTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Example: 8 CPUs give 4 core and 17 maximum threads, and 2 CPUs give 2 and 5. Extra threads
     * start only once the 128-slot queue is full, and core threads also exit after 30 s idle.
     */
    private static final int corePoolSize = Math.max(2, Math.min(cpuCount - 1, 4));
    private static final int maxPoolSize = cpuCount * 2 + 1;
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(128);
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + counter.getAndIncrement());
        }
    };
    private static final Executor executor;

    static {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 30, TimeUnit.SECONDS,
                workQueue, threadFactory);
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnPool(Params... params) {
        return executeOnExecutor(executor, params);
    }
}
