/*
 * Keeps exception TypeCodes in insertion order, validating indices with
 * ContextListImpl.checkIndex.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.TypeCode;

/**
 * The TypeCodes of the user exceptions a dynamic request may raise.
 */
public class ExceptionListImpl extends ExceptionList {
    private final List<TypeCode> items = new ArrayList<TypeCode>();

    @Override
    public int count() {
        return items.size();
    }

    @Override
    public void add(TypeCode exc) {
        // Duplicates are kept; RequestImpl.userException scans the list from index 0 and uses the
        // first TypeCode whose id matches the raised exception.
        items.add(exc);
    }

    @Override
    public TypeCode item(int index) throws Bounds {
        return items.get(ContextListImpl.checkIndex(items, index));
    }

    @Override
    public void remove(int index) throws Bounds {
        items.remove(ContextListImpl.checkIndex(items, index));
    }
}
