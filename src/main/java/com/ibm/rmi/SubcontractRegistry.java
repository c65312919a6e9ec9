package com.ibm.rmi;

import com.ibm.rmi.corba.ClientSubcontract;

/**
 * Hands out the client delegates of an ORB's object references.
 */
public abstract class SubcontractRegistry {
    /**
     * The ORB whose references this registry serves; it is set once.
     */
    protected final ORB orb;

    public SubcontractRegistry(ORB orb) {
        this.orb = orb;
    }

    /**
     * Returns a new delegate holding the given reference and this registry's ORB.
     */
    public abstract ClientSubcontract getClientSubcontract(IOR ior);
}
