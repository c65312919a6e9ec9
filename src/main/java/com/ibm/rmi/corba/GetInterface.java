package com.ibm.rmi.corba;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTF_REPOS;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * _interface: the interface definition of the servant. This ORB has no
 * interface repository, so it raises INTF_REPOS (OMG minor 1).
 */
public class GetInterface extends SpecialMethod {

    public org.omg.CORBA.Object execute(Object servant) {
        // Always throws, so invoke never creates a reply and the exception goes back to the
        // caller. Minor 1 is OR-ed into the OMG vendor id.
        throw new INTF_REPOS("No interface repository", OMGVMCID.value | 1, CompletionStatus.COMPLETED_NO);
    }

    @Override
    public OutputStream invoke(Object servant, InputStream in, ResponseHandler handler) {
        // Raises before handler.createReply is reached.
        org.omg.CORBA.Object result = execute(servant);
        OutputStream out = handler.createReply();
        out.write_Object(result);
        return out;
    }
}
