package com.ibm.org.omg.CORBA;

import org.omg.CORBA.ExceptionDescription;
import org.omg.CORBA.OperationMode;
import org.omg.CORBA.ParameterDescription;
import org.omg.CORBA.TypeCode;

/**
 * The IDL struct CORBA::OperationDescription: an operation of a value type as
 * its full value description lists it.
 */
public final class OperationDescription implements org.omg.CORBA.portable.IDLEntity {
    public String name;
    public String id;
    public String defined_in;
    public String version;
    public TypeCode result;
    public OperationMode mode;
    /**
     * The arrays are null until assigned. Parameters are listed in the order they are declared.
     */
    public String[] contexts;
    public ParameterDescription[] parameters;
    public ExceptionDescription[] exceptions;
}
