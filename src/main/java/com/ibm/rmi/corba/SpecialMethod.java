package com.ibm.rmi.corba;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * An operation of CORBA::Object that the ORB answers for any servant:
 * _is_a, _non_existent and _interface.
 */
public abstract class SpecialMethod {
    /**
     * Shared instances; get returns only these, so they can be compared by identity.
     */
    public static final SpecialMethod ISA = new IsA();
    public static final SpecialMethod NONEXISTENT = new NonExistent();
    public static final SpecialMethod GETINTERFACE = new GetInterface();

    /**
     * Returns the special method of a GIOP operation name, or null for an
     * operation of the servant's own.
     */
    public static SpecialMethod get(String operation) {
        // A switch on a null String throws NullPointerException, so operation must not be null.
        switch (operation) {
            case "_is_a":
                return ISA;
            case "_non_existent":
            // Both spellings are answered as _non_existent.
            case "_not_existent":
                return NONEXISTENT;
            case "_interface":
                return GETINTERFACE;
            default:
                return null;
        }
    }

    /**
     * Answers a request for the operation: reads the arguments, runs it on the
     * servant and writes the result to the reply.
     */
    public abstract OutputStream invoke(Object servant, InputStream in, ResponseHandler handler);
}
