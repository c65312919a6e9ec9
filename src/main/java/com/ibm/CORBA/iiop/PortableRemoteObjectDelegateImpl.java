package com.ibm.CORBA.iiop;

import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;

import javax.rmi.CORBA.PortableRemoteObjectDelegate;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The delegate of javax.rmi.PortableRemoteObject for this broker: remote
 * objects are exported through their ties, kept in the tie registry of
 * UtilDelegateImpl.
 */
public class PortableRemoteObjectDelegateImpl implements PortableRemoteObjectDelegate {

    /**
     * Registers obj with a new instance of its tie class: _Name_Tie beside
     * the class of obj or of the nearest superclass that has one.
     * ExportException if obj is exported already or has no tie class.
     */
    public void exportObject(Remote obj) throws RemoteException {
        // A tie is found only once the object is registered, so a second export fails here.
        if (Util.getTie(obj) != null)
            throw new ExportException(obj.getClass().getName() + " already exported");
        // The loop walks up the classes while they are still Remote. For example, for class
        // a.b.Foo the tie looked for is a.b._Foo_Tie.
        for (Class c = obj.getClass(); Remote.class.isAssignableFrom(c); c = c.getSuperclass()) {
            String name = c.getName();
            // dot is -1 for a class in the default package, so Foo gives _Foo_Tie.
            int dot = name.lastIndexOf('.');
            String tieName = name.substring(0, dot + 1) + "_" + name.substring(dot + 1) + "_Tie";
            try {
                // The tie is loaded with the class loader of c, the class the tie name came from.
                Class tieClass = Util.loadClass(tieName, null, c.getClassLoader());
                Util.registerTarget((Tie) tieClass.getDeclaredConstructor().newInstance(), obj);
                return;
            } catch (ClassNotFoundException next) {
                // try the superclass
            } catch (ReflectiveOperationException | ClassCastException ex) {
                // A tie class that is found but cannot be made, or is not a Tie, ends the search
                // instead of trying the superclass.
                throw new ExportException("Cannot make the tie " + tieName, ex);
            }
        }
        throw new ExportException("No tie class for " + obj.getClass().getName());
    }

    /**
     * A stub itself, else a stub for the exported object as
     * Utility.autoConnect makes it. NoSuchObjectException if obj is not
     * exported, its tie not connected, or there is no stub for it.
     */
    public Remote toStub(Remote obj) throws NoSuchObjectException {
        // Stubs are returned as they are, with no tie lookup.
        if (obj instanceof Stub || obj instanceof DynamicStub)
            return obj;
        Tie tie = Util.getTie(obj);
        if (tie != null) {
            try {
                // tie.orb() or autoConnect throws SystemException when the tie is not connected.
                // That ends as NoSuchObjectException below.
                Object stub = Utility.autoConnect(obj, tie.orb(), true);
                if (stub instanceof Stub || stub instanceof DynamicStub)
                    return (Remote) stub;
            } catch (SystemException notConnected) {
                // no stub
            }
        }
        throw new NoSuchObjectException("No stub for " + obj.getClass().getName());
    }

    public void unexportObject(Remote obj) throws NoSuchObjectException {
        Util.unexportObject(obj);
    }

    /**
     * narrowFrom if it is of type narrowTo; else for an object reference
     * that is_a narrowTo a stub of narrowTo sharing its delegate: of the
     * stub class of narrowTo if there is one, else a proxy stub.
     * ClassCastException if there is none.
     */
    public Object narrow(Object narrowFrom, Class narrowTo) throws ClassCastException {
        // null narrows to null. An object that is already of the type is returned as it is.
        if (narrowFrom == null || narrowTo.isInstance(narrowFrom))
            return narrowFrom;
        // Dynamic stubs are narrowed through the plain stub that carries their delegate.
        ObjectImpl impl = narrowFrom instanceof DynamicStub ? ((DynamicStub) narrowFrom).getStub()
                : narrowFrom instanceof ObjectImpl ? (ObjectImpl) narrowFrom : null;
        // Only an interface type gets a stub; a class type ends in ClassCastException.
        if (impl != null && narrowTo.isInterface()) {
            String repId = RepositoryId.createForAnyType(narrowTo);
            // _is_a may make a call to the object itself.
            if (impl._is_a(repId)) {
                ClassLoader loader = narrowTo.getClassLoader();
                try {
                    Class stubClass = Utility.loadStubClass(repId, null, narrowTo, loader);
                    ObjectImpl stub = (ObjectImpl) stubClass.getDeclaredConstructor().newInstance();
                    // The new stub shares the delegate, so both stubs reach the same object.
                    stub._set_delegate(impl._get_delegate());
                    // A loaded stub class that is not of type narrowTo falls through to the proxy
                    // stub.
                    if (narrowTo.isInstance(stub))
                        return stub;
                } catch (ClassNotFoundException noStubClass) {
                    // a proxy stub then
                } catch (ReflectiveOperationException ex) {
                    ClassCastException cce = new ClassCastException("Cannot make the stub of "
                            + narrowTo.getName());
                    cce.initCause(ex);
                    throw cce;
                }
                Object proxy = Utility.loadProxyStub(impl, narrowTo, loader, false);
                if (proxy != null)
                    return proxy;
            }
        }
        throw new ClassCastException(narrowFrom.getClass().getName() + " cannot be narrowed to "
                + narrowTo.getName());
    }

    /**
     * Connects target to the ORB of source: a stub through Stub.connect, an
     * exported object through its tie. RemoteException if source is not
     * connected or target is neither.
     */
    public void connect(Remote target, Remote source) throws RemoteException {
        ORB orb;
        try {
            // The ORB comes from the stub of source, or else from its tie. A stub with no delegate
            // throws SystemException, reported as not connected.
            if (source instanceof DynamicStub)
                orb = ((DynamicStub) source).getStub()._orb();
            else if (source instanceof ObjectImpl)
                orb = ((ObjectImpl) source)._orb();
            else {
                Tie sourceTie = Util.getTie(source);
                if (sourceTie == null)
                    throw new RemoteException("Source object is not exported");
                orb = sourceTie.orb();
            }
        } catch (SystemException ex) {
            throw new RemoteException("Source object is not connected", ex);
        }
        // For a stub, Stub.connect makes the check: connecting it to another ORB throws
        // RemoteException.
        if (target instanceof DynamicStub)
            ((Stub) ((DynamicStub) target).getStub()).connect(orb);
        else if (target instanceof Stub)
            ((Stub) target).connect(orb);
        else {
            Tie tie = Util.getTie(target);
            if (tie == null)
                throw new RemoteException("Target object is not exported");
            try {
                // tie.orb() throws SystemException when the tie has no ORB; only then is it
                // connected to orb.
                ORB existing = tie.orb();
                // A tie already connected to the same ORB needs nothing more.
                if (existing != orb)
                    throw new RemoteException("Target object is connected to another ORB");
            } catch (SystemException notConnected) {
                tie.orb(orb);
            }
        }
    }
}
