package com.ibm.CORBA.iiop;

/**
 * A client delegate that can give the reference it stands for.
 */
public interface ClientSubcontract {

    /**
     * Returns the reference of the object this delegate stands for.
     */
    IOR marshal();
}
