package com.ibm.security.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of bounded size that holds its values through soft references:
 * the garbage collector may drop a value when memory runs short, and once
 * full the cache drops the entry used least recently. Its methods are
 * thread-safe.
 */
public final class Cache {

    /** The most entries kept, or 0 for no bound. */
    private final int maxSize;

    /** Entries in order of use, least recent first. */
    private final LinkedHashMap<Object, ValueRef> map;

    /** Where the references of collected values are queued. */
    private final ReferenceQueue<Object> queue = new ReferenceQueue<>();

    private Cache(int maxSize) {
        this.maxSize = maxSize;
        // Access order is on, so get moves an entry to the end and the first entry is the least
        // recently used. Because get changes the map, it is synchronized too.
        this.map = new LinkedHashMap<>(16, 0.75f, true);
    }

    /**
     * Returns a cache of at most <code>size</code> entries (no bound if
     * <code>size</code> is 0 or less) whose values are held softly.
     */
    public static Cache newSoftMemoryCache(int size) {
        // A negative size becomes 0, which means no bound.
        return new Cache(Math.max(size, 0));
    }

    /** Removes every entry. */
    public synchronized void clear() {
        map.clear();
        // References of removed entries are drained so they do not pile up. expunge would ignore
        // them anyway, since they no longer match the map.
        while (queue.poll() != null) {
            // drop the references queued for the removed entries
        }
    }

    /**
     * Maps <code>key</code> to <code>value</code>, replacing any earlier
     * value, and drops the least recently used entry if the cache is over
     * its size.
     */
    public synchronized void put(Object key, Object value) {
        if (key == null || value == null) {
            throw new NullPointerException("a cache holds neither null keys nor null values");
        }
        // Collected entries are dropped first, so they do not count toward the size.
        expunge();
        // A replaced ValueRef may still be queued later; the identity check in expunge ignores it.
        map.put(key, new ValueRef(key, value, queue));
        if (maxSize > 0) {
            Iterator<Map.Entry<Object, ValueRef>> eldest = map.entrySet().iterator();
            // The new entry was just put last, so it goes last. With a bound of 2 holding A and B,
            // putting C drops A.
            while (map.size() > maxSize && eldest.hasNext()) {
                eldest.next();
                eldest.remove();
            }
        }
    }

    /**
     * Returns the value mapped to <code>key</code>, or null if there is
     * none or it has been collected.
     */
    public synchronized Object get(Object key) {
        expunge();
        ValueRef ref = map.get(key);
        if (ref == null) {
            return null;
        }
        Object value = ref.get();
        if (value == null) {
            // The entry is dropped now rather than waiting for its reference to reach the queue.
            map.remove(key);
        }
        return value;
    }

    /** Removes the entries whose values the garbage collector has dropped. */
    private void expunge() {
        ValueRef ref;
        while ((ref = (ValueRef) queue.poll()) != null) {
            // The key may have been mapped to a newer reference since; that entry stays.
            if (map.get(ref.key) == ref) {
                map.remove(ref.key);
            }
        }
    }

    /** A soft reference to a value that remembers its key. */
    private static final class ValueRef extends SoftReference<Object> {

        final Object key;

        ValueRef(Object key, Object value, ReferenceQueue<Object> queue) {
            super(value, queue);
            this.key = key;
        }
    }

    /**
     * A byte array usable as a cache key: equal when the bytes are equal.
     * It keeps the array given, which must not change afterwards.
     */
    public static class EqualByteArray {

        private final byte[] bytes;

        private int hash;

        public EqualByteArray(byte[] bytes) {
            this.bytes = bytes;
        }

        public int hashCode() {
            // A hash of 0 means not yet computed. An array whose hash really is 0 is hashed again
            // on each call, with the same result.
            int h = hash;
            if (h == 0) {
                h = Arrays.hashCode(bytes);
                hash = h;
            }
            return h;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            return other instanceof EqualByteArray
                && Arrays.equals(bytes, ((EqualByteArray) other).bytes);
        }
    }
}
