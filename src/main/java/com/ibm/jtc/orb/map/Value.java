package com.ibm.jtc.orb.map;

import java.util.Map;

/**
 * A map value that knows its key, so that it can take itself out of the map
 * once the garbage collector has cleared it.
 */
public interface Value {

    /**
     * The reference to the key this value is stored under.
     */
    Object getKey();

    /**
     * Takes this value out of the entry of the map for the key.
     */
    void remove(Map map, Object key);
}
