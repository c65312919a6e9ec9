package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.invoke.MethodHandle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

import sun.reflect.ReflectionFactory;

/**
 * What the value handler needs to know of a class to marshal its objects as
 * RMI-IIOP values: the serializable fields in stream order (primitive fields
 * first, then object fields, each group sorted by name), the writeObject,
 * readObject, writeReplace and readResolve methods, how to make an object of
 * the class without running its own constructors, and how the Java to IDL
 * mapping treats the class. One instance per class, made on first lookup.
 */
public final class ObjectStreamClass {

    private static final ReflectionFactory FACTORY = ReflectionFactory.getReflectionFactory();

    /**
     * Concurrent first lookups may both compute a description, but ClassValue keeps one and hands
     * that same one to every caller.
     */
    private static final ClassValue<ObjectStreamClass> CACHE = new ClassValue<ObjectStreamClass>() {
        protected ObjectStreamClass computeValue(Class<?> type) {
            return new ObjectStreamClass(type);
        }
    };

    private final Class cl;
    private final java.io.ObjectStreamClass desc;
    private final boolean externalizable;
    private final ObjectStreamClass superDesc;
    private final ObjectStreamField[] fields;
    private final MethodHandle writeObject;
    private final MethodHandle readObject;
    private final MethodHandle writeReplace;
    private final MethodHandle readResolve;
    private final Constructor constructor;
    private final boolean customMarshaled;
    private final boolean abstractInterface;

    private ObjectStreamClass(Class cl) {
        this.cl = cl;
        // lookupAny also describes classes that are not serializable; for those, getFields is
        // empty.
        this.desc = java.io.ObjectStreamClass.lookupAny(cl);
        // Interfaces are never treated as serializable, even when they extend Serializable.
        boolean serializable = Serializable.class.isAssignableFrom(cl) && !cl.isInterface();
        this.externalizable = serializable && Externalizable.class.isAssignableFrom(cl);

        Class sup = cl.getSuperclass();
        // Only one level is looked up here. That superclass's own description links further, so
        // the chain stops at the first non-serializable class.
        this.superDesc = (serializable && sup != null && Serializable.class.isAssignableFrom(sup))
                ? CACHE.get(sup) : null;

        java.io.ObjectStreamField[] serialFields = desc.getFields();
        this.fields = new ObjectStreamField[serialFields.length];
        for (int i = 0; i < serialFields.length; i++) {
            String name = serialFields[i].getName();
            Class type = serialFields[i].getType();
            // The Field is null when the class declares no non-static field of exactly that name
            // and type.
            fields[i] = new ObjectStreamField(name, type, declaredField(cl, name, type));
        }

        if (serializable) {
            writeObject = FACTORY.writeObjectForSerialization(cl);
            readObject = FACTORY.readObjectForSerialization(cl);
            writeReplace = FACTORY.writeReplaceForSerialization(cl);
            readResolve = FACTORY.readResolveForSerialization(cl);
        } else {
            writeObject = null;
            readObject = null;
            writeReplace = null;
            readResolve = null;
        }

        // Abstract classes, arrays and non-serializable classes get no constructor; newInstance
        // then throws InvalidClassException.
        if (!serializable || Modifier.isAbstract(cl.getModifiers()) || cl.isArray()) {
            constructor = null;
        } else if (externalizable) {
            constructor = FACTORY.newConstructorForExternalization(cl);
        } else {
            // This runs the no-argument constructor of the first non-serializable superclass, so
            // this class's own constructors are skipped.
            constructor = FACTORY.newConstructorForSerialization(cl);
        }

        // Inherited: a superclass with writeObject makes its subclasses custom marshaled too.
        // superDesc was built first, so its flag is already set.
        this.customMarshaled = externalizable || writeObject != null
                || (superDesc != null && superDesc.customMarshaled);
        // Serializable (no methods) and Externalizable (methods throwing IOException, a superclass
        // of RemoteException) would pass the method test; isAny keeps them out.
        this.abstractInterface = cl.isInterface() && !Remote.class.isAssignableFrom(cl)
                && !isAny() && allMethodsThrowRemoteException(cl);
    }

    private static boolean allMethodsThrowRemoteException(Class cl) {
        // getMethods includes the methods inherited from superinterfaces. An interface with no
        // methods passes.
        for (Method m : cl.getMethods()) {
            boolean throwsRemote = false;
            for (Class ex : m.getExceptionTypes()) {
                // A declared superclass of RemoteException, such as IOException or Exception, also
                // counts.
                if (ex.isAssignableFrom(RemoteException.class)) {
                    throwsRemote = true;
                    break;
                }
            }
            if (!throwsRemote) {
                return false;
            }
        }
        return true;
    }

    /** The non-static field of the class with this name and type, or null. */
    private static Field declaredField(Class cl, String name, Class type) {
        try {
            Field f = cl.getDeclaredField(name);
            if (f.getType() == type && !Modifier.isStatic(f.getModifiers())) {
                return f;
            }
        } catch (NoSuchFieldException e) {
            // a serialPersistentFields entry with no field behind it
        }
        return null;
    }

    /**
     * The description of a class. The partner level does not change it; it
     * is part of the lookup for the callers that have one.
     */
    public static ObjectStreamClass lookup(Class cl, short partnerMajor, short partnerMinor) {
        return CACHE.get(cl);
    }

    public Class forClass() {
        return cl;
    }

    /**
     * The serializable fields of this class (not of its superclasses), in
     * stream order. The array is shared and must not be changed.
     */
    public ObjectStreamField[] getFields() {
        return fields;
    }

    /** The serializable fields that this class itself declares, in stream order. */
    public ObjectStreamField[] getLocalFields() {
        // Entries with no declared field behind them, such as serialPersistentFields names that
        // match no field, are left out.
        List<ObjectStreamField> local = new ArrayList<ObjectStreamField>(fields.length);
        for (ObjectStreamField f : fields) {
            if (f.getField() != null) {
                local.add(f);
            }
        }
        return local.toArray(new ObjectStreamField[local.size()]);
    }

    /** The JVM type signature of a class, such as I, [J or Ljava/lang/String;. */
    public static String getSignature(Class type) {
        if (type.isArray()) {
            // Array class names are already signatures apart from the dots: "[Ljava.lang.String;"
            // becomes "[Ljava/lang/String;".
            return type.getName().replace('.', '/');
        }
        if (!type.isPrimitive()) {
            return "L" + type.getName().replace('.', '/') + ";";
        }
        if (type == Integer.TYPE) return "I";
        if (type == Byte.TYPE) return "B";
        if (type == Long.TYPE) return "J";
        if (type == Float.TYPE) return "F";
        if (type == Double.TYPE) return "D";
        if (type == Short.TYPE) return "S";
        if (type == Character.TYPE) return "C";
        if (type == Boolean.TYPE) return "Z";
        // Of the primitive types only void is left.
        return "V";
    }

    /**
     * True for the types mapped to an IDL any: java.lang.Object,
     * java.io.Serializable and java.io.Externalizable.
     */
    public boolean isAny() {
        return cl == Object.class || cl == Serializable.class || cl == Externalizable.class;
    }

    /**
     * True for a class passed by value: a serializable class that is neither
     * an object reference (org.omg.CORBA.Object) nor remote.
     */
    public boolean isValueType(PartnerVersion version) {
        return !cl.isInterface() && Serializable.class.isAssignableFrom(cl)
                && !org.omg.CORBA.Object.class.isAssignableFrom(cl)
                && !Remote.class.isAssignableFrom(cl);
    }

    /** True for an interface that extends java.rmi.Remote. */
    public boolean isRemoteInterface() {
        return cl.isInterface() && Remote.class.isAssignableFrom(cl);
    }

    /**
     * True for an interface mapped to an IDL abstract interface: not remote,
     * not one of the any types, and every method of it declares
     * RemoteException or one of its superclasses.
     */
    public boolean isAbstractInterface(PartnerVersion version) {
        return abstractInterface;
    }

    /**
     * True when objects of the class are custom marshaled: the class or a
     * serializable superclass has a writeObject method, or the class is
     * Externalizable.
     */
    public boolean isCustomMarshaled() {
        return customMarshaled;
    }

    /** True when the value must be written chunked, which custom marshaled values are. */
    public boolean isCustomIDL() {
        return customMarshaled;
    }

    /** The object to write in place of obj: the result of the class's writeReplace method, or obj. */
    public Serializable writeReplace(Serializable obj) {
        if (writeReplace == null) {
            return obj;
        }
        try {
            // Runtime exceptions and errors from writeReplace pass unchanged. A checked one, such
            // as ObjectStreamException, becomes a MARSHAL with the cause kept.
            return (Serializable) writeReplace.invoke(obj);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            MARSHAL m = new MARSHAL("writeReplace of " + cl.getName() + " failed: " + t,
                    0, CompletionStatus.COMPLETED_NO);
            m.initCause(t);
            throw m;
        }
    }

    /** The description of the nearest serializable superclass, or null. */
    ObjectStreamClass getSuperclass() {
        return superDesc;
    }

    boolean isExternalizable() {
        return externalizable;
    }

    boolean hasWriteObject() {
        return writeObject != null;
    }

    boolean hasReadObject() {
        return readObject != null;
    }

    java.io.ObjectStreamClass getStreamClass() {
        return desc;
    }

    /**
     * A new object of the class: for an Externalizable class through its
     * public no-argument constructor, otherwise through the no-argument
     * constructor of the first superclass that is not serializable.
     */
    Object newInstance() throws IOException {
        if (constructor == null) {
            // No constructor was found for abstract, array, interface or non-serializable classes.
            throw new InvalidClassException(cl.getName(), "no valid constructor");
        }
        try {
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new IOException("Constructor of " + cl.getName() + " failed", t);
        } catch (ReflectiveOperationException e) {
            // Failing to access or instantiate the class reports it as invalid.
            throw new InvalidClassException(cl.getName(), e.toString());
        }
    }

    void invokeWriteObject(Object obj, ObjectOutputStream out) throws IOException {
        try {
            // Only valid when hasWriteObject is true; otherwise the handle is null.
            writeObject.invoke(obj, out);
        } catch (IOException | RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    void invokeReadObject(Object obj, ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            // Only valid when hasReadObject is true; otherwise the handle is null.
            readObject.invoke(obj, in);
        } catch (IOException | ClassNotFoundException | RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    /** The object to hand out in place of obj: the result of the class's readResolve method, or obj. */
    Object readResolve(Object obj) throws ObjectStreamException {
        if (readResolve == null) {
            return obj;
        }
        try {
            return readResolve.invoke(obj);
        } catch (ObjectStreamException | RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            // Other checked exceptions are not declared by this method, so they are wrapped.
            throw new UndeclaredThrowableException(t);
        }
    }
}
