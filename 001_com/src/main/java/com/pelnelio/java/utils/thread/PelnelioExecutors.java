package com.pelnelio.java.utils.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class PelnelioExecutors {

    private PelnelioExecutors() {
    }

    /** A pool of at most max threads that queues further tasks and lets idle threads end. */
    public static ExecutorService newMaxCachedThreadPool(int max, ThreadFactory factory) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(max, max, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), factory);
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
