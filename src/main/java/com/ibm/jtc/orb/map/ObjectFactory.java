package com.ibm.jtc.orb.map;

/**
 * Makes the value of a cache entry.
 */
public interface ObjectFactory {

    /**
     * Called under the cache's map lock, once per miss. A null result is stored and made again on
     * the next request.
     */
    Object create();
}
