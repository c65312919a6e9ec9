package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.CDRWriter;

/**
 * An interoperable object reference: the type id of the object and the
 * profiles that tell where it lives.
 */
public abstract class IOR {

    /**
     * Returns the repository id of the most derived type known for the object.
     */
    public abstract String getTypeId();

    /**
     * Returns the IIOP profile, or null if the reference has none.
     */
    public abstract Profile getProfile();

    /**
     * Returns the codebase carried in the IIOP profile, or null.
     */
    public abstract String getCodebase();

    /**
     * Tells whether this is a reference of the bootstrap protocol, whose
     * object key is "INIT".
     */
    public abstract boolean isBootstrap();

    /**
     * Tells whether both references denote the same object.
     */
    public abstract boolean isEquivalent(IOR other);

    /**
     * Returns the reference as an "IOR:" string.
     */
    public abstract String stringify();

    /**
     * Writes the reference as CDR.
     */
    public abstract void write(CDRWriter out);
}
