package com.ibm.jtc.orb.map;

import java.lang.ref.SoftReference;
import java.util.Map;

/**
 * The kinds of cache: SOFT holds its values through soft references, so the
 * garbage collector may drop them under memory pressure and they are made
 * again on the next request; PLAIN holds them strongly.
 */
public enum CacheFactories {
    SOFT(true),
    PLAIN(false);

    private final boolean soft;

    CacheFactories(boolean soft) {
        this.soft = soft;
    }

    /**
     * A cache whose values are FutureEntry placeholders.
     */
    public Cache create(MapFactories maps) {
        // With no factory, each new key gets a fresh FutureEntry.
        return new MapCache(maps.create(), null, soft);
    }

    /**
     * A cache whose values the factory makes.
     */
    public Cache create(MapFactories maps, ObjectFactory factory) {
        return new MapCache(maps.create(), factory, soft);
    }

    private static final class MapCache implements Cache {
        private final Map map;
        private final ObjectFactory factory;
        private final boolean soft;

        MapCache(Map map, ObjectFactory factory, boolean soft) {
            this.map = map;
            this.factory = factory;
            this.soft = soft;
        }

        public Object get(Object key) {
            // The lookup and the creation happen under one lock, so racing threads get the same
            // value for a key. The factory also runs under this lock, so a slow factory holds up
            // every other key.
            synchronized (map) {
                Object value = map.get(key);
                if (soft && value != null)
                    value = ((SoftReference) value).get();
                if (value == null) {
                    value = factory == null ? new FutureEntry() : factory.create();
                    // The strong local value is what is returned, so the collector cannot clear it
                    // before the caller has it.
                    map.put(key, soft ? new SoftReference(value) : value);
                }
                return value;
            }
        }

        public boolean isEmpty() {
            synchronized (map) {
                return map.isEmpty();
            }
        }
    }
}
