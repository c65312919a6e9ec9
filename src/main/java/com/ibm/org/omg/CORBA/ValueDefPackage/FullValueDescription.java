/*
 * Plain IDL struct with public fields and no behaviour; CodeBase.meta returns one for a repository
 * id, and callers fill and read the fields directly.
 */
package com.ibm.org.omg.CORBA.ValueDefPackage;

import com.ibm.org.omg.CORBA.AttributeDescription;
import com.ibm.org.omg.CORBA.Initializer;
import com.ibm.org.omg.CORBA.OperationDescription;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;

/**
 * The IDL struct CORBA::ValueDef::FullValueDescription: everything a sending
 * context tells about a value type.
 */
public final class FullValueDescription implements org.omg.CORBA.portable.IDLEntity {
    public String name;
    public String id;
    public boolean is_abstract;
    public boolean is_custom;
    public String defined_in;
    public String version;
    /**
     * Array fields start null, not empty, until whoever builds the description assigns them.
     */
    public OperationDescription[] operations;
    public AttributeDescription[] attributes;
    public ValueMember[] members;
    public Initializer[] initializers;
    public String[] supported_interfaces;
    public String[] abstract_base_values;
    public boolean is_truncatable;
    /**
     * Repository id of the concrete base value type.
     */
    public String base_value;
    public TypeCode type;
}
