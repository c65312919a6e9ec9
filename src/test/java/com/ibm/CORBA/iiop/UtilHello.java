package com.ibm.CORBA.iiop;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A remote interface with a stub class, for the tests of the RMI functions.
 */
public interface UtilHello extends Remote {
    /**
     * Every call can cross a process boundary, so it declares RemoteException.
     */
    int twice(int n) throws RemoteException;
}
