/*
 * Answers _non_existent: invoke reads no arguments and replies with the one boolean from execute.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * _non_existent: whether the servant is gone, that is, disconnected from
 * its ORB.
 */
public class NonExistent extends SpecialMethod {

    public boolean execute(Object servant) {
        // True only for a DisconnectedDelegate; any other delegate counts as existing, and the
        // servant must be an ObjectImpl.
        return ((ObjectImpl) servant)._get_delegate() instanceof DisconnectedDelegate;
    }

    @Override
    public OutputStream invoke(Object servant, InputStream in, ResponseHandler handler) {
        boolean result = execute(servant);
        OutputStream out = handler.createReply();
        out.write_boolean(result);
        return out;
    }
}
