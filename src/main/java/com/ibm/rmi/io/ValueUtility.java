/*
 * Builds CORBA TypeCodes and FullValueDescriptions for Java classes so that values can be
 * described to IIOP partners of a given version. translate fills a FullValueDescription from an
 * ObjectStreamClass, and getMembers turns its serializable fields into ValueMembers. The
 * getTypeCode overloads check a TypeCode cache, then delegate to createTypeCodeForClass, which
 * picks interface, boxed array, boxed string, abstract interface, any alias, IDL helper or value
 * TypeCode. Value TypeCodes are built under ValueUtilityLock, which returns a recursive TypeCode
 * when a class refers back to itself. A class's TypeCode is cached per ORB, or in one shared weak
 * map for com.ibm.rmi.ORB instances.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.Trc;
import com.ibm.org.omg.CORBA.AttributeDescription;
import com.ibm.org.omg.CORBA.Initializer;
import com.ibm.org.omg.CORBA.OperationDescription;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.CORBA._IDLTypeStub;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Hashtable;

import javax.rmi.CORBA.ClassDesc;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;

public class ValueUtility {

    private static final String thisClassName = "com.ibm.rmi.io.ValueUtility";

    /**
     * Access values stored in ValueMember.access by getMembers.
     */
    public static final short PRIVATE_MEMBER = 0;
    public static final short PUBLIC_MEMBER = 1;

    // Field signatures indexed by TCKind value
    private static final String[] primitiveConstants =
    {
        null, null, "S", "I", "S", "I", "F", "D", "Z", "C", "B", null,
        null, null, null, null, null, null, null, null, null, null, null,
        "J", "J", "D", "C", null, null, null, null, null, null
    };

    // Java types indexed by TCKind value
    private static final Class[] primitiveTypes =
    {
        null, null, java.lang.Short.TYPE, java.lang.Integer.TYPE,
        java.lang.Short.TYPE, java.lang.Integer.TYPE, java.lang.Float.TYPE,
        java.lang.Double.TYPE, java.lang.Boolean.TYPE,
        java.lang.Character.TYPE, java.lang.Byte.TYPE, java.lang.Object.class,
        null, null, java.lang.Object.class, null, null, null, null, null, null,
        java.lang.Object.class, null, java.lang.Long.TYPE, java.lang.Long.TYPE,
        java.lang.Double.TYPE, java.lang.Character.TYPE, null, null,
        java.lang.Object.class, java.lang.Object.class, null,
        java.lang.Object.class
    };

    /**
     * Returns a JVM field signature for a member. Object-like kinds resolve the member's
     * repository id to a Class and ask ObjectStreamClass; every other kind is looked up in
     * primitiveConstants by TCKind value, so kinds whose entry is null yield null.
     */
    public static String getSignature(ValueMember field)
            throws ClassNotFoundException
    {

        int tcKind = field.type.kind().value();

        switch (tcKind) {

            case TCKind._tk_any:

            case TCKind._tk_objref:

            case TCKind._tk_alias:

            case TCKind._tk_value:

            case TCKind._tk_value_box:

            case TCKind._tk_abstract_interface:

                // Loading the class from the repository id can fail, which is why the method
                // declares ClassNotFoundException.
                String id = field.id;
                RepositoryId repId = RepositoryId.get(id);
                Class fieldClazz = repId.getClassFromType();

                return ObjectStreamClass.getSignature(fieldClazz);

            default:

                return primitiveConstants[tcKind];
        }
    }

    /**
     * Maps the member's TCKind value straight into primitiveTypes; object-like kinds give
     * Object.class, and kinds with a null entry give null.
     */
    public static Class getType(ValueMember field) {
        return primitiveTypes[field.type.kind().value()];
    }

    /**
     * Fills every field of the description from the class's ObjectStreamClass, with repository ids
     * built for the partner's major and minor version. Operations, attributes and initializers are
     * always empty, and is_truncatable is always false.
     */
    public static FullValueDescription translate(ORB orb,
            ObjectStreamClass osc,
            PartnerVersion version) {
        FullValueDescription fvd = new FullValueDescription();

        fvd.id = RepositoryId.createForJavaType(osc.forClass(), false, version
                .getPartnerMajor(), version
                .getPartnerMinor());
        RepositoryId repId = RepositoryId.get(fvd.id);
        fvd.name = repId.getUnqualifiedName();
        fvd.is_abstract = osc.isAbstractInterface(version);
        fvd.is_custom = osc.isCustomMarshaled();
        fvd.defined_in = repId.getDefinedInId();
        fvd.version = repId.getSerialVersionUID();

        // Without a serialVersionUID the version comes from the repository id's version string
        // minus its first character.
        if (fvd.version == null)
            fvd.version = repId.getVersionString().substring(1);

        fvd.operations = new OperationDescription[0];
        fvd.attributes = new AttributeDescription[0];
        // Passing false makes getMembers read osc.getFields() rather than getLocalFields().
        fvd.members = getMembers(orb, osc, false, version);
        fvd.initializers = new Initializer[0];

        // supported_interfaces lists every interface, while abstract_base_values keeps only those
        // that are not public subtypes of java.rmi.Remote. For interfaces {Serializable, public
        // Remote subtype Foo}, Serializable is counted and Foo is skipped, so num_simple is 1.
        Class[] ifaces = osc.forClass().getInterfaces();
        int num_simple = 0;

        fvd.supported_interfaces = new String[ifaces.length];

        for (int i = 0; i < ifaces.length; i++) {
            fvd.supported_interfaces[i] = RepositoryId.createForAnyType(ifaces[i]);

            if (!java.rmi.Remote.class.isAssignableFrom(ifaces[i])
                    || !Modifier.isPublic(ifaces[i].getModifiers()))
                num_simple++;
        }

        fvd.abstract_base_values = new String[num_simple];

        // Second pass fills the array sized by the count; ii advances only for kept interfaces, so
        // the two loops must use the same test.
        for (int i = 0, ii = 0; i < ifaces.length; i++) {
            if (!java.rmi.Remote.class.isAssignableFrom(ifaces[i])
                    || !Modifier.isPublic(ifaces[i].getModifiers()))
                fvd.abstract_base_values[ii++] = RepositoryId.createForAnyType(
                        ifaces[i]);
        }

        fvd.is_truncatable = false;

        Class superClass = osc.forClass().getSuperclass();

        // A Serializable superclass becomes the base value id; otherwise base_value is the empty
        // string.
        if (java.io.Serializable.class.isAssignableFrom(superClass))
            fvd.base_value = RepositoryId.createForJavaType(superClass, false,
                    version
                    .getPartnerMajor(),
                    version
                    .getPartnerMinor());
        else
            fvd.base_value = "";

        fvd.type = getTypeCode(orb, osc.forClass(), version);

        return fvd;
    }

    /**
     * Builds one ValueMember per field of osc. includeInherited picks getLocalFields() when true
     * and getFields() when false. Each member gets the field's repository id, name, defining id,
     * fixed version "1.0", access and a TypeCode.
     */
    private static ValueMember[] getMembers(ORB orb, ObjectStreamClass osc,
            boolean includeInherited,
            PartnerVersion version)
    {
        ObjectStreamField[] osfs = null;

        if (includeInherited)
            osfs = osc.getLocalFields();
        else
            osfs = osc.getFields();

        int len = osfs.length;

        ValueMember[] members = new ValueMember[len];
        short major = version.getPartnerMajor();
        short minor = version.getPartnerMinor();

        for (int i = 0; i < len; i++) {
            members[i] = new ValueMember();
            members[i].id = RepositoryId.createForJavaType(osfs[i].getClazz(),
                    false, major, minor);

            RepositoryId repId = RepositoryId.get(members[i].id);

            members[i].name = osfs[i].getName();
            members[i].defined_in = repId.getDefinedInId();
            members[i].version = "1.0";
            members[i].type_def = new _IDLTypeStub();

            // A field with no reflective Field attached is treated as private.
            if (osfs[i].getField() == null)
                members[i].access = PRIVATE_MEMBER;
            else if (Modifier.isPublic(osfs[i].getField().getModifiers()))
                members[i].access = PUBLIC_MEMBER;
            else
                members[i].access = PRIVATE_MEMBER;

            // Java primitive codes map to IDL kinds: int to tk_long, long to tk_longlong, byte to
            // tk_octet. Any other code builds the TypeCode via getTypeCode and replaces the id
            // with one from createForAnyType.
            switch (osfs[i].getTypeCode()) {

                case 'B':

                    members[i].type = orb.get_primitive_tc(TCKind.tk_octet);

                    break;

                case 'C':

                    if (PartnerVersionUtil.useWChar(major, minor))
                        members[i].type = orb.get_primitive_tc(TCKind.tk_char);
                    else
                        members[i].type = orb.get_primitive_tc(TCKind.tk_wchar);

                    break;

                case 'D':

                    members[i].type = orb.get_primitive_tc(TCKind.tk_double);

                    break;

                case 'F':

                    members[i].type = orb.get_primitive_tc(TCKind.tk_float);

                    break;

                case 'I':

                    members[i].type = orb.get_primitive_tc(TCKind.tk_long);

                    break;

                case 'J':

                    members[i].type = orb.get_primitive_tc(TCKind.tk_longlong);

                    break;

                case 'S':

                    members[i].type = orb.get_primitive_tc(TCKind.tk_short);

                    break;

                case 'Z':

                    members[i].type = orb.get_primitive_tc(TCKind.tk_boolean);

                    break;

                default:

                    members[i].type = getTypeCode(orb, osfs[i].getClazz(),
                            version);
                    members[i].id = RepositoryId.createForAnyType(osfs[i]
                            .getType(), false, major, minor);

                    break;
            }
        }

        return members;
    }

    /**
     * Shared by every com.ibm.rmi.ORB instance; weak keys let a class's entry go once the class is
     * otherwise unreachable, and the synchronized wrapper allows concurrent lookups.
     */
    private static java.util.Map classToTypeCodeCache =
            java.util.Collections.synchronizedMap(new java.util
            .WeakHashMap<Class, TypeCode>(16));
    /**
     * One Hashtable cache per other ORB instance, keyed strongly by the ORB; entries are only ever
     * added.
     */
    private static HashMap orbCache = new HashMap(4);

    /**
     * Synchronized so two threads cannot create separate caches for the same ORB.
     */
    private synchronized static Hashtable getCache(ORB orb) {
        Hashtable cache = (Hashtable) orbCache.get(orb);

        if (cache == null) {
            cache = new Hashtable(16);
            orbCache.put(orb, cache);
        }

        return cache;
    }

    public static TypeCode getTypeCode(ORB orb, Object value) {
        // Uses PartnerVersion.UNKNOWN when no partner version is given.
        return getTypeCode(orb, value, PartnerVersion.UNKNOWN);
    }

    /**
     * Looks up the TypeCode for the value's runtime class. CORBA object references get an
     * interface TypeCode from their first repository id; Serializable values go to
     * createTypeCodeForClass; anything else is rejected as not serializable.
     */
    public static TypeCode getTypeCode(ORB orb,
            Object value,
            PartnerVersion version)
    {
        Class clazz = value.getClass();
        java.util.Map cache = null;

        if (orb instanceof com.ibm.rmi.ORB)
            cache = classToTypeCodeCache;
        else
            cache = getCache(orb);

        TypeCode tc = (TypeCode) cache.get(clazz);

        if (tc != null)
            return tc;

        if (value instanceof org.omg.CORBA.Object) {
            String[] ids = null;

            // For a DynamicStub the ids come from the stub it wraps.
            if (value instanceof com.ibm.CORBA.iiop.DynamicStub)
                ids = ((com.ibm.CORBA.iiop.DynamicStub) value).getStub()._ids();
            else
                ids = ((org.omg.CORBA.portable.ObjectImpl) value)._ids();

            tc = orb.create_interface_tc(ids[0], "");
            cache.put(clazz, tc);

            return tc;
        }

        if (value instanceof java.io.Serializable) {
            tc = createTypeCodeForClass(orb, clazz, cache, version);

            return tc;
        }

        Utility.throwNotSerializableForCorba(clazz.getName());

        // Runs only if throwNotSerializableForCorba returns; it also gives the method the return
        // or throw that the compiler requires.
        throw new INTERNAL("reached unreachable path!", 1229125047,
                CompletionStatus.COMPLETED_MAYBE);
    }

    public static TypeCode getTypeCode(ORB orb, Class cls) {
        return getTypeCode(orb, cls, PartnerVersion.UNKNOWN);
    }

    /**
     * Class-based lookup: subtypes of org.omg.CORBA.Object get an interface TypeCode named by
     * their repository id, and every other class goes to createTypeCodeForClass with no
     * Serializable check.
     */
    public static TypeCode getTypeCode(ORB orb,
            Class cls,
            PartnerVersion version)
    {
        java.util.Map cache = null;

        if (orb instanceof com.ibm.rmi.ORB)
            cache = classToTypeCodeCache;
        else
            cache = getCache(orb);

        TypeCode tc = (TypeCode) cache.get(cls);

        if (tc != null)
            return tc;

        if (org.omg.CORBA.Object.class.isAssignableFrom(cls)) {
            tc =
                    orb.create_interface_tc(RepositoryId.createForAnyType(cls, false, version
                    .getPartnerMajor(), version
                    .getPartnerMinor()), "");
            cache.put(cls, tc);

            return tc;
        }

        tc = createTypeCodeForClass(orb, cls, cache, version);

        return tc;
    }

    /**
     * Tests run in order and the first match wins, so a remote interface never becomes a value and
     * an IDLEntity that is also an array is boxed as an array. The value branch returns without
     * caching here because createTC caches the finished TypeCode itself; caching here would also
     * store the recursive placeholder returned for a self-referencing class.
     */
    private static TypeCode createTypeCodeForClass(ORB orb,
            Class clazz,
            java.util.Map cache,
            PartnerVersion version)
    {
        TypeCode tc = null;
        short major = version.getPartnerMajor();
        short minor = version.getPartnerMinor();
        ObjectStreamClass osc = ObjectStreamClass.lookup(clazz, major, minor);
        String id =
                RepositoryId.createForJavaType(clazz, false, major, minor);

        if (osc.isRemoteInterface()) {
            tc = orb.create_interface_tc(id, "");
        } else if (clazz.isArray()) {
            TypeCode content = null;
            Class componentType = clazz.getComponentType();

            if (componentType.isPrimitive()) {
                content =
                        getPrimitiveTypeCodeForClass(orb, componentType);
            } else {
                content = getTypeCode(orb, componentType);
            }

            // Arrays become a value box around an unbounded sequence (bound 0); for int[] the
            // content is tk_long.
            tc =
                    orb.create_value_box_tc(id, "", orb.create_sequence_tc(0, content));
        } else if (clazz == String.class) {
            // Strings become a value box around an unbounded wstring.
            tc =
                    orb.create_value_box_tc(id, "", orb.create_wstring_tc(0));
        } else if (osc.isAbstractInterface(version)) {
            tc = orb.create_abstract_interface_tc(id, "");
        } else if (osc.isAny()) {
            tc =
                    orb.create_alias_tc(id, "", orb.get_primitive_tc(TCKind.tk_any));
        } else if (org.omg.CORBA.portable.IDLEntity.class.isAssignableFrom(clazz)) {
            tc = getTypeFromHelper(orb, clazz, version);
        } else {
            tc = ValueUtilityLock.createValueTC(orb, clazz, id, osc, cache, version);

            return tc;
        }

        cache.put(clazz, tc);

        return tc;
    }

    // REVISIT: Cache primitive TypeCodes?
    private static TypeCode getPrimitiveTypeCodeForClass(ORB orb,
            Class componentType) {
        if (componentType == java.lang.Integer.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_long);
        }
        if (componentType == java.lang.Byte.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_octet);
        }
        if (componentType == java.lang.Long.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_longlong);
        }
        if (componentType == java.lang.Float.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_float);
        }
        if (componentType == java.lang.Double.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_double);
        }
        if (componentType == java.lang.Short.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_short);
        }
        if (componentType == java.lang.Character.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_wchar);
        }
        if (componentType == java.lang.Boolean.TYPE) {
            return orb.get_primitive_tc(TCKind.tk_boolean);
        }

        throw new INTERNAL("Class is not primitive type",
                1229125020,
                CompletionStatus.COMPLETED_NO);
    }

    /**
     * Empty arrays shared by the reflective lookup and invocation of the helper's no-argument
     * type() method.
     */
    private static final Class[] kNoParamTypes = {};
    private static final Object[] kNoArgs = {};

    /**
     * Loads the class named by clazz's name plus "Helper", calls its static type() method and
     * wraps the result in a value box with clazz's Java repository id. On load, lookup, access or
     * invocation failure it records the exception through Trc.ffdc and falls through to a
     * ValueBase value TypeCode with no members and a tk_null base.
     */
    private static TypeCode getTypeFromHelper(ORB orb,
            Class clazz,
            PartnerVersion version) {
        try {
            Class helper = Utility.loadClassForClass(clazz.getName() + "Helper",
                    null,
                    clazz.getClassLoader(),
                    clazz,
                    clazz
                    .getClassLoader());
            final Class helperFinal = helper;

            // getMethod runs inside doPrivileged; a NoSuchMethodException arrives wrapped in
            // PrivilegedActionException.
            java.lang.reflect.Method type = (java.lang.reflect.Method) AccessController
                    .doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws NoSuchMethodException {
                    return helperFinal.getMethod("type", kNoParamTypes);
                }
            });
            short major = version.getPartnerMajor();
            short minor = version.getPartnerMinor();
            // A null receiver works because type() is static on helper classes.
            TypeCode tc = (TypeCode) type.invoke(null, kNoArgs);

            tc =
                    orb.create_value_box_tc(RepositoryId.createForJavaType(clazz, false, major, minor), "", tc);

            return tc;
        } catch (ClassNotFoundException cnf) {
            Trc
                    .ffdc(cnf, "com.ibm.rmi.io.ValueUtility",
                    "getTypeCodeFromHelper:588");
        } catch (PrivilegedActionException pae) {
            Trc.ffdc(pae.getException(), "com.ibm.rmi.io.ValueUtility",
                    "getTypeCodeFromHelper:591");
        } catch (java.lang.reflect.InvocationTargetException ite) {
            Throwable t = ite.getTargetException();

            // ThreadDeath is rethrown so that stopping a thread is not absorbed as a logged
            // failure.
            if (t instanceof ThreadDeath)
                throw (ThreadDeath) t;

            if (t instanceof Exception)
                Trc.ffdc((Exception) t, "com.ibm.rmi.io.ValueUtility",
                        "getTypeCodeFromHelper:597");
            else
                Trc.ffdc(t.toString(),
                        t,
                        "com.ibm.rmi.io.ValueUtility",
                        "getTypeCodeFromHelper:599");
        } catch (IllegalAccessException iae) {
            Trc
                    .ffdc(iae, "com.ibm.rmi.io.ValueUtility",
                    "getTypeCodeFromHelper:601");
        }

        return orb.create_value_tc("IDL:omg.org/CORBA/ValueBase:1.0", "",
                (short) 0, orb
                .get_primitive_tc(TCKind.tk_null),
                new ValueMember[0]);
    }

    /**
     * Per-class lock that builds value TypeCodes and hands out a recursive
     * TypeCode when a class refers back to itself during creation.
     */
    private static class ValueUtilityLock {

        /**
         * Maps each class whose value TypeCode is being built to its lock; an entry lives while
         * count is above zero.
         */
        private static HashMap inProgress = new HashMap(16);
        /**
         * True while this lock's class is being built, so a nested request for the same class is
         * recognised as recursion.
         */
        private boolean recursive = false;
        /**
         * Number of outstanding getLock calls for this class, including nested ones on the same
         * thread.
         */
        private int count = 0;

        /**
         * Returns the class's existing lock or registers a new one, raising its count.
         */
        private synchronized static ValueUtilityLock getLock(Class clazz) {
            ValueUtilityLock result = (ValueUtilityLock) inProgress.get(clazz);

            if (result == null) {
                result = new ValueUtilityLock();
                inProgress.put(clazz, result);
            }

            (result.count)++;

            return result;
        }

        /**
         * Removes the class from inProgress once the last holder releases it.
         */
        private synchronized static void releaseLock(Class clazz,
                ValueUtilityLock vul) {
            (vul.count)--;

            if (vul.count == 0)
                inProgress.remove(clazz);
        }

        /**
         * Static synchronized methods share the ValueUtilityLock class monitor, so value TypeCode
         * creation is serialized across threads, while Java's reentrant monitors let the same
         * thread nest calls for superclasses and fields. The finally block releases the lock even
         * when creation throws.
         */
        public synchronized static TypeCode createValueTC(ORB orb,
                Class clazz,
                String id,
                ObjectStreamClass osc,
                java.util.Map cache,
                PartnerVersion version)
        {
            ValueUtilityLock vul = getLock(clazz);

            try {
                return vul.createTC(orb, clazz, id, osc, cache, version);
            } finally {
                releaseLock(clazz, vul);
            }
        }

        /**
         * Builds the value TypeCode from base TypeCode, members and semantics. For class Node with
         * a Node field, the first call sets recursive; getMembers asks for Node again, reaches
         * this lock with recursive true, and receives create_recursive_tc(id) instead of recursing
         * forever.
         */
        private TypeCode createTC(ORB orb, Class clazz, String id,
                ObjectStreamClass osc,
                java.util.Map cache, PartnerVersion version) {
            // Another call may already have finished this class, so the cache is checked before
            // the recursion flag.
            TypeCode tc = (TypeCode) cache.get(clazz);

            if (tc != null)
                return tc;

            if (recursive) {
                tc = orb.create_recursive_tc(id);

                return tc;
            }

            recursive = true;

            try {
                Class valueClazz = clazz;

                // Class itself is described by ClassDesc's fields and superclass, yet keeps the id
                // and cache key of Class.
                if (clazz == Class.class) {
                    // Must load javax.rmi file here
                    valueClazz = ClassDesc.class;
                    osc =
                            ObjectStreamClass.lookup(valueClazz, version.getPartnerMajor(), version
                            .getPartnerMinor());
                }

                // Serializable classes give 1 when custom marshaled and 0 otherwise; classes that
                // are not Serializable give 2. The value is passed as create_value_tc's modifier
                // argument.
                int semantics =
                        java.io.Serializable.class.isAssignableFrom(valueClazz) ? (osc
                        .isCustomMarshaled() ? 1 : 0)
                        : 2;

                Class superClazz = valueClazz.getSuperclass();
                TypeCode baseTC = null;

                // Superclasses other than Object give a base TypeCode, which may build further
                // value TypeCodes; otherwise the base is tk_null.
                if (superClazz != Object.class && superClazz != null)
                    baseTC = ValueUtility.getTypeCode(orb, superClazz, version);
                else
                    baseTC = orb.get_primitive_tc(TCKind.tk_null);

                tc = orb.create_value_tc(id, "", (short) semantics, baseTC,
                        getMembers(orb, osc, true, version));
                cache.put(clazz, tc);

                return tc;
            } finally {
                // Reset in finally so a failed build does not leave later requests for this class
                // treated as recursive.
                recursive = false;
            }
        }
    }
}
