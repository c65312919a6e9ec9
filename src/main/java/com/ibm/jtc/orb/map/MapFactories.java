package com.ibm.jtc.orb.map;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The kinds of map a cache can keep its entries in: WEAK does not keep its
 * keys reachable, HASH does.
 */
public enum MapFactories {
    WEAK {
        Map create() {
            return new WeakHashMap();
        }
    },
    HASH {
        Map create() {
            return new HashMap();
        }
    };

    /**
     * Each call gives a new, empty, unsynchronised map; MapCache guards it with its own lock.
     */
    abstract Map create();
}
