package com.ibm.rmi.corba;

import org.omg.CORBA.Any;
import org.omg.CORBA.NamedValue;

/**
 * A named argument or result of a dynamic request: name, value and the
 * ARG_IN, ARG_OUT or ARG_INOUT flag.
 */
public class NamedValueImpl extends NamedValue {
    private final String name;
    private final Any value;
    private final int flags;

    /**
     * @param value the value, or null for an empty one of the ORB
     */
    public NamedValueImpl(org.omg.CORBA.ORB orb, String name, Any value, int flags) {
        this.name = name;
        // value() therefore never returns null, and a caller can write straight into it. orb is
        // only used when value is null.
        this.value = value != null ? value : orb.create_any();
        this.flags = flags;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Any value() {
        return value;
    }

    @Override
    public int flags() {
        return flags;
    }
}
