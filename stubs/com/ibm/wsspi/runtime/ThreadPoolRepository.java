/*
 * Stands in for the application server's repository of named thread pools
 * (com.ibm.wsspi.runtime.ThreadPoolRepository).
 */
package com.ibm.wsspi.runtime;

public interface ThreadPoolRepository {

    /** The pool of that name, null if there is none. */
    ThreadPool getThreadPool(String name);
}
