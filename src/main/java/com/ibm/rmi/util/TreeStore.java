/*
 * Maps each stream offset to the object read there; adding again at the same offset replaces the
 * earlier object.
 */
package com.ibm.rmi.util;

import java.util.TreeMap;

/**
 * Store kept in offset order.
 */
public class TreeStore extends Store {

    private final TreeMap<Integer, Object> entries = new TreeMap<Integer, Object>();

    @Override
    public void add(int index, Object value) {
        entries.put(index, value);
    }

    @Override
    public Object get(int index) throws NoSuchElementException {
        Object value = entries.get(index);
        // A null value stored by add also reads back as missing.
        if (value == null)
            throw new NoSuchElementException(index);
        return value;
    }
}
