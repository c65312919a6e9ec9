package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.rmi.corba.DisconnectedDelegate;
import com.ibm.rmi.corba.ProxyStub;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;

import java.rmi.Remote;
import java.rmi.server.RMIClassLoader;

import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.UnknownException;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableServer.Servant;

/**
 * Class loading, stub, helper and factory lookup, and the marshaling of
 * system exceptions and classes shared by the streams.
 */
public final class Utility {

    public static final String LINE_SEP = System.getProperty("line.separator");

    /**
     * A system exception id is this prefix, the simple class name and ":1.0"; readSystemException
     * maps it back by the IDL to Java name.
     */
    private static final String SYSTEM_EXCEPTION_PREFIX = "IDL:omg.org/CORBA/";

    private Utility() {
    }

    /**
     * The object as it is to be marshaled: a remote object exported to the
     * ORB gives the object reference of its tie, connected to the ORB if it
     * was not yet, or with convertToStub a stub for it (of its stub class,
     * else a proxy stub of the remote interface the tie names); a stub that
     * is not connected is connected to the ORB. Anything else is returned as
     * it is.
     */
    public static Object autoConnect(Object obj, ORB orb, boolean convertToStub) {
        if (obj instanceof javax.rmi.CORBA.Stub) {
            javax.rmi.CORBA.Stub stub = (javax.rmi.CORBA.Stub) obj;
            try {
                // Probe only: a stub without a delegate throws BAD_OPERATION here, and only then
                // is it connected.
                stub._get_delegate();
            } catch (BAD_OPERATION notConnected) {
                try {
                    stub.connect(orb);
                } catch (java.rmi.RemoteException ex) {
                    // COMPLETED_NO because the failure comes before anything is sent.
                    MARSHAL marshal = new MARSHAL("Cannot connect stub: " + ex.getMessage(),
                            0, CompletionStatus.COMPLETED_NO);
                    marshal.initCause(ex);
                    throw marshal;
                }
            }
            return obj;
        }
        // A CORBA object is already marshalable, and a non-remote object is not converted.
        if (!(obj instanceof Remote) || obj instanceof org.omg.CORBA.Object)
            return obj;
        Tie tie = Util.getTie((Remote) obj);
        if (tie == null)
            return obj;
        try {
            // A tie not yet given an ORB throws here, so it is connected to this ORB; one already
            // connected keeps its ORB.
            tie.orb();
        } catch (SystemException notConnected) {
            tie.orb(orb);
        }
        org.omg.CORBA.Object ref = tie.thisObject();
        if (convertToStub) {
            // The (Class) cast selects the overload taking a stub class. With stub class and IDL
            // class both null, the stub class comes from ref's ids and the loader of ref's class.
            org.omg.CORBA.Object stub = loadStub(ref, null, (Class) null, null, false);
            if (stub != null)
                return stub;
            // Falls back to a proxy stub, then to the plain reference.
            Object proxy = loadProxyStub((ObjectImpl) ref, obj.getClass().getClassLoader());
            if (proxy != null)
                return proxy;
        }
        return ref;
    }

    /**
     * A proxy stub for the remote interface that the most derived
     * repository id of ref names, as loader sees it; null if there is none.
     */
    private static Object loadProxyStub(ObjectImpl ref, ClassLoader loader) {
        // ids[0] is the most derived repository id.
        String name = RepositoryId.get(ref._ids()[0]).getClassName();
        if (name == null)
            return null;
        try {
            // The interface is loaded without initializing it.
            return loadProxyStub(ref, Class.forName(name, false, loader), null, true);
        } catch (ClassNotFoundException noInterface) {
            return null;
        }
    }

    /**
     * As autoConnect(obj, orb, convertToStub), for use by code of the given
     * loader: with convertToStub a stub of a class that loader sees, for the
     * type cls: the object's own stub if its class is the one the loader
     * gives, else a stub class found through the loader, else a proxy stub.
     */
    public static Object autoConnect(Object obj, ORB orb, ClassLoader loader, Class cls,
            boolean convertToStub) {
        if (loader == null)
            return autoConnect(obj, orb, convertToStub);
        // The object is connected first; the conversion below is done against the caller's loader.
        Object connected = autoConnect(obj, orb, false);
        if (!convertToStub)
            return connected;
        ObjectImpl impl;
        // A DynamicStub wraps an ObjectImpl, whose delegate the new stub will share.
        if (connected instanceof DynamicStub)
            impl = ((DynamicStub) connected).getStub();
        else if (connected instanceof ObjectImpl)
            impl = (ObjectImpl) connected;
        else
            return connected;
        // A stub whose class the loader resolves to the very same Class is kept as it is. A
        // DynamicStub is always replaced.
        if (!(connected instanceof DynamicStub)) {
            try {
                if (Class.forName(connected.getClass().getName(), false, loader) == connected.getClass())
                    return connected;
            } catch (ClassNotFoundException notVisible) {
            }
        }
        // cls is passed as the IDL class, so the stub class is first looked up beside cls.
        org.omg.CORBA.Object stub = loadStub(impl, cls, loader, null, false);
        if (stub != null)
            return stub;
        Object proxy = loadProxyStub(impl, cls, loader, false);
        return proxy != null ? proxy : connected;
    }

    /**
     * The value factory for the repository id: the one registered with the
     * ORB, else an instance of the class named as the value class with
     * "DefaultFactory" appended. MARSHAL (OMG minor code 1) if there is none.
     */
    public static ValueFactory getFactory(Class idlClass, String codebase, ORB orb, String repId) {
        // A factory registered with a 2.3 ORB wins over the DefaultFactory naming convention.
        if (orb instanceof org.omg.CORBA_2_3.ORB) {
            ValueFactory factory = ((org.omg.CORBA_2_3.ORB) orb).lookup_value_factory(repId);
            if (factory != null)
                return factory;
        }
        String name = (idlClass != null ? idlClass.getName() : RepositoryId.get(repId).getClassName())
                + "DefaultFactory";
        ClassLoader loader = idlClass == null ? null : idlClass.getClassLoader();
        try {
            Class factoryClass = loadClassForClass(name, codebase, loader, idlClass, loader);
            return (ValueFactory) factoryClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException ex) {
            // OMG minor code 1; COMPLETED_MAYBE, since the reply may already be partly processed.
            MARSHAL marshal = new MARSHAL("No value factory for " + repId, OMGVMCID.value | 1,
                    CompletionStatus.COMPLETED_MAYBE);
            marshal.initCause(ex);
            throw marshal;
        }
    }

    /**
     * An instance of the helper of a boxed value: the class named as the
     * value class (given or named by the repository id) with "Helper"
     * appended. MARSHAL if it cannot be made.
     */
    public static BoxedValueHelper getHelper(Class clazz, String codebase, String repId) {
        String name = (clazz != null ? clazz.getName() : RepositoryId.get(repId).getClassName())
                + "Helper";
        ClassLoader loader = clazz == null ? null : clazz.getClassLoader();
        try {
            Class helperClass = loadClassForClass(name, codebase, loader, clazz, loader);
            return (BoxedValueHelper) helperClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException ex) {
            MARSHAL marshal = new MARSHAL("No helper for " + repId, 0,
                    CompletionStatus.COMPLETED_MAYBE);
            marshal.initCause(ex);
            throw marshal;
        }
    }

    /**
     * Loads a class that belongs with relatedType (its helper, stub or
     * factory) from the loader of relatedType first, then as loadClass does.
     */
    public static Class loadClassForClass(String className, String codebase, ClassLoader loader,
            Class relatedType, ClassLoader relatedTypeLoader) throws ClassNotFoundException {
        if (relatedType != null && relatedTypeLoader != null) {
            // A null from the cache means not found; the lookup falls through to the loaders of
            // loadClass.
            Class cls = ClassCache.get(className, relatedTypeLoader);
            if (cls != null)
                return cls;
        }
        return loadClass(className, codebase, loader);
    }

    /**
     * Loads a class by the given loader, the thread's context loader, the
     * codebase and the loader of the broker, in this order.
     */
    static Class loadClass(String className, String codebase, ClassLoader loader)
            throws ClassNotFoundException {
        Class cls = null;
        if (loader != null)
            cls = ClassCache.get(className, loader);
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // context != loader avoids asking the same loader twice.
        if (cls == null && context != null && context != loader)
            cls = ClassCache.get(className, context);
        // The codebase is consulted only after both loaders have failed.
        if (cls == null && codebase != null)
            cls = ClassCache.get(className, codebase);
        if (cls == null)
            cls = ClassCache.get(className, Utility.class.getClassLoader());
        if (cls == null)
            throw new ClassNotFoundException(className);
        return cls;
    }

    /**
     * A stub, delegating to the same object, for a local object: a tie, a
     * servant or an object implementation. The stub class is stubClass, or
     * the stub class of the first repository id of the object that has one
     * (only of the most derived id with onlyMostDerived). Null if there is no
     * stub class or the object is not connected.
     */
    public static org.omg.CORBA.Object loadStub(org.omg.CORBA.Object local, Class stubClass,
            Class idlClass, String codebase, boolean onlyMostDerived) {
        org.omg.CORBA.Object ref;
        if (local instanceof Tie)
            ref = ((Tie) local).thisObject();
        else if (local instanceof Servant)
            ref = ((Servant) (Object) local)._this_object();
        else
            ref = local;
        try {
            ObjectImpl target = (ObjectImpl) ref;
            Delegate delegate = target._get_delegate();
            // A disconnected delegate throws BAD_OPERATION, which is caught below and gives null.
            checkNotDisconnectedDelegate("loadStub", delegate);
            Class cls = stubClass;
            if (cls == null) {
                // Stub classes are looked up beside the IDL class if one is given, else beside the
                // object's class.
                ClassLoader loader = idlClass != null ? idlClass.getClassLoader()
                        : local.getClass().getClassLoader();
                String[] ids = target._ids();
                // The loop stops at the first id with a stub class. With onlyMostDerived only
                // ids[0] is tried.
                for (int i = 0; cls == null && i < (onlyMostDerived ? 1 : ids.length); i++) {
                    try {
                        cls = loadStubClass(ids[i], codebase, idlClass, loader);
                    } catch (ClassNotFoundException next) {
                    }
                }
                if (cls == null)
                    return null;
            }
            // The stub class needs a public no-argument constructor. Sharing the delegate makes
            // the stub call the same object.
            ObjectImpl stub = (ObjectImpl) cls.getDeclaredConstructor().newInstance();
            stub._set_delegate(delegate);
            return stub;
        } catch (BAD_OPERATION | ClassCastException | ReflectiveOperationException ex) {
            return null;
        }
    }

    /**
     * A stub, delegating to the same object, for a local object (a tie, a
     * servant or an object implementation), of a stub class loaded through
     * loader for the repository ids of the object (only the most derived id
     * with onlyMostDerived). Null if there is none or the object is not
     * connected.
     */
    public static org.omg.CORBA.Object loadStub(Object local, Class idlClass, ClassLoader loader,
            String codebase, boolean onlyMostDerived) {
        try {
            org.omg.CORBA.Object ref;
            if (local instanceof Tie)
                ref = ((Tie) local).thisObject();
            else if (local instanceof Servant)
                ref = ((Servant) local)._this_object();
            else
                ref = (org.omg.CORBA.Object) local;
            // The stub class is found through the given loader first; the other overload then
            // checks the connection and instantiates it.
            String[] ids = ((ObjectImpl) ref)._ids();
            Class stubClass = null;
            for (int i = 0; stubClass == null && i < (onlyMostDerived ? 1 : ids.length); i++) {
                try {
                    stubClass = loadStubClass(ids[i], codebase, idlClass, loader);
                } catch (ClassNotFoundException next) {
                }
            }
            if (stubClass == null)
                return null;
            return loadStub(ref, stubClass, idlClass, codebase, onlyMostDerived);
        } catch (BAD_OPERATION | ClassCastException ex) {
            return null;
        }
    }

    /**
     * A dynamic proxy stub for the interface cls as loader sees it, sharing
     * the delegate of impl; with remoteOnly only if cls is a remote
     * interface. Null if cls is no interface the loader sees or impl is not
     * connected.
     */
    public static Object loadProxyStub(ObjectImpl impl, Class cls, ClassLoader loader,
            boolean remoteOnly) {
        // Proxies can only be made for interfaces, so anything else gives null at once.
        if (cls == null || !cls.isInterface() || (remoteOnly && !Remote.class.isAssignableFrom(cls)))
            return null;
        try {
            // Re-resolved by name so the proxy implements the interface as the loader's code sees
            // it.
            Class iface = loader == null ? cls : Class.forName(cls.getName(), false, loader);
            Delegate delegate = impl._get_delegate();
            checkNotDisconnectedDelegate("loadProxyStub", delegate);
            return ProxyStub.createProxyStub(iface,
                    loader == null ? iface.getClassLoader() : loader, delegate);
        } catch (ClassNotFoundException | BAD_OPERATION | IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Loads the stub class of the repository id (see stubNameFromRepID),
     * from the loader of the expected type first.
     */
    public static Class loadStubClass(String repId, String codebase, Class expectedType,
            ClassLoader loader) throws ClassNotFoundException {
        String name = stubNameFromRepID(repId);
        if (name == null)
            throw new ClassNotFoundException(repId);
        return loadClassForClass(name, codebase, loader, expectedType,
                expectedType == null ? null : expectedType.getClassLoader());
    }

    /**
     * The stub class name for a repository id: _Name_Stub for a Java
     * interface (in package org.omg.stub.java... for interfaces of java and
     * javax packages), _NameStub for an IDL interface; null for an id that
     * names no class.
     */
    public static String stubNameFromRepID(String repId) {
        // For example, "RMI:foo.Hello:0000000000000000" gives "foo._Hello_Stub", and
        // "IDL:omg.org/CosNaming/NamingContext:1.0" gives "org.omg.CosNaming._NamingContextStub".
        RepositoryId id = RepositoryId.get(repId);
        String className = id.getClassName();
        if (className == null)
            return null;
        int dot = className.lastIndexOf('.');
        // With no dot, dot + 1 is 0, so the package is "".
        String pkg = className.substring(0, dot + 1);
        String name = className.substring(dot + 1);
        if (id.isIDLType())
            return pkg + "_" + name + "Stub";
        // A java.x.Y interface has its stub in org.omg.stub.java.x._Y_Stub.
        if (pkg.startsWith("java.") || pkg.startsWith("javax."))
            pkg = "org.omg.stub." + pkg;
        return pkg + "_" + name + "_Stub";
    }

    /**
     * BAD_OPERATION if the delegate is that of an object not yet connected.
     */
    public static void checkNotDisconnectedDelegate(String where, Delegate delegate) {
        if (delegate instanceof DisconnectedDelegate)
            throw new BAD_OPERATION(where + ": object is not connected", 0,
                    CompletionStatus.COMPLETED_NO);
    }

    /**
     * Reads a javax.rmi.CORBA.ClassDesc body (codebase, then repository id,
     * both as WStringValue) and gives the class it names; MARSHAL if it
     * cannot be loaded.
     */
    public static Class readClassValue(CDRReader in) {
        // Codebase and then repository id is the order of the ClassDesc fields on the wire;
        // writeClassValue writes the same order.
        String codebase = (String) in.read_value(String.class);
        String repId = (String) in.read_value(String.class);
        try {
            // The stream's loader is tried before the context loader, the codebase and the
            // broker's loader.
            return RepositoryId.get(repId).getClassFromType(codebase, in.getClassLoader());
        } catch (ClassNotFoundException ex) {
            MARSHAL marshal = new MARSHAL("Cannot load class " + repId, 0,
                    CompletionStatus.COMPLETED_MAYBE);
            marshal.initCause(ex);
            throw marshal;
        }
    }

    /**
     * Writes the javax.rmi.CORBA.ClassDesc body of a class: its codebase
     * annotation and its repository id.
     */
    public static void writeClassValue(CDRWriter out, Class cls) {
        out.write_value(RMIClassLoader.getClassAnnotation(cls), String.class);
        out.write_value(RepositoryId.createForAnyType(cls), String.class);
    }

    /**
     * Reads a system exception as GIOP sends it: repository id, minor code and
     * completion status. An id that names no system exception class gives
     * UNKNOWN.
     */
    public static SystemException readSystemException(CDRReader in) {
        String repId = in.read_string();
        int minor = in.read_long();
        CompletionStatus completed = CompletionStatus.from_int(in.read_long());
        SystemException ex;
        try {
            // For example, "IDL:omg.org/CORBA/COMM_FAILURE:1.0" gives
            // "org.omg.CORBA.COMM_FAILURE".
            String name = RepositoryId.get(repId).getClassName();
            if (name == null)
                throw new ClassNotFoundException(repId);
            ClassLoader loader = SystemException.class.getClassLoader();
            Class cls = loadClassForClass(name, null, loader, SystemException.class, loader);
            ex = (SystemException) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException unknown) {
            ex = new UNKNOWN(repId);
        }
        ex.minor = minor;
        ex.completed = completed;
        return ex;
    }

    /**
     * Writes the repository id of the system exception (of its nearest class
     * of org.omg.CORBA; UNKNOWN for an UnknownException), its minor code and
     * its completion status.
     */
    public static void writeSystemException(SystemException ex, CDRWriter out) {
        // UnknownException is not in org.omg.CORBA, so it is sent as UNKNOWN.
        Class cls = ex instanceof UnknownException ? UNKNOWN.class : ex.getClass();
        // Every system exception descends from org.omg.CORBA.SystemException, so this loop ends at
        // the latest there. For example, a subclass of COMM_FAILURE is sent as COMM_FAILURE.
        while (!cls.getPackageName().equals("org.omg.CORBA"))
            cls = cls.getSuperclass();
        out.write_string(SYSTEM_EXCEPTION_PREFIX + cls.getSimpleName() + ":1.0");
        out.write_long(ex.minor);
        out.write_long(ex.completed.value());
    }

    /**
     * BAD_PARAM (OMG minor code 6): an object that is not serializable was to
     * be sent as a value.
     */
    public static void throwNotSerializableForCorba(String className) {
        // OMG minor code 6.
        throw new BAD_PARAM("Class " + className + " is not Serializable", OMGVMCID.value | 6,
                CompletionStatus.COMPLETED_MAYBE);
    }
}
