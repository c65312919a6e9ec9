package com.ibm.rmi.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.portable.IDLEntity;

/**
 * Repository ids of the Java to IDL mapping, made for classes and parsed back.
 * A Java class has the id "RMI:name:hash:SUID": the class name with every
 * character that may not stand in an IDL identifier written as \U and four
 * hex digits, the 64-bit structural hash of the class and its serial version
 * UID (both as 16 upper-case hex digits; the UID only for serializable
 * classes). An array has the id of the class name of the array with the hash
 * and UID of its element class; an IDL type has an "IDL:" id.
 */
public final class RepositoryId {

    /** Id of javax.rmi.CORBA.ClassDesc, the value that stands for a java.lang.Class. */
    public static final String kClassDescValueRepID =
            "RMI:javax.rmi.CORBA.ClassDesc:2BABDA04587ADCCC:CFBF02CF5294176B";

    /** Id of the boxed wstring that stands for a java.lang.String. */
    private static final String kWStringValueRepID = "IDL:omg.org/CORBA/WStringValue:1.0";

    private static final String kValueBaseRepID = "IDL:omg.org/CORBA/ValueBase:1.0";

    /*
     * Value tags: 0x7fffff00, plus 8 for chunked encoding, 2 for a single
     * repository id (0 for none, 6 for a list) and 1 for a codebase URL.
     */
    public static final int kPreComputed_StandardRMIUnchunked = 0x7fffff02;
    public static final int kPreComputed_CodeBaseRMIUnchunked = 0x7fffff03;
    public static final int kPreComputed_StandardRMIChunked = 0x7fffff0a;
    public static final int kPreComputed_CodeBaseRMIChunked = 0x7fffff0b;
    public static final int kPreComputed_StandardRMIChunked_NoRep = 0x7fffff08;
    public static final int kPreComputed_CodeBaseRMIChunked_NoRep = 0x7fffff09;

    private static final Map ids = new ConcurrentHashMap();
    private static final Map byteArrays = new ConcurrentHashMap();

    private static final ClassValue javaTypeIds = new ClassValue() {
        protected Object computeValue(Class cl) {
            if (cl == String.class)
                return kWStringValueRepID;
            if (cl == Class.class)
                return kClassDescValueRepID;
            if (cl.isArray())
                return sequenceId(cl);
            return "RMI:" + escapeName(cl.getName()) + hashAndUID(cl);
        }
    };

    private static final ClassValue anyTypeIds = new ClassValue() {
        protected Object computeValue(Class cl) {
            if (!cl.isArray() && IDLEntity.class.isAssignableFrom(cl))
                return idlId(cl);
            return javaTypeIds.get(cl);
        }
    };

    private static final Class[] primitives = {
        Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE,
        Float.TYPE, Double.TYPE, Void.TYPE
    };

    /** IDL names of the primitive types, in the order of primitives. */
    private static final String[] idlPrimitives = {
        "boolean", "octet", "wchar", "short", "long", "long_long", "float", "double", "void"
    };

    private final String id;
    private final boolean idl;
    private final boolean rmi;
    private final String className;
    private final String scopedName;
    private final String versionString;
    private final String suid;

    private RepositoryId(String id) {
        this.id = id;
        idl = id.startsWith("IDL:");
        rmi = id.startsWith("RMI:");
        String name = null;
        String scoped = null;
        String version = "";
        String uid = null;
        if (rmi) {
            int colon = id.indexOf(':', 4);
            name = unescape(colon < 0 ? id.substring(4) : id.substring(4, colon));
            if (colon >= 0) {
                version = id.substring(colon);
                int second = version.indexOf(':', 1);
                if (second > 0)
                    uid = version.substring(second + 1);
            }
        } else if (idl) {
            int colon = id.lastIndexOf(':');
            scoped = colon < 4 ? id.substring(4) : id.substring(4, colon);
            if (colon >= 4)
                version = id.substring(colon);
            name = kWStringValueRepID.equals(id) ? "java.lang.String" : javaName(scoped);
        }
        className = name;
        scopedName = scoped;
        versionString = version;
        suid = uid;
    }

    /**
     * The parsed form of the id, shared by all callers.
     */
    public static RepositoryId get(String id) {
        return (RepositoryId) ids.computeIfAbsent(id, key -> new RepositoryId((String) key));
    }

    public static String createForJavaType(Class cl) {
        return createForJavaType(cl, false, PartnerVersionUtil.getORB_MAJOR(),
                PartnerVersionUtil.getORB_MINOR());
    }

    /**
     * The id of a Java class sent as a value: "RMI:" id with hash and UID;
     * String and Class have the ids of WStringValue and ClassDesc, an array
     * its sequence id. Every partner level gets the same id.
     */
    public static String createForJavaType(Class cl, boolean oldSUID, short major, short minor) {
        return (String) javaTypeIds.get(cl);
    }

    public static String createForAnyType(Class cl) {
        return createForAnyType(cl, false, PartnerVersionUtil.getORB_MAJOR(),
                PartnerVersionUtil.getORB_MINOR());
    }

    /**
     * As createForJavaType, except that a type defined in IDL gets its "IDL:"
     * id and no class at all (type not given) stands for ValueBase.
     */
    public static String createForAnyType(Class cl, boolean oldSUID, short major, short minor) {
        if (cl == null)
            return kValueBaseRepID;
        return (String) anyTypeIds.get(cl);
    }

    /**
     * The id of an array: "RMI:" and the array class name, with the hash and
     * UID of its element class.
     */
    public static String createSequenceRepID(Class arrayClass, boolean oldSUID, short major,
            short minor) {
        return (String) javaTypeIds.get(arrayClass);
    }

    public static boolean isCodeBasePresent(int valueTag) {
        return (valueTag & 1) == 1;
    }

    /**
     * 0 for no type information, 2 for one repository id, 6 for a list.
     */
    public static int getTypeInfo(int valueTag) {
        return valueTag & 6;
    }

    public static boolean isChunkedEncoding(int valueTag) {
        return (valueTag & 8) != 0;
    }

    /**
     * The id with its characters beyond ISO Latin-1 written as \U escapes;
     * in an RMI id every character of the class name that may not stand in an
     * IDL identifier is escaped, as createForJavaType writes it.
     */
    public static String escape(String repId) {
        if (repId.startsWith("RMI:")) {
            int colon = repId.indexOf(':', 4);
            String name = unescape(colon < 0 ? repId.substring(4) : repId.substring(4, colon));
            return "RMI:" + escapeClassName(name) + (colon < 0 ? "" : repId.substring(colon));
        }
        StringBuilder buf = null;
        for (int i = 0; i < repId.length(); i++) {
            char c = repId.charAt(i);
            if (c > 0xFF) {
                if (buf == null)
                    buf = new StringBuilder(repId.substring(0, i));
                appendEscape(buf, c);
            } else if (buf != null) {
                buf.append(c);
            }
        }
        return buf == null ? repId : buf.toString();
    }

    /**
     * The id with every \U escape turned back into its character.
     */
    public static String unescape(String repId) {
        int index = repId.indexOf("\\U");
        if (index < 0)
            return repId;
        StringBuilder buf = new StringBuilder(repId.length());
        int from = 0;
        for (; index >= 0; index = repId.indexOf("\\U", from)) {
            buf.append(repId, from, index);
            from = index + 2;
            if (index + 6 <= repId.length()) {
                try {
                    buf.append((char) Integer.parseInt(repId.substring(index + 2, index + 6), 16));
                    from = index + 6;
                    continue;
                } catch (NumberFormatException notEscape) {
                }
            }
            buf.append("\\U");
        }
        return buf.append(repId.substring(from)).toString();
    }

    /**
     * The Latin-1 bytes of the id, NUL-terminated, as a stream stored them
     * with setByteArray, or null.
     */
    public static byte[] getByteArray(String repId) {
        return (byte[]) byteArrays.get(repId);
    }

    public static void setByteArray(String repId, byte[] bytes) {
        byteArrays.put(repId, bytes);
    }

    public Class getClassFromType() throws ClassNotFoundException {
        return getClassFromType(null, null);
    }

    /**
     * The class the id names, looked up by the loader, the thread's context
     * loader, the codebase and the loader of the broker.
     */
    public Class getClassFromType(String codebase, ClassLoader loader) throws ClassNotFoundException {
        if (className == null)
            throw new ClassNotFoundException(id);
        for (int i = 0; i < primitives.length; i++)
            if (primitives[i].getName().equals(className))
                return primitives[i];
        return Utility.loadClass(className, codebase, loader);
    }

    /**
     * The class the id names when it differs from the expected one: the
     * expected class if it has the same name, otherwise the class looked up
     * by the loader of the expected class first.
     */
    public Class getClassFromType(Class expectedType, String codebase, ClassLoader loader,
            short major, short minor) throws ClassNotFoundException {
        if (expectedType == null)
            return getClassFromType(codebase, loader);
        if (expectedType.getName().equals(className))
            return expectedType;
        if (className == null)
            throw new ClassNotFoundException(id);
        return Utility.loadClassForClass(className, codebase, loader, expectedType,
                expectedType.getClassLoader());
    }

    /**
     * The Java class name the id stands for (for an IDL id, by the IDL to
     * Java mapping), or null for an id of another format.
     */
    public String getClassName() {
        return className;
    }

    /**
     * The name of the type within its module: the simple class name, the
     * "seq" name of an array, or the last name of an IDL id.
     */
    public String getUnqualifiedName() {
        if (className == null)
            return id;
        if (idl)
            return scopedName.substring(scopedName.lastIndexOf('/') + 1);
        if (className.startsWith("[")) {
            int dims = className.lastIndexOf('[') + 1;
            String element = elementName(className.substring(dims));
            return "seq" + dims + "_" + element.substring(element.lastIndexOf('.') + 1);
        }
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /**
     * The id of the module the type is defined in, or "" for a type of the
     * global module. Arrays are boxed in org::omg::boxedRMI and the module of
     * their element's package.
     */
    public String getDefinedInId() {
        if (className == null)
            return "";
        if (idl) {
            int slash = scopedName.lastIndexOf('/');
            return slash < 0 ? "" : "IDL:" + scopedName.substring(0, slash) + ":1.0";
        }
        String module = "";
        String name = className;
        if (name.startsWith("[")) {
            name = elementName(name.substring(name.lastIndexOf('[') + 1));
            module = "org/omg/boxedRMI";
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0)
            module = (module.length() == 0 ? "" : module + "/") + name.substring(0, dot).replace('.', '/');
        return module.length() == 0 ? "" : "IDL:" + module + ":1.0";
    }

    /**
     * The serial version UID part of an RMI id (16 hex digits), or null when
     * the id has none.
     */
    public String getSerialVersionUID() {
        return suid;
    }

    /**
     * Everything from the colon after the name: ":hash:UID" or ":hash" for an
     * RMI id, ":1.0" for an IDL id.
     */
    public String getVersionString() {
        return versionString;
    }

    public boolean isIDLType() {
        return idl;
    }

    /**
     * True when the id names a dynamic proxy class, whose interfaces only the
     * sending context can tell.
     */
    public boolean isProxy() {
        return rmi && className != null
                && className.substring(className.lastIndexOf('.') + 1).startsWith("$Proxy");
    }

    public String toString() {
        return id;
    }

    /**
     * The Java name of an IDL scoped name: the components joined with dots,
     * with a prefix such as omg.org turned around to org.omg.
     */
    private static String javaName(String scoped) {
        String[] names = scoped.split("/");
        StringBuilder buf = new StringBuilder(scoped.length());
        if (names[0].indexOf('.') >= 0) {
            String[] prefix = names[0].split("\\.");
            for (int i = prefix.length - 1; i >= 0; i--)
                buf.append(prefix[i]).append(i == 0 ? "" : ".");
        } else {
            buf.append(names[0]);
        }
        for (int i = 1; i < names.length; i++)
            buf.append('.').append(names[i]);
        return buf.toString();
    }

    /**
     * The element class name, or IDL name of a primitive, of an array class
     * name stripped of its brackets.
     */
    private static String elementName(String descriptor) {
        if (descriptor.startsWith("L"))
            return descriptor.substring(1, descriptor.length() - 1);
        String codes = "ZBCSIJFDV";
        int index = codes.indexOf(descriptor.charAt(0));
        return index < 0 ? descriptor : idlPrimitives[index];
    }

    private static String sequenceId(Class arrayClass) {
        Class element = arrayClass.getComponentType();
        while (element.isArray())
            element = element.getComponentType();
        return "RMI:" + escapeClassName(arrayClass.getName()) + hashAndUID(element);
    }

    /**
     * ":hash:UID" for a serializable class, ":0000000000000000" for any
     * other class or interface.
     */
    private static String hashAndUID(Class cl) {
        if (!isHashed(cl))
            return ":0000000000000000";
        long uid = ObjectStreamClass.lookup(cl).getSerialVersionUID();
        return ":" + hex(structuralHash(cl)) + ":" + hex(uid);
    }

    private static boolean isHashed(Class cl) {
        return Serializable.class.isAssignableFrom(cl) && !cl.isInterface();
    }

    /**
     * The hash of the Java to IDL mapping: 0 for a class that is not
     * serializable, 1 for an externalizable one; otherwise the first 8 bytes,
     * least significant first, of the SHA-1 digest of the hash of the
     * superclass (a long), 2 if the class has a private writeObject method or
     * else 1 (an int), and the name and type descriptor (as UTF) of each
     * serializable field, sorted by name.
     */
    private static long structuralHash(Class cl) {
        if (!isHashed(cl))
            return 0;
        if (Externalizable.class.isAssignableFrom(cl))
            return 1;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeLong(structuralHash(cl.getSuperclass()));
            data.writeInt(hasWriteObject(cl) ? 2 : 1);
            ObjectStreamField[] fields = ObjectStreamClass.lookup(cl).getFields();
            Arrays.sort(fields, Comparator.comparing(ObjectStreamField::getName));
            for (ObjectStreamField field : fields) {
                data.writeUTF(field.getName());
                data.writeUTF(com.ibm.rmi.io.ObjectStreamClass.getSignature(field.getType()));
            }
            data.flush();
            byte[] sha = MessageDigest.getInstance("SHA-1").digest(bytes.toByteArray());
            long hash = 0;
            for (int i = 0; i < Math.min(8, sha.length); i++)
                hash += (long) (sha[i] & 0xFF) << (i * 8);
            return hash;
        } catch (IOException | NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static boolean hasWriteObject(Class cl) {
        try {
            Method method = cl.getDeclaredMethod("writeObject", ObjectOutputStream.class);
            int mods = method.getModifiers();
            return Modifier.isPrivate(mods) && !Modifier.isStatic(mods)
                    && method.getReturnType() == Void.TYPE;
        } catch (NoSuchMethodException ex) {
            return false;
        }
    }

    /**
     * The id a type defined in IDL declares in its helper, or the id made
     * from its class name when it has no helper.
     */
    private static String idlId(Class cl) {
        try {
            ClassLoader loader = cl.getClassLoader();
            Class helper = Utility.loadClassForClass(cl.getName() + "Helper", null, loader, cl, loader);
            return (String) helper.getMethod("id").invoke(null);
        } catch (ReflectiveOperationException | ClassCastException noHelper) {
            return "IDL:" + cl.getName().replace('.', '/') + ":1.0";
        }
    }

    private static String hex(long value) {
        String digits = Long.toHexString(value).toUpperCase();
        return "0000000000000000".substring(digits.length()) + digits;
    }

    /**
     * A class name escaped as escapeName does; for an array class name only
     * the name of its element class.
     */
    private static String escapeClassName(String name) {
        int dims = 0;
        while (dims < name.length() && name.charAt(dims) == '[')
            dims++;
        if (dims == 0)
            return escapeName(name);
        if (name.startsWith("L", dims) && name.endsWith(";"))
            return name.substring(0, dims + 1)
                    + escapeName(name.substring(dims + 1, name.length() - 1)) + ";";
        return name;
    }

    /**
     * A class name with each character that is not a letter, digit,
     * underscore or dot of ISO Latin-1 written as \U and four hex digits.
     */
    private static String escapeName(String name) {
        StringBuilder buf = null;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '.' || (c >= 0xC0 && c <= 0xFF && c != 0xD7 && c != 0xF7);
            if (!plain) {
                if (buf == null)
                    buf = new StringBuilder(name.substring(0, i));
                appendEscape(buf, c);
            } else if (buf != null) {
                buf.append(c);
            }
        }
        return buf == null ? name : buf.toString();
    }

    private static void appendEscape(StringBuilder buf, char c) {
        String digits = Integer.toHexString(c).toUpperCase();
        buf.append("\\U").append("0000".substring(digits.length())).append(digits);
    }
}
