package com.ibm.CORBA.iiop;

/**
 * The IIOP profile of an object reference: the address of the object's
 * server and the key that names the object there.
 */
public abstract class Profile {

    public abstract String getHost();

    public abstract int getPort();

    /**
     * Returns the key that names the object within the server at this host and port.
     */
    public abstract ObjectKey getObjectKeyObject();
}
