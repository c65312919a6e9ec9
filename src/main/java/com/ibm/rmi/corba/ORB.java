package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The ORB with the object reference side: the IOR of an object and its
 * stringified form.
 */
public abstract class ORB extends com.ibm.rmi.ORB {

    /**
     * Makes an object that has no delegate an object of this ORB. That needs
     * an object adapter to serve it, which this ORB does not have yet.
     */
    public void internalConnect(org.omg.CORBA.Object obj) {
        throw new NO_IMPLEMENT("No object adapter to connect "
                + obj.getClass().getName(), 0, CompletionStatus.COMPLETED_NO);
    }

    /**
     * The IOR of an object reference: the null IOR for null, else the one its
     * delegate marshals. A local object has none (MARSHAL, OMG minor 4); an
     * object without a delegate is connected first.
     */
    public IOR objectToIOR(org.omg.CORBA.Object obj) {
        if (obj == null) {
            return com.ibm.rmi.IOR.NULL;
        }
        if (!(obj instanceof ObjectImpl)) {
            throw new MARSHAL("Local object " + obj.getClass().getName() + " has no IOR",
                    OMGVMCID.value | 4, CompletionStatus.COMPLETED_NO);
        }
        Delegate delegate;
        try {
            delegate = ((ObjectImpl) obj)._get_delegate();
        } catch (BAD_OPERATION e) {
            internalConnect(obj);
            delegate = ((ObjectImpl) obj)._get_delegate();
        }
        if (!(delegate instanceof ClientSubcontract)) {
            throw new BAD_PARAM("Not an object reference of this ORB: "
                    + obj.getClass().getName(), 0, CompletionStatus.COMPLETED_NO);
        }
        return ((ClientSubcontract) delegate).marshal();
    }

    @Override
    public String object_to_string(org.omg.CORBA.Object obj) {
        checkAlive();
        return objectToIOR(obj).stringify();
    }
}
