package com.ibm.CORBA.iiop;

/**
 * The servant of a call made in-process: besides the servant the caller
 * gets, the CORBA object it belongs to, the proxy context of the caller and
 * the local request that runs the interceptors.
 */
public abstract class ServantObject extends org.omg.CORBA.portable.ServantObject {
    /** The CORBA object of the servant: the tie, or the servant itself. */
    public Object tie;
    /** The servant object of the enclosing local call through a proxy, or null. */
    public ServantObject previousProxy;
    /** The local request running the interceptors of this call, or null. */
    public Object localRequest;
    /** Whether the caller was given a proxy instead of the servant. */
    public boolean byProxy;
    /** Whether the servant's class differs from the one the caller expects. */
    public boolean typeMismatch;

    /**
     * Returns the servant object registered with the delegate, whose request
     * count this call holds.
     */
    public abstract Object getLocalServantObject();
}
