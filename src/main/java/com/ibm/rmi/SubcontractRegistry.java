package com.ibm.rmi;

import com.ibm.rmi.corba.ClientSubcontract;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;

/**
 * Hands out the client delegates of an ORB's object references.
 */
public class SubcontractRegistry {
    private final ORB orb;

    public SubcontractRegistry(ORB orb) {
        this.orb = orb;
    }

    /**
     * Returns a new delegate holding the given reference and this registry's ORB.
     */
    public ClientSubcontract getClientSubcontract(IOR ior) {
        ClientSubcontract delegate = new ReferenceDelegate();
        delegate.unmarshal(ior);
        delegate.setOrb((com.ibm.CORBA.iiop.ORB) orb);
        return delegate;
    }

    /**
     * Delegate of a reference to a remote object. It answers the local
     * operations; the operations that need a call to the object cannot be
     * made, as there is no transport to the object's server.
     */
    private static final class ReferenceDelegate extends ClientSubcontract {

        private static NO_IMPLEMENT noTransport() {
            return new NO_IMPLEMENT("Remote calls are not available", 0, CompletionStatus.COMPLETED_NO);
        }

        @Override
        public boolean isClientCallback() {
            return false;
        }

        @Override
        public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
            throw noTransport();
        }

        @Override
        public boolean is_a(org.omg.CORBA.Object self, String repositoryId) {
            throw noTransport();
        }

        @Override
        public boolean non_existent(org.omg.CORBA.Object self) {
            throw noTransport();
        }

        @Override
        public Request request(org.omg.CORBA.Object self, String operation) {
            throw noTransport();
        }

        @Override
        public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                      NVList arguments, NamedValue result) {
            throw noTransport();
        }

        @Override
        public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                      NVList arguments, NamedValue result,
                                      ExceptionList exceptions, ContextList contexts) {
            throw noTransport();
        }
    }
}
