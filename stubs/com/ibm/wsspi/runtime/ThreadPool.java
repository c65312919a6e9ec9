/*
 * Stands in for the application server's thread pool
 * (com.ibm.wsspi.runtime.ThreadPool): runs work on daemon threads that are
 * kept for reuse.
 */
package com.ibm.wsspi.runtime;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ThreadPool {

    private final ExecutorService executor;

    public ThreadPool(final String name) {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Runs the work on a thread of the pool.
     * @return 0 if it was dispatched, -1 if the pool refused it
     */
    public int execute(Runnable work) {
        try {
            executor.execute(work);
            return 0;
        } catch (RejectedExecutionException e) {
            return -1;
        }
    }
}
