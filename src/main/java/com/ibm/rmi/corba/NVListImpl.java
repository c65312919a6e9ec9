/*
 * Keeps NamedValueImpl entries in insertion order. add and add_item route through add_value with a
 * fresh Any from the ORB, and indices are checked by ContextListImpl.checkIndex.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;

/**
 * The argument list of a dynamic request; new items get an empty value of
 * the ORB.
 */
public class NVListImpl extends NVList {
    private final org.omg.CORBA.ORB orb;
    private final List<NamedValue> items;

    public NVListImpl(org.omg.CORBA.ORB orb, int count) {
        this.orb = orb;
        // count only sizes the backing list and sets no limit; a negative count makes ArrayList
        // throw IllegalArgumentException.
        items = new ArrayList<NamedValue>(count);
    }

    @Override
    public int count() {
        return items.size();
    }

    @Override
    public NamedValue add(int flags) {
        return add_value("", orb.create_any(), flags);
    }

    @Override
    public NamedValue add_item(String name, int flags) {
        return add_value(name, orb.create_any(), flags);
    }

    @Override
    public NamedValue add_value(String name, Any value, int flags) {
        // The given Any is stored itself, not copied, so later writes to it show in the list; a
        // null value becomes an empty Any of the ORB.
        NamedValue item = new NamedValueImpl(orb, name, value, flags);
        items.add(item);
        return item;
    }

    @Override
    public NamedValue item(int index) throws Bounds {
        return items.get(ContextListImpl.checkIndex(items, index));
    }

    @Override
    public void remove(int index) throws Bounds {
        items.remove(ContextListImpl.checkIndex(items, index));
    }
}
