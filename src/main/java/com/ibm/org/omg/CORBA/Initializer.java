package com.ibm.org.omg.CORBA;

import org.omg.CORBA.StructMember;

/**
 * The IDL struct CORBA::Initializer: a factory of a value type as its full
 * value description lists it.
 */
public final class Initializer implements org.omg.CORBA.portable.IDLEntity {
    /**
     * Holds one entry per parameter of the factory and is null until assigned.
     */
    public StructMember[] members;
}
