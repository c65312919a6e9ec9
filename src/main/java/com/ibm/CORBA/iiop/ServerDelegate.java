package com.ibm.CORBA.iiop;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;

/**
 * The server subcontract of a servant connected with ORB.connect: it serves
 * that one servant under its object key until the servant is disconnected.
 */
public class ServerDelegate extends ServerSubcontract {
    final ObjectKey key;
    private final org.omg.CORBA.Object servant;
    /**
     * Volatile so that a disconnect on one thread is seen by calls on others. Only disconnect
     * writes it, so once false it stays false.
     */
    private volatile boolean connected = true;

    public ServerDelegate(ObjectKey key, org.omg.CORBA.Object servant) {
        this.key = key;
        this.servant = servant;
    }

    @Override
    public Object getServant(ObjectKey objectKey) {
        // The key is not checked, because this delegate serves its one servant only.
        return connected ? servant : null;
    }

    /**
     * Marks the servant disconnected: it is no longer served.
     */
    void disconnect() {
        connected = false;
    }

    /**
     * Starts a call on the servant from the same ORB.
     * @return the cookie to hand to {@link #doPostinvoke}
     * @throws OBJECT_NOT_EXIST if the servant was disconnected
     */
    public Object doPreinvoke(Object target, String operation) {
        if (!connected) {
            throw new OBJECT_NOT_EXIST("Servant not connected for " + operation,
                                       0, CompletionStatus.COMPLETED_NO);
        }
        // The key serves as the cookie, and doPostinvoke ignores it.
        return key;
    }

    /**
     * Ends a call that {@link #doPreinvoke} started. A connected servant
     * holds nothing for a call, so there is nothing to release.
     */
    public void doPostinvoke(Object target, Object operation, Object result, Object cookie, Object exception) {
        // nothing is held per call
    }
}
