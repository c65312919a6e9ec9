/*
 * Answers _is_a for a servant: invoke reads the repository id string from the request and writes
 * the boolean answer into a fresh reply.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * _is_a: whether the servant supports an interface, by the repository ids
 * of its type.
 */
public class IsA extends SpecialMethod {
    private static final String OBJECT_ID = "IDL:omg.org/CORBA/Object:1.0";

    public boolean execute(Object servant, String repositoryId) {
        // Every object supports the base CORBA Object interface, so this id is true without
        // consulting the servant.
        if (OBJECT_ID.equals(repositoryId)) {
            return true;
        }
        // The servant must be an ObjectImpl; ids match only by exact, case-sensitive string
        // equality.
        for (String id : ((ObjectImpl) servant)._ids()) {
            if (id.equals(repositoryId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public OutputStream invoke(Object servant, InputStream in, ResponseHandler handler) {
        boolean result = execute(servant, in.read_string());
        OutputStream out = handler.createReply();
        out.write_boolean(result);
        return out;
    }
}
