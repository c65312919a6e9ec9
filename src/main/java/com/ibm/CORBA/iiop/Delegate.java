package com.ibm.CORBA.iiop;

/**
 * A delegate that can hand out the servant of an object living in this
 * process.
 */
public abstract class Delegate extends org.omg.CORBA_2_3.portable.Delegate {

    /**
     * Returns the servant behind the delegate's stub.
     */
    public abstract Object getCorbaServant();
}
