package com.ibm.rmi.corba;

import org.omg.CORBA.Principal;

/**
 * Principal that holds the octets read from a stream.
 */
public class PrincipalImpl extends Principal {

    private byte[] value;

    @Override
    public void name(byte[] value) {
        // Stores the caller's array itself, so later changes to that array show through name().
        this.value = value;
    }

    @Override
    public byte[] name() {
        return value;
    }
}
