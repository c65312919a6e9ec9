/*
 * Client stub for UtilHello over IIOP: twice writes its int into a request, invokes it and reads
 * the int reply, mapping CORBA failures to RMI exceptions.
 */
package com.ibm.CORBA.iiop;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/** The stub of UtilHello as the RMI compiler writes one. */
public class _UtilHello_Stub extends Stub implements UtilHello {
    @Override
    public String[] _ids() {
        return new String[] {"RMI:com.ibm.CORBA.iiop.UtilHello:0000000000000000"};
    }

    public int twice(int n) throws RemoteException {
        InputStream in = null;
        try {
            OutputStream out = _request("twice", true);
            out.write_long(n);
            in = _invoke(out);
            return in.read_long();
        } catch (ApplicationException e) {
            throw new UnexpectedException(e.getId());
        } catch (RemarshalException e) {
            // A remarshal signal means the request must be sent again, so the call repeats with
            // the same argument.
            return twice(n);
        } catch (SystemException e) {
            throw Util.mapSystemException(e);
        } finally {
            // Also reached while in is still null, when _invoke failed before assigning it.
            _releaseReply(in);
        }
    }
}
