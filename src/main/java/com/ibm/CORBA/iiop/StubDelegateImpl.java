package com.ibm.CORBA.iiop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.StubDelegate;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The delegate of javax.rmi.CORBA.Stub for this broker, one for each stub:
 * a stub is equal to, hashes and prints as the object it refers to, and is
 * serialized as the stringified IOR of that object. A stub read back is
 * connected to an ORB by connect.
 */
public class StubDelegateImpl implements StubDelegate {

    /** The IOR of a stub read by readObject and not yet connected. */
    private String ior;

    public int hashCode(Stub self) {
        // An unconnected stub hashes to 0. That keeps it consistent with equals, which holds then
        // only for the stub itself.
        return delegate(self) == null ? 0 : self._hash(Integer.MAX_VALUE);
    }

    /**
     * True for the stub itself and for a stub or dynamic stub of an
     * equivalent object reference.
     */
    public boolean equals(Stub self, Object obj) {
        if (self == obj)
            return true;
        // Without a delegate, _is_equivalent would throw BAD_OPERATION, so an unconnected stub
        // equals only itself.
        return obj instanceof org.omg.CORBA.Object && delegate(self) != null
                && self._is_equivalent((org.omg.CORBA.Object) obj);
    }

    /**
     * The class of the stub and the stringified IOR it refers to; null,
     * and so the stub's own form, if it is not connected.
     */
    public String toString(Stub self) {
        Delegate delegate = delegate(self);
        return delegate == null ? null : self.getClass().getName() + "[" + delegate + "]";
    }

    /**
     * Nothing if the stub is connected to orb; a stub read by readObject
     * gets the delegate of its IOR in orb. RemoteException if the stub is
     * connected to another ORB or has no IOR to connect.
     */
    public void connect(Stub self, ORB orb) throws RemoteException {
        if (delegate(self) != null) {
            // ORBs are compared by identity, so connecting again to the same ORB does nothing.
            if (self._orb() != orb)
                throw new RemoteException("Stub is connected to another ORB");
            return;
        }
        if (ior == null)
            throw new RemoteException("Stub has no object reference to connect");
        try {
            // Only the delegate of the resolved object is kept, and the object itself is dropped.
            self._set_delegate(((ObjectImpl) orb.string_to_object(ior))._get_delegate());
        } catch (SystemException ex) {
            throw new RemoteException("Cannot connect the stub", ex);
        }
        // Cleared once connected, so later writes take the IOR from the live delegate.
        ior = null;
    }

    public void readObject(Stub self, ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        ior = stream.readUTF();
    }

    /**
     * Writes the stringified IOR of the stub. IOException if it is not
     * connected and was not read either.
     */
    public void writeObject(Stub self, ObjectOutputStream stream) throws IOException {
        String text = ior;
        // A connected stub writes its current IOR, which wins over one read earlier.
        if (delegate(self) != null)
            text = self._orb().object_to_string(self);
        if (text == null)
            throw new IOException("Stub is not connected");
        stream.writeUTF(text);
    }

    /** The delegate of the stub, null if it is not connected. */
    private static Delegate delegate(Stub self) {
        try {
            return self._get_delegate();
        } catch (BAD_OPERATION notConnected) {
            return null;
        }
    }
}
