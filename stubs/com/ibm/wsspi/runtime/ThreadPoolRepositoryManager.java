/*
 * Stands in for the application server's access point to its thread pools
 * (com.ibm.wsspi.runtime.ThreadPoolRepositoryManager). Pools are made on
 * first request by name.
 */
package com.ibm.wsspi.runtime;

import java.util.HashMap;
import java.util.Map;

public final class ThreadPoolRepositoryManager {

    private static final Map<String, ThreadPool> pools = new HashMap<>();

    private static final ThreadPoolRepository repository = new ThreadPoolRepository() {
        public ThreadPool getThreadPool(String name) {
            synchronized (pools) {
                return pools.computeIfAbsent(name, ThreadPool::new);
            }
        }
    };

    private ThreadPoolRepositoryManager() {
    }

    public static ThreadPoolRepository getThreadPoolRepository() {
        return repository;
    }
}
