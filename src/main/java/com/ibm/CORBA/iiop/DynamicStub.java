package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * A stub made at run time for a remote interface; it wraps a plain stub
 * that carries the delegate.
 */
public interface DynamicStub {

    /**
     * This is the plain stub that carries the delegate; narrow and connect go through it.
     */
    ObjectImpl getStub();
}
