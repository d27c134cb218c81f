/*
 * One shared instance, created at class load, hands out two executors that live for the whole
 * process.
 */
package com.elmeno.ble;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
    private static final ThreadPool INSTANCE = new ThreadPool();

    // one thread, so scan results are handled in the order they arrive
    private final ExecutorService leScanExecutor = Executors.newSingleThreadExecutor();
    /**
     * Creates threads on demand and reuses idle ones, for work that needs no order.
     */
    private final ExecutorService defaultExecutor = Executors.newCachedThreadPool();

    private ThreadPool() {
    }

    public static ThreadPool getInstance() {
        return INSTANCE;
    }

    public ExecutorService getLeScanExecutor() {
        return leScanExecutor;
    }

    public ExecutorService getDefaultExecutor() {
        return defaultExecutor;
    }
}
