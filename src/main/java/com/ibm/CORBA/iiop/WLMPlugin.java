package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.ClientDelegate;

import org.omg.CORBA.SystemException;

/**
 * Plug-in point for a host's workload management: it picks the target of
 * each request of a client delegate and a new one after a failure. This ORB
 * installs none.
 */
public abstract class WLMPlugin {

    /**
     * Called once for a delegate with its reference; false turns the plug-in
     * off for that delegate.
     */
    public abstract boolean initialize(ClientDelegate delegate, IOR ior);

    /**
     * The target of the next request, starting from the given one.
     */
    public abstract IOR getNextTarget(ClientDelegate delegate, IOR ior);

    /**
     * The target to retry on after a system exception, or null for none.
     */
    public abstract IOR handleRemoteException(ClientDelegate delegate, IOR ior, SystemException ex);

    /**
     * Called when a request to the target has ended.
     */
    public abstract void postInvoke(ClientDelegate delegate, IOR ior);
}
