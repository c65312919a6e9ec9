package com.ibm.org.omg.CORBA;

import org.omg.CORBA.AttributeMode;
import org.omg.CORBA.TypeCode;

/**
 * The IDL struct CORBA::AttributeDescription: an attribute of a value type as
 * its full value description lists it.
 */
public final class AttributeDescription implements org.omg.CORBA.portable.IDLEntity {
    /**
     * The fields are public and have no defaults; the references stay null until assigned.
     */
    public String name;
    public String id;
    public String defined_in;
    public String version;
    public TypeCode type;
    public AttributeMode mode;
}
