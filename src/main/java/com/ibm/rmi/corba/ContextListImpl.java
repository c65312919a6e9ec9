/*
 * Stores context property names in insertion order; item and remove validate the index through
 * checkIndex, which the package's other lists reuse.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ContextList;

/**
 * The context property names a dynamic request sends.
 */
public class ContextListImpl extends ContextList {
    private final List<String> items = new ArrayList<String>();

    @Override
    public int count() {
        return items.size();
    }

    @Override
    public void add(String ctx) {
        items.add(ctx);
    }

    @Override
    public String item(int index) throws Bounds {
        return items.get(checkIndex(items, index));
    }

    @Override
    public void remove(int index) throws Bounds {
        items.remove(checkIndex(items, index));
    }

    /**
     * Valid indices are 0 to size minus one: with size 3, index 3 or -1 throws Bounds, and an
     * empty list rejects every index.
     */
    static int checkIndex(List<?> items, int index) throws Bounds {
        if (index < 0 || index >= items.size()) {
            throw new Bounds();
        }
        return index;
    }
}
