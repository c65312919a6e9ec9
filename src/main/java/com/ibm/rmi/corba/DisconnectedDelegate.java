/*
 * Gives an unconnected stub or tie a delegate with no remote state. get_interface_def, is_a and
 * the request methods each throw a fresh OBJECT_NOT_EXIST marked COMPLETED_NO. duplicate, release,
 * non_existent, is_equivalent and hash answer locally without an ORB.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.Delegate;

/**
 * The delegate of a stub or tie whose object is not connected to an ORB:
 * the object does not exist for callers, so every operation that would reach
 * it fails with OBJECT_NOT_EXIST.
 */
public class DisconnectedDelegate extends Delegate {

    /**
     * Builds a new exception on each call, so every throw carries its own stack trace.
     */
    private static OBJECT_NOT_EXIST notConnected() {
        return new OBJECT_NOT_EXIST("Object is not connected to an ORB", 0, CompletionStatus.COMPLETED_NO);
    }

    @Override
    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        throw notConnected();
    }

    @Override
    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        return self;
    }

    @Override
    public void release(org.omg.CORBA.Object self) {
        // nothing is held
    }

    @Override
    public boolean is_a(org.omg.CORBA.Object self, String repositoryId) {
        throw notConnected();
    }

    @Override
    public boolean non_existent(org.omg.CORBA.Object self) {
        // Answers true instead of raising, so probing a disconnected object does not throw.
        return true;
    }

    @Override
    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object that) {
        return self == that;
    }

    @Override
    public int hash(org.omg.CORBA.Object self, int maximum) {
        // Masking the sign bit keeps the remainder non-negative, so the result lies in 0..maximum.
        // Maximum 9 gives modulus 10, and a negative maximum gives modulus 1 and result 0. Maximum
        // Integer.MAX_VALUE overflows the modulus to MIN_VALUE, where the remainder is the masked
        // hash itself.
        return (System.identityHashCode(self) & Integer.MAX_VALUE) % (Math.max(maximum, 0) + 1);
    }

    @Override
    public Request request(org.omg.CORBA.Object self, String operation) {
        throw notConnected();
    }

    @Override
    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                  NVList arguments, NamedValue result) {
        throw notConnected();
    }

    @Override
    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                  NVList arguments, NamedValue result,
                                  ExceptionList exceptions, ContextList contexts) {
        throw notConnected();
    }
}
