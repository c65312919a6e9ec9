package com.ibm.jtc.orb.map;

/**
 * A map from keys to values that makes the value of a key on first request.
 * A cache without an object factory holds a FutureEntry per key, which the
 * caller fills once.
 */
public interface Cache {

    /**
     * The value for the key, made if the key has none yet.
     */
    Object get(Object key);

    boolean isEmpty();

    /**
     * Placeholder for a value that is still to be worked out. Callers
     * synchronize on the entry, so that one of them computes the value and
     * the others wait for it.
     */
    final class FutureEntry {
        /**
         * Read and written only under this entry's monitor.
         */
        private Object value;

        /**
         * The value, or null while none has been given.
         */
        public synchronized Object get() {
            return value;
        }

        /**
         * Keeps the value unless one was given before, and returns the value
         * the entry holds.
         */
        public synchronized Object get(Object newValue) {
            // The first non-null value wins. A null newValue leaves the entry empty, so a later
            // call can still fill it.
            if (value == null)
                value = newValue;
            return value;
        }
    }
}
