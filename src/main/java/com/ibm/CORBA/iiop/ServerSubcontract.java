package com.ibm.CORBA.iiop;

/**
 * The server side of a subcontract: it keeps the servants served under
 * object keys.
 */
public abstract class ServerSubcontract {

    /**
     * Returns the servant served under the key, or null.
     */
    public abstract Object getServant(ObjectKey key);
}
