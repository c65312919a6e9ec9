package com.ibm.rmi.util;

import java.rmi.Remote;
import java.util.IdentityHashMap;

import javax.rmi.CORBA.Tie;

/**
 * Map from remote objects, compared by identity, to their ties. Callers
 * that must check and update an entry in one step synchronize on the lock
 * object of its key; keys share a fixed set of lock objects by identity
 * hash, so the map itself is only locked for each single access.
 */
public final class MPIdentityHashMap {

    private final IdentityHashMap<Remote, Tie> map;

    private final Object[] locks;

    /**
     * size is both the map's expected size and the number of locks. A size of 0 makes
     * getLockObject divide by zero.
     */
    public MPIdentityHashMap(int size) {
        map = new IdentityHashMap<Remote, Tie>(size);
        locks = new Object[size];
        for (int i = 0; i < size; i++)
            locks[i] = new Object();
    }

    /**
     * The lock object for key; the same object every time for the same key.
     */
    public Object getLockObject(Remote key) {
        // The mask clears the sign bit so the index is never negative: hash -7 becomes 2147483641,
        // which is lock 1 of 4. Distinct keys may share a lock.
        return locks[(System.identityHashCode(key) & 0x7fffffff) % locks.length];
    }

    public Object get(Remote key) {
        // Each access locks the map alone; a get followed by a put is one step only under the
        // key's lock object.
        synchronized (map) {
            return map.get(key);
        }
    }

    public void put(Remote key, Tie tie) {
        synchronized (map) {
            map.put(key, tie);
        }
    }

    public Object remove(Remote key) {
        synchronized (map) {
            return map.remove(key);
        }
    }

    public String toString() {
        synchronized (map) {
            return map.toString();
        }
    }
}
