package com.ibm.org.omg.CORBA;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * Stub for an object reference whose type has no stub class here: it answers
 * only for CORBA::Object, and every call goes through its delegate.
 */
public class _ObjectStub extends ObjectImpl {
    private static final String[] ids = {"IDL:omg.org/CORBA/Object:1.0"};

    public String[] _ids() {
        // Returns a copy, so a caller cannot change the shared array.
        return ids.clone();
    }
}
