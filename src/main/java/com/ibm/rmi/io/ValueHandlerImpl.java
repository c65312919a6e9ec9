/*
 * Writes and reads the state of Java objects on CDR streams for RMI-IIOP, as the value handler of
 * the ORB's streams. Writing goes from writeValue to writeArray, to writeExternal, or to
 * writeClassData, which recurses to the topmost superclass and writes each class's fields or runs
 * its writeObject; writeField and writeObjectOfType pick each datum's encoding from its declared
 * type through kindOf. Reading mirrors this through readValue, readClassData, readField and
 * readObjectOfType, with the same kindOf choice so both sides agree. writeObject, readObject,
 * writeExternal and readExternal get pooled bridge streams, one per nesting depth; each one taken
 * by output or input must be handed back by release in the reverse order. Value handler calls that
 * come without a stream take the partner version from THREAD_LOCAL_PV, or UNKNOWN when it is
 * unset.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.Externalizable;
import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.rmi.Remote;
import java.util.ArrayList;

import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.SendingContext.RunTime;

/**
 * Marshals Java objects as RMI-IIOP values. The CDR streams write the value
 * tag, repository id and chunking; this class writes and reads the state:
 * for an array its length and elements, for an Externalizable object the
 * stream format octet and what writeExternal writes, and for a Serializable
 * object the state of each serializable class from the topmost down. A class
 * without a writeObject method is written as its fields in stream order; a
 * class with one is written as the stream format octet, a boolean saying
 * whether the default fields follow, the default fields, and the data
 * writeObject wrote (in stream format 2 inside a custom value of its own).
 * <p>
 * Field and element types are mapped as the Java to IDL mapping says:
 * java.lang.Object, Serializable and Externalizable as an any, remote and
 * CORBA object types as object references, abstract interfaces as abstract
 * interfaces and everything else as a value. An object is registered in the
 * reading stream's value table before its state is read, so references back
 * to it (cycles) resolve.
 */
public class ValueHandlerImpl implements ValueHandler {

    /**
     * The stream on this thread whose partner level applies to the calls of
     * the value handler interface that have no stream of their own.
     */
    public static final ThreadLocal<PartnerVersion> THREAD_LOCAL_PV = new ThreadLocal<PartnerVersion>();

    private static final String CUSTOM_PREFIX = "RMI:org.omg.custom.";

    /** How a field, array element or writeObject datum of a given declared type is marshaled. */
    private static final int VALUE = 0;
    private static final int ANY = 1;
    /**
     * Chosen for CORBA object types and remote interfaces; when writing, a Remote instance is
     * first replaced by its stub through connected.
     */
    private static final int OBJECT_REFERENCE = 2;
    private static final int ABSTRACT_INTERFACE = 3;

    /** Bridge streams kept for reuse, one per nesting level of custom marshaled objects. */
    private final ArrayList<ValueOutput> outputs = new ArrayList<ValueOutput>();
    /**
     * Grows to the deepest nesting seen and is reused after that, like outputs.
     */
    private final ArrayList<ValueInput> inputs = new ArrayList<ValueInput>();
    /**
     * Count of ValueOutput streams in use and also the index of the next one to hand out: output
     * increments it and release decrements it, so takes and releases must nest.
     */
    private int outputDepth;
    private int inputDepth;

    /** Describes the value types of this side to whoever reads with this handler. */
    private static final CodeBase LOCAL_CODE_BASE = new LocalCodeBase();

    ValueHandlerImpl() {
    }

    /**
     * Drops the bridge streams and what they refer to, so a handler left in
     * use by a failed or closed stream starts afresh.
     */
    public void reset() {
        // A bridge stream whose release was skipped still refers to its CDR stream and object;
        // clearing the lists lets them go, and zero depths make the next output or input begin
        // again at index 0.
        outputs.clear();
        inputs.clear();
        outputDepth = 0;
        inputDepth = 0;
    }

    // ValueHandler ------------------------------------------------------------------------------

    public void writeValue(OutputStream out, Serializable value) {
        CDRWriter writer = (CDRWriter) out;
        // The stream's own format version is passed, so each writeObject header carries the format
        // that this stream uses.
        writeValue(writer, value, writer.getStreamFormatVersion());
    }

    public Serializable readValue(InputStream in, int offset, Class clz, String repositoryID,
            RunTime sender) {
        // The portable stream must be this ORB's CDRReader; any other implementation fails here
        // with a ClassCastException.
        return readValue((CDRReader) in, offset, clz, repositoryID, sender);
    }

    public String getRMIRepositoryID(Class clz) {
        PartnerVersion pv = partner();
        // The partner version decides whether the old serial version UID goes into the id, and it
        // is passed on for the id itself.
        return RepositoryId.createForJavaType(clz,
                PartnerVersionUtil.useOldSUID(pv.getPartnerMajor(), pv.getPartnerMinor()),
                pv.getPartnerMajor(), pv.getPartnerMinor());
    }

    public boolean isCustomMarshaled(Class clz) {
        PartnerVersion pv = partner();
        // Whether a class is custom marshaled is decided by its ObjectStreamClass for the partner
        // version on this thread.
        return ObjectStreamClass.lookup(clz, pv.getPartnerMajor(), pv.getPartnerMinor())
                .isCustomMarshaled();
    }

    public RunTime getRunTimeCodeBase() {
        return LOCAL_CODE_BASE;
    }

    public Serializable writeReplace(Serializable value) {
        PartnerVersion pv = partner();
        // Looked up by the runtime class of value, so a subclass's own writeReplace applies.
        return ObjectStreamClass.lookup(value.getClass(), pv.getPartnerMajor(), pv.getPartnerMinor())
                .writeReplace(value);
    }

    private static PartnerVersion partner() {
        // A thread that never set the thread local gets UNKNOWN instead of null, so callers can
        // read the major and minor without a null check.
        PartnerVersion pv = THREAD_LOCAL_PV.get();
        return (pv == null) ? PartnerVersion.UNKNOWN : pv;
    }

    // writing -----------------------------------------------------------------------------------

    /**
     * Writes the state of value; the stream has written its value tag and
     * repository id and, when the value is custom marshaled, opened a chunk.
     */
    public void writeValue(CDRWriter out, Serializable value, byte streamFormat) {
        try {
            Class cl = value.getClass();
            // Arrays skip the class lookup: only their length and elements are written, chosen by
            // component type.
            if (cl.isArray()) {
                writeArray(out, value, cl.getComponentType());
                return;
            }
            ObjectStreamClass osc = ObjectStreamClass.lookup(cl, out.getPartnerMajor(),
                    out.getPartnerMinor());
            if (osc.isExternalizable()) {
                // The octet lets the reader's readFormat accept 1 or 2 before readExternal runs.
                out.write_octet(streamFormat);
                // A null class descriptor puts the bridge stream in EXTERNAL state, so it writes
                // no default-fields boolean and opens no custom value.
                ValueOutput vo = output(out, value, null, streamFormat);
                try {
                    ((Externalizable) value).writeExternal(vo);
                } finally {
                    // Releasing in finally keeps outputDepth balanced when writeExternal throws,
                    // so the pooled stream is handed out again at this depth.
                    release(vo);
                }
            } else {
                writeClassData(out, value, osc, streamFormat);
            }
        } catch (IOException e) {
            // ValueHandler methods declare no checked exceptions, so an IOException from
            // writeExternal, writeObject or the bridge stream becomes a MARSHAL that keeps it as
            // cause.
            MARSHAL m = new MARSHAL("Unable to write value of " + value.getClass().getName()
                    + ": " + e, 0, CompletionStatus.COMPLETED_NO);
            m.initCause(e);
            throw m;
        }
    }

    private void writeClassData(CDRWriter out, Object obj, ObjectStreamClass osc, byte format)
            throws IOException {
        // Recursing before writing puts the topmost superclass first: for C extends B extends A
        // the order is A, B, C, which readClassData expects.
        if (osc.getSuperclass() != null) {
            writeClassData(out, obj, osc.getSuperclass(), format);
        }
        // No header here, only the fields in ObjectStreamField order, which the reader must read
        // in that same order.
        if (!osc.hasWriteObject()) {
            writeFieldValues(out, obj, osc);
            return;
        }
        // Only the format octet is written now; the default-fields boolean is left to the bridge
        // stream, which writes true or false at the first call of writeObject that needs it.
        out.write_octet(format);
        ValueOutput vo = output(out, obj, osc, format);
        try {
            osc.invokeWriteObject(obj, vo);
            // Runs only when writeObject returns normally: it writes false if nothing was written
            // and, in format 2, ends the custom value or writes 0 in its place.
            vo.exitWriteObject();
        } finally {
            release(vo);
        }
    }

    private void writeFieldValues(CDRWriter out, Object obj, ObjectStreamClass osc) throws IOException {
        for (ObjectStreamField f : osc.getFields()) {
            // f.get yields the type's default for a field the class lists but does not declare, so
            // such a field still takes its place in the stream.
            writeField(out, f, f.get(obj));
        }
    }

    private void writeField(CDRWriter out, ObjectStreamField f, Object v) throws IOException {
        // The type code comes from the field's signature; every non-primitive type, arrays
        // included, goes to writeObjectOfType with its declared type.
        switch (f.getTypeCode()) {
            case 'B': out.write_octet(((Byte) v).byteValue()); break;
            case 'C': out.write_wchar(((Character) v).charValue()); break;
            case 'D': out.write_double(((Double) v).doubleValue()); break;
            case 'F': out.write_float(((Float) v).floatValue()); break;
            case 'I': out.write_long(((Integer) v).intValue()); break;
            case 'J': out.write_longlong(((Long) v).longValue()); break;
            case 'S': out.write_short(((Short) v).shortValue()); break;
            case 'Z': out.write_boolean(((Boolean) v).booleanValue()); break;
            default: writeObjectOfType(out, f.getType(), v);
        }
    }

    private void writeArray(CDRWriter out, Object array, Class component) throws IOException {
        int length = Array.getLength(array);
        // The length goes first as a CDR long; readArray rejects a negative one.
        out.write_long(length);
        // Each branch compares with a primitive TYPE constant and casts to the matching primitive
        // array, which is written in one bulk call.
        if (component == Boolean.TYPE) {
            out.write_boolean_array((boolean[]) array, 0, length);
        } else if (component == Byte.TYPE) {
            out.write_octet_array((byte[]) array, 0, length);
        } else if (component == Character.TYPE) {
            out.write_wchar_array((char[]) array, 0, length);
        } else if (component == Short.TYPE) {
            out.write_short_array((short[]) array, 0, length);
        } else if (component == Integer.TYPE) {
            out.write_long_array((int[]) array, 0, length);
        } else if (component == Long.TYPE) {
            out.write_longlong_array((long[]) array, 0, length);
        } else if (component == Float.TYPE) {
            out.write_float_array((float[]) array, 0, length);
        } else if (component == Double.TYPE) {
            out.write_double_array((double[]) array, 0, length);
        } else {
            // Any other component type is a reference type, so the array is an Object[]; each
            // element is marshaled by the component type, not by its own runtime class.
            Object[] elements = (Object[]) array;
            for (int i = 0; i < length; i++) {
                writeObjectOfType(out, component, elements[i]);
            }
        }
    }

    private void writeObjectOfType(CDRWriter out, Class type, Object v) throws IOException {
        // The declared type, not the runtime class of v, chooses the encoding, so a field declared
        // Object goes as an any whatever it holds.
        switch (kindOf(type)) {
            case ANY:
                out.writeAnyOpt(v);
                break;
            case OBJECT_REFERENCE:
                out.write_Object((org.omg.CORBA.Object) connected(out, v));
                break;
            case ABSTRACT_INTERFACE:
                out.write_abstract_interface(connected(out, v));
                break;
            default:
                // A null value passes this check and goes to write_value as null; a non-null one
                // that is not Serializable is reported by class name through Utility before the
                // cast below.
                if (v != null && !(v instanceof Serializable)) {
                    Utility.throwNotSerializableForCorba(v.getClass().getName());
                }
                out.write_value((Serializable) v, type);
        }
    }

    /** A remote object as its stub; any other object as it is. */
    private static Object connected(CDRWriter out, Object v) {
        // null is not an instance of Remote, so it passes through unchanged like any non-remote
        // object.
        return (v instanceof Remote) ? Utility.autoConnect(v, out.orb(), true) : v;
    }

    private static int kindOf(Class type) {
        // Checked first, so a CORBA object type is an object reference even when a later test
        // would also match it.
        if (org.omg.CORBA.Object.class.isAssignableFrom(type)) {
            return OBJECT_REFERENCE;
        }
        // Fixed partner version 0.0 here and UNKNOWN below mean the kind ignores the stream's
        // partner, so writer and reader choose the same kind for a type.
        ObjectStreamClass osc = ObjectStreamClass.lookup(type, (short) 0, (short) 0);
        if (osc.isAny()) {
            return ANY;
        }
        if (osc.isRemoteInterface()) {
            return OBJECT_REFERENCE;
        }
        if (osc.isAbstractInterface(PartnerVersion.UNKNOWN)) {
            return ABSTRACT_INTERFACE;
        }
        return VALUE;
    }

    /**
     * Example: a Java repository id RMI:a.B:hash becomes RMI:org.omg.custom.a.B:hash, since
     * everything up to the first colon is replaced by the prefix.
     */
    private static String customRepositoryId(CDRWriter out, Class cl) {
        String id = RepositoryId.createForJavaType(cl, out.getOldSUID(), out.getPartnerMajor(),
                out.getPartnerMinor());
        return CUSTOM_PREFIX + id.substring(id.indexOf(':') + 1);
    }

    private ValueOutput output(CDRWriter out, Object obj, ObjectStreamClass osc, byte format)
            throws IOException {
        // When every pooled stream is in use, one more is made; a writeObject that writes a nested
        // custom marshaled object thus gets the stream at depth 1 while its own stays at depth 0.
        if (outputDepth == outputs.size()) {
            outputs.add(new ValueOutput());
        }
        ValueOutput vo = outputs.get(outputDepth++);
        vo.init(out, obj, osc, format);
        return vo;
    }

    private void release(ValueOutput vo) {
        // Clearing the fields keeps the pooled stream from holding the CDR stream and object after
        // use; the decrement matches the increment in output.
        vo.init(null, null, null, (byte) 0);
        outputDepth--;
    }

    // reading -----------------------------------------------------------------------------------

    /**
     * Reads the state of a value of class clz whose value tag the stream has
     * read at offset, and returns the object (after readResolve).
     */
    public Serializable readValue(CDRReader in, int offset, Class clz, String repId, RunTime sender) {
        if (clz == null) {
            // No instance can be made without a class, so the value fails here, naming its
            // repository id.
            throw new MARSHAL("No class for value " + repId, 0, CompletionStatus.COMPLETED_NO);
        }
        try {
            if (clz.isArray()) {
                // readArray registers the array in the value cache itself, once its length is
                // known.
                return (Serializable) readArray(in, offset, clz.getComponentType());
            }
            ObjectStreamClass osc = ObjectStreamClass.lookup(clz, in.getPartnerMajor(),
                    in.getPartnerMinor());
            Object obj = osc.newInstance();
            // Cached before its state is read; a back reference read during the state gets this
            // obj, even if readResolve below returns a different object.
            in.addToValueCache(offset, obj);
            if (osc.isExternalizable()) {
                // Externalizable has no header beyond the format octet, so the bridge stream gets
                // no class descriptor, no header and no pending fields.
                readFormat(in);
                ValueInput vi = input(in, obj, null, false, (byte) 0, false);
                try {
                    ((Externalizable) obj).readExternal(vi);
                } finally {
                    release(vi);
                }
            } else {
                readClassData(in, obj, osc);
            }
            // The value returned may differ from the object cached at offset when readResolve
            // replaces it.
            return (Serializable) osc.readResolve(obj);
        } catch (IOException | ClassNotFoundException e) {
            MARSHAL m = new MARSHAL("Unable to read value of " + clz.getName() + ": " + e,
                    0, CompletionStatus.COMPLETED_NO);
            m.initCause(e);
            throw m;
        }
    }

    private void readClassData(CDRReader in, Object obj, ObjectStreamClass osc)
            throws IOException, ClassNotFoundException {
        if (osc.getSuperclass() != null) {
            // Superclass first, mirroring writeClassData, so each class reads the part that its
            // writer wrote.
            readClassData(in, obj, osc.getSuperclass());
        }
        // A header is expected exactly when the local class has writeObject; the stream matches
        // only if the writing side's class agrees on that.
        boolean header = osc.hasWriteObject();
        byte format = 0;
        boolean defaultWritten = true;
        if (header) {
            format = readFormat(in);
            // The boolean written by the bridge stream: true when defaultWriteObject or
            // writeFields ran, false otherwise.
            defaultWritten = in.read_boolean();
        }
        // With readObject, the bridge stream deals with pending default fields and the format 2
        // custom value, both at its first datum and at exit.
        if (osc.hasReadObject()) {
            ValueInput vi = input(in, obj, osc, header, format, defaultWritten);
            try {
                osc.invokeReadObject(obj, vi);
                vi.exitReadObject();
            } finally {
                release(vi);
            }
            return;
        }
        // Without readObject the fields go straight into obj, but only when they were written; a
        // false boolean leaves them as newInstance made them.
        if (defaultWritten) {
            readFieldValues(in, obj, osc);
        }
        // format stays 0 when there was no header, so only a format 2 header leads to this skip.
        if (format == 2) {
            // skip whatever writeObject wrote
            in.start_value();
            in.end_value();
        }
    }

    private static byte readFormat(CDRReader in) {
        byte format = in.read_octet();
        // Only versions 1 and 2 are known; any other octet, such as 3, stops reading with a
        // MARSHAL.
        if (format != 1 && format != 2) {
            throw new MARSHAL("Unsupported stream format version " + format, 0,
                    CompletionStatus.COMPLETED_NO);
        }
        return format;
    }

    /** Reads the fields of one class into obj, or past them when obj is null. */
    private void readFieldValues(CDRReader in, Object obj, ObjectStreamClass osc) {
        // Each field is read even when obj is null, which moves the stream past the fields and
        // discards the values.
        for (ObjectStreamField f : osc.getFields()) {
            Object v = readField(in, f);
            if (obj != null) {
                f.set(obj, v);
            }
        }
    }

    private Object readField(CDRReader in, ObjectStreamField f) {
        // Mirrors writeField type by type; values are boxed so ObjectStreamField.set can unbox
        // them.
        switch (f.getTypeCode()) {
            case 'B': return Byte.valueOf(in.read_octet());
            case 'C': return Character.valueOf(in.read_wchar());
            case 'D': return Double.valueOf(in.read_double());
            case 'F': return Float.valueOf(in.read_float());
            case 'I': return Integer.valueOf(in.read_long());
            case 'J': return Long.valueOf(in.read_longlong());
            case 'S': return Short.valueOf(in.read_short());
            case 'Z': return Boolean.valueOf(in.read_boolean());
            default: return readObjectOfType(in, f.getType());
        }
    }

    private Object readArray(CDRReader in, int offset, Class component) {
        int length = in.read_long();
        // Rejected here rather than left to Array.newInstance, which would throw
        // NegativeArraySizeException instead of MARSHAL.
        if (length < 0) {
            throw new MARSHAL("Invalid array length " + length, 0, CompletionStatus.COMPLETED_NO);
        }
        Object array = Array.newInstance(component, length);
        // Registered before the elements are read, so an element that refers back to this array,
        // such as an Object[] holding itself, resolves to it.
        in.addToValueCache(offset, array);
        if (component == Boolean.TYPE) {
            in.read_boolean_array((boolean[]) array, 0, length);
        } else if (component == Byte.TYPE) {
            in.read_octet_array((byte[]) array, 0, length);
        } else if (component == Character.TYPE) {
            in.read_wchar_array((char[]) array, 0, length);
        } else if (component == Short.TYPE) {
            in.read_short_array((short[]) array, 0, length);
        } else if (component == Integer.TYPE) {
            in.read_long_array((int[]) array, 0, length);
        } else if (component == Long.TYPE) {
            in.read_longlong_array((long[]) array, 0, length);
        } else if (component == Float.TYPE) {
            in.read_float_array((float[]) array, 0, length);
        } else if (component == Double.TYPE) {
            in.read_double_array((double[]) array, 0, length);
        } else {
            // Elements are read by the component type, the same choice writeArray made.
            Object[] elements = (Object[]) array;
            for (int i = 0; i < length; i++) {
                elements[i] = readObjectOfType(in, component);
            }
        }
        return array;
    }

    private Object readObjectOfType(CDRReader in, Class type) {
        // The same kindOf as on writing, so each declared type is read with the encoding it was
        // written with.
        switch (kindOf(type)) {
            case ANY:
                return in.readAnyOpt();
            case OBJECT_REFERENCE:
                return in.read_Object(type);
            case ABSTRACT_INTERFACE:
                return in.read_abstract_interface(type);
            default:
                return in.read_value(type);
        }
    }

    private ValueInput input(CDRReader in, Object obj, ObjectStreamClass osc, boolean header,
            byte format, boolean defaultWritten) throws IOException {
        // Same pooling as output: a new ValueInput is made only when every pooled one is in use at
        // a deeper nesting.
        if (inputDepth == inputs.size()) {
            inputs.add(new ValueInput());
        }
        ValueInput vi = inputs.get(inputDepth++);
        vi.init(in, obj, osc, header, format, defaultWritten);
        return vi;
    }

    private void release(ValueInput vi) {
        // Clears the references kept by the pooled stream; the decrement matches the increment in
        // input.
        vi.init(null, null, null, false, (byte) 0, false);
        inputDepth--;
    }

    // bridge streams ----------------------------------------------------------------------------

    private static final int IN_WRITE_OBJECT = 0;
    /**
     * A writeObject stream starts IN_WRITE_OBJECT, goes to WROTE_DEFAULT once the default-fields
     * boolean is written and to WROTE_CUSTOM at its first datum; EXTERNAL never changes, so it
     * writes no boolean and no custom value.
     */
    private static final int WROTE_DEFAULT = 1;
    private static final int WROTE_CUSTOM = 2;
    private static final int EXTERNAL = 3;

    /**
     * The ObjectOutputStream handed to writeObject and writeExternal. Each
     * datum goes to the CDR stream as its IDL type: int as long, long as
     * long long, char as wchar, a String by writeUTF as wstring, an object by
     * writeObject as an abstract interface. Inside writeObject the
     * default-fields boolean is written before the first datum or the
     * default fields, and in stream format 2 the data goes in a custom value.
     */
    private final class ValueOutput extends ObjectOutputStream {
        /**
         * Set by init for each writeObject or writeExternal call and cleared by release.
         */
        private CDRWriter out;
        private Object obj;
        private ObjectStreamClass osc;
        private byte format;
        private int state;
        /**
         * Made at the first putFields call and reset by init, so one class's put values never
         * carry over to another.
         */
        private PutFieldImpl putField;

        /**
         * The protected no-argument constructor of ObjectOutputStream sends writeObject calls to
         * writeObjectOverride, so nothing uses the Java serialization stream format.
         */
        ValueOutput() throws IOException {
            super();
        }

        void init(CDRWriter out, Object obj, ObjectStreamClass osc, byte format) {
            this.out = out;
            this.obj = obj;
            this.osc = osc;
            this.format = format;
            // A null descriptor marks writeExternal, where the header rules do not apply.
            this.state = (osc == null) ? EXTERNAL : IN_WRITE_OBJECT;
            this.putField = null;
        }

        /** Starts the default fields: only once, and before any datum. */
        private void beforeDefault() throws NotActiveException {
            // Throws after any datum, after an earlier defaultWriteObject or writeFields, and in
            // EXTERNAL state; defaultWriteObject after writeInt, for example, finds WROTE_CUSTOM.
            if (state != IN_WRITE_OBJECT) {
                throw new NotActiveException("Default fields must be written once, first, in writeObject");
            }
            // true tells readClassData that the default fields follow.
            out.write_boolean(true);
            state = WROTE_DEFAULT;
        }

        /**
         * The first datum of writeObject writes false when no default fields came, then opens the
         * custom value in format 2; later data find WROTE_CUSTOM and go straight to the stream.
         */
        private void beforeData() {
            if (state == IN_WRITE_OBJECT) {
                out.write_boolean(false);
                state = WROTE_DEFAULT;
            }
            if (state == WROTE_DEFAULT) {
                if (format == 2) {
                    out.start_value(customRepositoryId(out, osc.forClass()));
                }
                state = WROTE_CUSTOM;
            }
        }

        /**
         * Called once writeObject returns; the false written here lets the reader know that no
         * default fields follow even when writeObject wrote nothing.
         */
        void exitWriteObject() {
            if (state == IN_WRITE_OBJECT) {
                out.write_boolean(false);
                state = WROTE_DEFAULT;
            }
            if (format == 2) {
                if (state == WROTE_DEFAULT) {
                    out.write_long(0);          // no custom value
                } else {
                    out.end_value();
                }
            }
        }

        public void defaultWriteObject() throws IOException {
            beforeDefault();
            // The values come from obj, through ObjectStreamField.get.
            writeFieldValues(out, obj, osc);
        }

        public PutField putFields() throws IOException {
            // Without a class descriptor this is writeExternal, which has no fields.
            if (osc == null) {
                throw new NotActiveException("putFields outside writeObject");
            }
            // Repeated calls within one writeObject return the same object, so puts made through
            // earlier references count.
            if (putField == null) {
                putField = new PutFieldImpl(this, osc);
            }
            return putField;
        }

        public void writeFields() throws IOException {
            if (putField == null) {
                throw new NotActiveException("no current PutField object");
            }
            // writeFields stands in for the default fields, so the same once-and-first rule
            // applies.
            beforeDefault();
            ObjectStreamField[] fields = osc.getFields();
            for (int i = 0; i < fields.length; i++) {
                // Fields never put are written with the type defaults that PutFieldImpl started
                // with.
                writeField(out, fields[i], putField.values[i]);
            }
        }

        protected void writeObjectOverride(Object o) throws IOException {
            // Objects go as abstract interfaces; remote objects are first replaced by their stubs.
            beforeData();
            out.write_abstract_interface(connected(out, o));
        }

        public void writeUnshared(Object o) throws IOException {
            // Marshaled exactly like writeObject.
            writeObjectOverride(o);
        }

        public void write(int b) {
            beforeData();
            // Only the low 8 bits of b are kept.
            out.write_octet((byte) b);
        }

        public void write(byte[] b) {
            write(b, 0, b.length);
        }

        public void write(byte[] b, int off, int len) {
            beforeData();
            // Written as one octet array with no length before it; the reader must know len.
            out.write_octet_array(b, off, len);
        }

        public void writeBoolean(boolean v) {
            beforeData();
            out.write_boolean(v);
        }

        public void writeByte(int v) {
            beforeData();
            out.write_octet((byte) v);
        }

        public void writeShort(int v) {
            beforeData();
            out.write_short((short) v);
        }

        public void writeChar(int v) {
            beforeData();
            // The cast keeps the low 16 bits, which go as one wchar.
            out.write_wchar((char) v);
        }

        public void writeInt(int v) {
            beforeData();
            out.write_long(v);
        }

        public void writeLong(long v) {
            beforeData();
            out.write_longlong(v);
        }

        public void writeFloat(float v) {
            beforeData();
            out.write_float(v);
        }

        public void writeDouble(double v) {
            beforeData();
            out.write_double(v);
        }

        /** The low byte of each char, as octets. */
        public void writeBytes(String s) {
            // Example: a char of 65 gives octet 65, while a char of 0x141 gives 0x41, because only
            // the low 8 bits are kept.
            beforeData();
            byte[] b = new byte[s.length()];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) s.charAt(i);
            }
            out.write_octet_array(b, 0, b.length);
        }

        public void writeChars(String s) {
            beforeData();
            // Written as wchars with no count before them; the reader must know how many to read.
            char[] c = s.toCharArray();
            out.write_wchar_array(c, 0, c.length);
        }

        public void writeUTF(String s) {
            beforeData();
            // A wstring, not modified UTF-8; readUTF on the reading side reads it as a wstring
            // too.
            out.write_wstring(s);
        }

        public void flush() {
            // every datum is already in the CDR stream
        }

        public void close() {
            // the CDR stream belongs to its owner
        }
    }

    /**
     * The index of the field with the name, of the primitive type or of an
     * object type (type Object); IllegalArgumentException if there is none.
     */
    private static int fieldIndex(ObjectStreamClass osc, ObjectStreamField[] fields, String name,
            Class type) {
        // Only the first field with the name is considered; when its type does not fit, the loop
        // breaks and the call fails.
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                Class ftype = fields[i].getType();
                // Object.class matches any non-primitive field, and a primitive type only the same
                // primitive; put(name, 5L) on an int field throws.
                if (type.isPrimitive() ? ftype == type : !ftype.isPrimitive()) {
                    return i;
                }
                break;
            }
        }
        throw new IllegalArgumentException("no such field " + name + " with type " + type
                + " in " + osc.forClass().getName());
    }

    /** The fields put by writeObject through putFields, in stream order. */
    private static final class PutFieldImpl extends ObjectOutputStream.PutField {
        /**
         * The stream that made this object; write accepts only that stream.
         */
        private final ValueOutput owner;
        private final ObjectStreamClass osc;
        private final ObjectStreamField[] fields;
        /**
         * Boxed values indexed like fields, which is stream order.
         */
        final Object[] values;

        PutFieldImpl(ValueOutput owner, ObjectStreamClass osc) {
            this.owner = owner;
            this.osc = osc;
            this.fields = osc.getFields();
            this.values = new Object[fields.length];
            // Pre-filled with type defaults, so a field never put is written as 0, false or null.
            for (int i = 0; i < fields.length; i++) {
                values[i] = fields[i].defaultValue();
            }
        }

        private void set(String name, Class type, Object value) {
            // fieldIndex checks both name and type before the slot is replaced.
            values[fieldIndex(osc, fields, name, type)] = value;
        }

        /**
         * Each put boxes its value and checks it against the field's type by name.
         */
        public void put(String name, boolean val) { set(name, Boolean.TYPE, Boolean.valueOf(val)); }
        public void put(String name, byte val) { set(name, Byte.TYPE, Byte.valueOf(val)); }
        public void put(String name, char val) { set(name, Character.TYPE, Character.valueOf(val)); }
        public void put(String name, short val) { set(name, Short.TYPE, Short.valueOf(val)); }
        public void put(String name, int val) { set(name, Integer.TYPE, Integer.valueOf(val)); }
        public void put(String name, long val) { set(name, Long.TYPE, Long.valueOf(val)); }
        public void put(String name, float val) { set(name, Float.TYPE, Float.valueOf(val)); }
        public void put(String name, double val) { set(name, Double.TYPE, Double.valueOf(val)); }
        public void put(String name, Object val) { set(name, Object.class, val); }

        /** Writes the fields to the stream that made this object, the only one it may go to. */
        @Deprecated
        public void write(ObjectOutput out) throws IOException {
            // Compared by identity, so writing to any stream other than the owner fails.
            if (out != owner) {
                throw new IllegalArgumentException("wrong stream");
            }
            owner.writeFields();
        }
    }

    /**
     * The ObjectInputStream handed to readObject and readExternal; the
     * counterpart of ValueOutput. Default fields that readObject does not
     * read are read past before its first datum or when it returns, and in
     * stream format 2 the custom value is entered before the first datum and
     * left, with what was not read, when readObject returns.
     */
    private final class ValueInput extends ObjectInputStream {
        private CDRReader in;
        private Object obj;
        private ObjectStreamClass osc;
        private boolean header;
        private byte format;
        /**
         * True while default fields were written and not yet read or passed over.
         */
        private boolean fieldsPending;
        /**
         * Ensures the format 2 custom value is entered at most once.
         */
        private boolean customStarted;

        /**
         * The protected constructor of ObjectInputStream sends readObject calls to
         * readObjectOverride.
         */
        ValueInput() throws IOException {
            super();
        }

        void init(CDRReader in, Object obj, ObjectStreamClass osc, boolean header, byte format,
                boolean defaultWritten) {
            this.in = in;
            this.obj = obj;
            this.osc = osc;
            this.header = header;
            this.format = format;
            // Only readObject can have pending fields; readExternal, with a null descriptor, never
            // has any.
            this.fieldsPending = (osc != null) && defaultWritten;
            this.customStarted = false;
        }

        /** Reads the default fields still to come into target, or past them when it is null. */
        private void readPendingFields(Object target) {
            if (fieldsPending) {
                // Cleared before reading, so a second call reads nothing.
                fieldsPending = false;
                readFieldValues(in, target, osc);
            }
        }

        private void beforeData() throws IOException {
            // Default fields that readObject did not ask for are read past, then the custom value
            // is entered in format 2 on the first datum only.
            readPendingFields(null);
            if (header && format == 2 && !customStarted) {
                in.start_value();
                customStarted = true;
            }
        }

        void exitReadObject() throws IOException {
            // Fields never read are passed over; in format 2, a readObject that read no data still
            // enters the custom value so end_value leaves it.
            readPendingFields(null);
            if (header && format == 2) {
                if (!customStarted) {
                    in.start_value();
                }
                in.end_value();
            }
        }

        public void defaultReadObject() throws IOException, ClassNotFoundException {
            if (osc == null) {
                throw new NotActiveException("defaultReadObject outside readObject");
            }
            // Reads into obj when the fields are still pending; otherwise it does nothing and the
            // fields keep the values newInstance gave.
            readPendingFields(obj);
        }

        public GetField readFields() throws IOException, ClassNotFoundException {
            if (osc == null) {
                throw new NotActiveException("readFields outside readObject");
            }
            ObjectStreamField[] fields = osc.getFields();
            Object[] values = null;
            // When the fields are not pending, either not written or already read past by a datum,
            // values stays null and every field counts as defaulted.
            if (fieldsPending) {
                fieldsPending = false;
                values = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    // Read in stream order into the array only; obj is not changed.
                    values[i] = readField(in, fields[i]);
                }
            }
            return new GetFieldImpl(osc, fields, values);
        }

        protected Object readObjectOverride() throws IOException {
            // Objects come as abstract interfaces, the way writeObjectOverride wrote them.
            beforeData();
            return in.read_abstract_interface();
        }

        public Object readUnshared() throws IOException {
            return readObjectOverride();
        }

        public int read() throws IOException {
            beforeData();
            // Masked to 0 to 255; this stream never reports -1 for end of stream.
            return in.read_octet() & 0xFF;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            beforeData();
            // The CDR stream reads exactly len octets, so len is always returned.
            in.read_octet_array(b, off, len);
            return len;
        }

        public void readFully(byte[] b) throws IOException {
            read(b, 0, b.length);
        }

        public void readFully(byte[] b, int off, int len) throws IOException {
            read(b, off, len);
        }

        public int skipBytes(int len) throws IOException {
            // The bytes are read into a throwaway buffer and discarded.
            read(new byte[len], 0, len);
            return len;
        }

        public boolean readBoolean() throws IOException {
            beforeData();
            return in.read_boolean();
        }

        public byte readByte() throws IOException {
            beforeData();
            return in.read_octet();
        }

        public int readUnsignedByte() throws IOException {
            beforeData();
            // Masked so a stored -1 reads as 255.
            return in.read_octet() & 0xFF;
        }

        public short readShort() throws IOException {
            beforeData();
            return in.read_short();
        }

        public int readUnsignedShort() throws IOException {
            beforeData();
            // Masked so a stored -1 reads as 65535.
            return in.read_short() & 0xFFFF;
        }

        public char readChar() throws IOException {
            beforeData();
            return in.read_wchar();
        }

        public int readInt() throws IOException {
            beforeData();
            return in.read_long();
        }

        public long readLong() throws IOException {
            beforeData();
            return in.read_longlong();
        }

        public float readFloat() throws IOException {
            beforeData();
            return in.read_float();
        }

        public double readDouble() throws IOException {
            beforeData();
            return in.read_double();
        }

        public String readUTF() throws IOException {
            beforeData();
            // Reads the wstring that writeUTF wrote.
            return in.read_wstring();
        }

        public void close() {
            // the CDR stream belongs to its owner
        }
    }

    /** The fields read by readObject through readFields; all defaulted when none were written. */
    private static final class GetFieldImpl extends ObjectInputStream.GetField {
        private final ObjectStreamClass osc;
        private final ObjectStreamField[] fields;
        private final Object[] values;

        GetFieldImpl(ObjectStreamClass osc, ObjectStreamField[] fields, Object[] values) {
            this.osc = osc;
            this.fields = fields;
            this.values = values;
        }

        public java.io.ObjectStreamClass getObjectStreamClass() {
            // Callers get the java.io class descriptor that osc supplies, not osc itself.
            return osc.getStreamClass();
        }

        public boolean defaulted(String name) {
            for (ObjectStreamField f : fields) {
                if (f.getName().equals(name)) {
                    // Answers the same for every field, since values is null exactly when no
                    // default fields were read.
                    return values == null;
                }
            }
            throw new IllegalArgumentException("no such field " + name);
        }

        private Object value(String name, Class type, Object dflt) {
            // fieldIndex runs first, so a wrong name or type throws even when every field is
            // defaulted.
            int i = fieldIndex(osc, fields, name, type);
            return (values == null) ? dflt : values[i];
        }

        public boolean get(String name, boolean val) {
            return ((Boolean) value(name, Boolean.TYPE, Boolean.valueOf(val))).booleanValue();
        }

        public byte get(String name, byte val) {
            return ((Byte) value(name, Byte.TYPE, Byte.valueOf(val))).byteValue();
        }

        public char get(String name, char val) {
            return ((Character) value(name, Character.TYPE, Character.valueOf(val))).charValue();
        }

        public short get(String name, short val) {
            return ((Short) value(name, Short.TYPE, Short.valueOf(val))).shortValue();
        }

        public int get(String name, int val) {
            return ((Integer) value(name, Integer.TYPE, Integer.valueOf(val))).intValue();
        }

        public long get(String name, long val) {
            return ((Long) value(name, Long.TYPE, Long.valueOf(val))).longValue();
        }

        public float get(String name, float val) {
            return ((Float) value(name, Float.TYPE, Float.valueOf(val))).floatValue();
        }

        public double get(String name, double val) {
            return ((Double) value(name, Double.TYPE, Double.valueOf(val))).doubleValue();
        }

        public Object get(String name, Object val) {
            return value(name, Object.class, val);
        }
    }

    /**
     * The code base of the classes this side can load: the full value
     * description of a repository id is made from the local class, with
     * TypeCodes from the singleton ORB.
     */
    private static final class LocalCodeBase extends LocalObject implements CodeBase {
        private static final long serialVersionUID = 1L;

        public FullValueDescription meta(String repId) {
            Class cl;
            try {
                // The class is loaded from the repository id; failing that, the caller gets
                // BAD_PARAM with the cause kept.
                cl = RepositoryId.get(repId).getClassFromType();
            } catch (ClassNotFoundException e) {
                BAD_PARAM b = new BAD_PARAM("No class for " + repId, 0, CompletionStatus.COMPLETED_NO);
                b.initCause(e);
                throw b;
            }
            PartnerVersion pv = partner();
            // The description follows the partner version of the current thread, as
            // getRMIRepositoryID does.
            return ValueUtility.translate(ORB.init(),
                    ObjectStreamClass.lookup(cl, pv.getPartnerMajor(), pv.getPartnerMinor()), pv);
        }
    }
}
