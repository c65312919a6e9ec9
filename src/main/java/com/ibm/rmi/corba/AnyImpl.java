/*
 * Holds one CORBA Any whose TypeCode decides how every value is read, written and extracted. A
 * value comes in through an insert method, through read_value from a CDR stream, or through
 * insert_Streamable, which marshals and then reads it back. Every entry point first calls clear,
 * so a new type never keeps an old value. Basic kinds are packed into the long field,
 * reference-like kinds are kept as Java objects, and constructed kinds are copied value by value
 * by copyValue into a private stream. write_value and create_input_stream turn the held value back
 * into CDR, equal compares two such encodings, and realKind looks through aliases before each kind
 * check.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.nio.Sink;
import com.ibm.jtc.orb.nio.CDROutputHandler;
import com.ibm.rmi.io.ValueUtility;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/**
 * Any of the broker. Basic types, strings, object references, values and the like are held as
 * Java values; constructed types (struct, union, enum, sequence, array, exception) are held
 * marshaled in a CDR stream and copied in and out by their TypeCode.
 */
public class AnyImpl extends Any {

    /**
     * Repository id given by insert_Object(Object) when the reference is not an ObjectImpl and so
     * has no ids of its own.
     */
    private static final String OBJECT_ID = "IDL:omg.org/CORBA/Object:1.0";

    private final ORB orb;
    /**
     * Starts as tk_null, so a new any writes nothing and create_input_stream gives a stream with
     * nothing written to it.
     */
    private TypeCode type = TypeCodeImpl.get_primitive_tc(TCKind._tk_null);
    /**
     * False after clear and true only once a value is fully set; extracts throw BAD_OPERATION
     * while false, and so does write_value for every kind but null and void.
     */
    private boolean hasValue;
    // Value of the integer, character, boolean and floating point kinds (floating point as bits).
    private long primitive;
    // Value of the kinds held as Java objects.
    private Object object;
    // Marshaled value of the constructed kinds.
    private CDROutputHandler stored;
    /**
     * Set only by insert_Streamable, and after it has called read_value, because clear resets this
     * field; any later insert or read drops it again.
     */
    private Streamable streamable;

    public AnyImpl(ORB orb) {
        this.orb = orb;
    }

    @Override
    public TypeCode type() {
        return type;
    }

    /**
     * Sets the type and drops the value.
     */
    @Override
    public void type(TypeCode tc) {
        // After this, every extract throws until a value of the new type is inserted or read.
        clear(tc);
    }

    @Override
    public boolean equal(Any other) {
        // Types are compared first, then the two values as their CDR bytes; for example, two long
        // anys holding 5 both marshal to the same four octets and are equal.
        if (other == null || !type.equal(other.type()))
            return false;
        return Arrays.equals(marshal(this), marshal(other));
    }

    @Override
    public OutputStream create_output_stream() {
        // A fresh stream on this any's ORB; nothing written to it reaches this any unless it is
        // read back with read_value.
        return newStream();
    }

    @Override
    public InputStream create_input_stream() {
        // Constructed kinds are already held marshaled and are read from stored; every other kind
        // is marshaled into a new stream on each call.
        if (stored != null)
            return stored.create_input_stream();
        CDROutputHandler out = newStream();
        write_value(out);
        return out.create_input_stream();
    }

    @Override
    public void read_value(InputStream in, TypeCode tc) {
        // Clearing first leaves the new type in place with hasValue false if a read below throws.
        clear(tc);
        // realKind resolves aliases, so an alias of long is read as a long while type keeps the
        // alias TypeCode.
        switch (realKind(tc)) {
        case TCKind._tk_null:
        case TCKind._tk_void:
            break;
        case TCKind._tk_short:
            primitive = in.read_short();
            break;
        case TCKind._tk_ushort:
            // The unsigned short arrives as a Java short and is sign-extended; 65535 is held as
            // -1, and write_value's cast back to short writes the same two octets.
            primitive = in.read_ushort();
            break;
        case TCKind._tk_long:
            primitive = in.read_long();
            break;
        case TCKind._tk_ulong:
            // Sign-extended like ushort; the int cast in write_value gives back the same four
            // octets.
            primitive = in.read_ulong();
            break;
        case TCKind._tk_longlong:
            primitive = in.read_longlong();
            break;
        case TCKind._tk_ulonglong:
            primitive = in.read_ulonglong();
            break;
        case TCKind._tk_float:
            // Held as raw bits so every float, NaN payloads included, round-trips through the long
            // field.
            primitive = Float.floatToRawIntBits(in.read_float());
            break;
        case TCKind._tk_double:
            primitive = Double.doubleToRawLongBits(in.read_double());
            break;
        case TCKind._tk_boolean:
            // Booleans are held as 1 or 0; any nonzero value reads back as true.
            primitive = in.read_boolean() ? 1 : 0;
            break;
        case TCKind._tk_char:
            primitive = in.read_char();
            break;
        case TCKind._tk_wchar:
            primitive = in.read_wchar();
            break;
        case TCKind._tk_octet:
            // The octet is sign-extended; extract_octet and write_value cast it back to the same
            // byte.
            primitive = in.read_octet();
            break;
        case TCKind._tk_string:
            object = in.read_string();
            break;
        case TCKind._tk_wstring:
            object = in.read_wstring();
            break;
        case TCKind._tk_any:
            object = in.read_any();
            break;
        case TCKind._tk_TypeCode:
            object = in.read_TypeCode();
            break;
        case TCKind._tk_Principal:
            object = in.read_Principal();
            break;
        case TCKind._tk_objref:
            object = in.read_Object();
            break;
        case TCKind._tk_value:
        case TCKind._tk_value_box:
            object = ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
            break;
        case TCKind._tk_abstract_interface:
            object = ((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface();
            break;
        case TCKind._tk_fixed:
            object = readFixed(in, tc);
            break;
        default:
            // Struct, union, enum, sequence, array, exception and alias contents are copied into
            // stored; copyValue throws MARSHAL for kinds it cannot handle.
            stored = newStream();
            copyValue(tc, in, stored);
        }
        // Reached only if the whole value was read without an exception.
        hasValue = true;
    }

    @Override
    public void write_value(OutputStream out) {
        int kind = realKind(type);
        // Null and void carry no data, so they write nothing even when no value was set.
        if (kind == TCKind._tk_null || kind == TCKind._tk_void)
            return;
        // Past this point a value is required; an any whose type was set but not filled cannot be
        // written.
        if (!hasValue)
            throw new BAD_OPERATION("The any holds no value", 0, CompletionStatus.COMPLETED_NO);
        switch (kind) {
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            // Signed and unsigned share this write: the cast restores the original 16 bits, which
            // write_short emits unchanged.
            out.write_short((short) primitive);
            break;
        case TCKind._tk_long:
        case TCKind._tk_ulong:
            // As for short: the low 32 bits are exactly what was read or inserted.
            out.write_long((int) primitive);
            break;
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            out.write_longlong(primitive);
            break;
        case TCKind._tk_float:
            out.write_float(Float.intBitsToFloat((int) primitive));
            break;
        case TCKind._tk_double:
            out.write_double(Double.longBitsToDouble(primitive));
            break;
        case TCKind._tk_boolean:
            out.write_boolean(primitive != 0);
            break;
        case TCKind._tk_char:
            out.write_char((char) primitive);
            break;
        case TCKind._tk_wchar:
            out.write_wchar((char) primitive);
            break;
        case TCKind._tk_octet:
            out.write_octet((byte) primitive);
            break;
        case TCKind._tk_string:
            out.write_string((String) object);
            break;
        case TCKind._tk_wstring:
            out.write_wstring((String) object);
            break;
        case TCKind._tk_any:
            out.write_any((Any) object);
            break;
        case TCKind._tk_TypeCode:
            out.write_TypeCode((TypeCode) object);
            break;
        case TCKind._tk_Principal:
            out.write_Principal((Principal) object);
            break;
        case TCKind._tk_objref:
            out.write_Object((org.omg.CORBA.Object) object);
            break;
        case TCKind._tk_value:
        case TCKind._tk_value_box:
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((Serializable) object);
            break;
        case TCKind._tk_abstract_interface:
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(object);
            break;
        case TCKind._tk_fixed:
            writeFixed(out, (BigDecimal) object, type);
            break;
        default:
            // Replays the stored bytes through copyValue with the held TypeCode, reading stored
            // through a new input stream on each call.
            copyValue(type, stored.create_input_stream(), out);
        }
    }

    // ---------------------------------------------------------------- insert / extract

    @Override
    public void insert_short(short value) {
        setPrimitive(TCKind._tk_short, value);
    }

    @Override
    public short extract_short() {
        // primitive(kind) throws BAD_OPERATION unless the resolved kind is exactly short, so a
        // ushort any cannot be read with this method.
        return (short) primitive(TCKind._tk_short);
    }

    @Override
    public void insert_ushort(short value) {
        setPrimitive(TCKind._tk_ushort, value);
    }

    @Override
    public short extract_ushort() {
        return (short) primitive(TCKind._tk_ushort);
    }

    @Override
    public void insert_long(int value) {
        setPrimitive(TCKind._tk_long, value);
    }

    @Override
    public int extract_long() {
        return (int) primitive(TCKind._tk_long);
    }

    @Override
    public void insert_ulong(int value) {
        setPrimitive(TCKind._tk_ulong, value);
    }

    @Override
    public int extract_ulong() {
        return (int) primitive(TCKind._tk_ulong);
    }

    @Override
    public void insert_longlong(long value) {
        setPrimitive(TCKind._tk_longlong, value);
    }

    @Override
    public long extract_longlong() {
        return primitive(TCKind._tk_longlong);
    }

    @Override
    public void insert_ulonglong(long value) {
        setPrimitive(TCKind._tk_ulonglong, value);
    }

    @Override
    public long extract_ulonglong() {
        return primitive(TCKind._tk_ulonglong);
    }

    @Override
    public void insert_float(float value) {
        // Stored as raw bits, matching how read_value holds floats.
        setPrimitive(TCKind._tk_float, Float.floatToRawIntBits(value));
    }

    @Override
    public float extract_float() {
        return Float.intBitsToFloat((int) primitive(TCKind._tk_float));
    }

    @Override
    public void insert_double(double value) {
        setPrimitive(TCKind._tk_double, Double.doubleToRawLongBits(value));
    }

    @Override
    public double extract_double() {
        return Double.longBitsToDouble(primitive(TCKind._tk_double));
    }

    @Override
    public void insert_boolean(boolean value) {
        setPrimitive(TCKind._tk_boolean, value ? 1 : 0);
    }

    @Override
    public boolean extract_boolean() {
        return primitive(TCKind._tk_boolean) != 0;
    }

    @Override
    public void insert_char(char value) {
        setPrimitive(TCKind._tk_char, value);
    }

    @Override
    public char extract_char() {
        return (char) primitive(TCKind._tk_char);
    }

    @Override
    public void insert_wchar(char value) {
        setPrimitive(TCKind._tk_wchar, value);
    }

    @Override
    public char extract_wchar() {
        return (char) primitive(TCKind._tk_wchar);
    }

    @Override
    public void insert_octet(byte value) {
        setPrimitive(TCKind._tk_octet, value);
    }

    @Override
    public byte extract_octet() {
        return (byte) primitive(TCKind._tk_octet);
    }

    @Override
    public void insert_any(Any value) {
        // Nests the given any unchanged as the value; the TypeCode is the plain tk_any one.
        setObject(TypeCodeImpl.get_primitive_tc(TCKind._tk_any), value);
    }

    @Override
    public Any extract_any() {
        return (Any) object(TCKind._tk_any);
    }

    @Override
    public void insert_Object(org.omg.CORBA.Object value) {
        String id = OBJECT_ID;
        // A stub supplies its most derived repository id, taken from the first entry of _ids; the
        // TypeCode's name is left empty.
        if (value instanceof ObjectImpl)
            id = ((ObjectImpl) value)._ids()[0];
        setObject(new TypeCodeImpl(orb, TCKind._tk_objref, id, ""), value);
    }

    @Override
    public void insert_Object(org.omg.CORBA.Object value, TypeCode tc) {
        // Aliases of an object reference type are accepted; any other kind is rejected with
        // BAD_PARAM before the any changes.
        if (realKind(tc) != TCKind._tk_objref)
            throw new BAD_PARAM("Not an object reference TypeCode", 0, CompletionStatus.COMPLETED_NO);
        setObject(tc, value);
    }

    @Override
    public org.omg.CORBA.Object extract_Object() {
        return (org.omg.CORBA.Object) object(TCKind._tk_objref);
    }

    @Override
    public void insert_Value(Serializable value) {
        // A null value gets the bare tk_value TypeCode; otherwise ValueUtility derives the
        // TypeCode from the value.
        TypeCode tc = value == null ? TypeCodeImpl.get_primitive_tc(TCKind._tk_value)
                : ValueUtility.getTypeCode(orb, value);
        setObject(tc, value);
    }

    @Override
    public void insert_Value(Serializable value, TypeCode tc) {
        setObject(tc, value);
    }

    @Override
    public Serializable extract_Value() {
        int kind = realKind(type);
        // Values, value boxes and abstract interfaces all come out through this method, as
        // read_value and write_value keep all three in object.
        if (!hasValue || (kind != TCKind._tk_value && kind != TCKind._tk_value_box
                && kind != TCKind._tk_abstract_interface))
            throw wrongType();
        return (Serializable) object;
    }

    @Override
    public void insert_string(String value) {
        setObject(TypeCodeImpl.get_primitive_tc(TCKind._tk_string), value);
    }

    @Override
    public String extract_string() {
        return (String) object(TCKind._tk_string);
    }

    @Override
    public void insert_wstring(String value) {
        setObject(TypeCodeImpl.get_primitive_tc(TCKind._tk_wstring), value);
    }

    @Override
    public String extract_wstring() {
        return (String) object(TCKind._tk_wstring);
    }

    @Override
    public void insert_TypeCode(TypeCode value) {
        setObject(TypeCodeImpl.get_primitive_tc(TCKind._tk_TypeCode), value);
    }

    @Override
    public TypeCode extract_TypeCode() {
        return (TypeCode) object(TCKind._tk_TypeCode);
    }

    @Override
    public void insert_Principal(Principal value) {
        setObject(TypeCodeImpl.get_primitive_tc(TCKind._tk_Principal), value);
    }

    @Override
    public Principal extract_Principal() {
        return (Principal) object(TCKind._tk_Principal);
    }

    /**
     * The digits and scale of the TypeCode are those of the value.
     */
    @Override
    public void insert_fixed(BigDecimal value) {
        // Worked example: 123.45 has scale 2 and unscaled 12345, so digits 5; 1.2E+3 has scale -1,
        // which is raised to 0, giving 1200 and digits 4; 0 gives digits 1.
        short scale = (short) Math.max(value.scale(), 0);
        short digits = (short) value.setScale(scale).unscaledValue().abs().toString().length();
        setObject(new TypeCodeImpl(orb, TCKind._tk_fixed, digits, scale), value);
    }

    @Override
    public void insert_fixed(BigDecimal value, TypeCode tc) {
        // Unlike insert_Object, a wrong TypeCode here raises BAD_INV_ORDER; either way the any is
        // left unchanged.
        if (realKind(tc) != TCKind._tk_fixed)
            throw new BAD_INV_ORDER("Not a fixed TypeCode", 0, CompletionStatus.COMPLETED_NO);
        setObject(tc, value);
    }

    @Override
    public BigDecimal extract_fixed() {
        return (BigDecimal) object(TCKind._tk_fixed);
    }

    /**
     * The value is marshaled by the streamable and held as for read_value; the streamable is
     * kept for extract_Streamable.
     */
    @Override
    public void insert_Streamable(Streamable value) {
        // The streamable writes itself into a scratch stream, and read_value then stores it as if
        // it had come off the wire.
        CDROutputHandler out = newStream();
        value._write(out);
        read_value(out.create_input_stream(), value._type());
        // Must follow read_value, since the clear inside read_value would drop it.
        streamable = value;
    }

    @Override
    public Streamable extract_Streamable() {
        // Only an any filled by insert_Streamable holds a streamable; one filled any other way
        // throws here even if it holds a value.
        if (streamable == null)
            throw new BAD_INV_ORDER("The any holds no streamable", 0, CompletionStatus.COMPLETED_NO);
        return streamable;
    }

    // ---------------------------------------------------------------- helpers

    private void clear(TypeCode tc) {
        // Resets every value field so that exactly what the next step sets is held, and nothing
        // from an earlier type.
        type = tc;
        hasValue = false;
        primitive = 0;
        object = null;
        stored = null;
        streamable = null;
    }

    /**
     * Used by every basic-kind insert; the kind always maps to its primitive TypeCode, never an
     * alias.
     */
    private void setPrimitive(int kind, long value) {
        clear(TypeCodeImpl.get_primitive_tc(kind));
        primitive = value;
        hasValue = true;
    }

    private void setObject(TypeCode tc, Object value) {
        clear(tc);
        object = value;
        hasValue = true;
    }

    /**
     * Checks both that a value is held and that the resolved type is exactly the asked kind.
     */
    private long primitive(int kind) {
        if (!hasValue || realKind(type) != kind)
            throw wrongType();
        return primitive;
    }

    private Object object(int kind) {
        if (!hasValue || realKind(type) != kind)
            throw wrongType();
        return object;
    }

    private BAD_OPERATION wrongType() {
        return new BAD_OPERATION("The any holds no value of that type", 0, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Each call makes a new, empty CDR stream on this any's ORB.
     */
    private CDROutputHandler newStream() {
        return new CDROutputHandler(orb, new Sink());
    }

    private byte[] marshal(Any any) {
        CDROutputHandler out = newStream();
        any.write_value(out);
        // The write offset is the number of bytes written, and reading them back gives the exact
        // encoding that equal compares.
        int size = out.get_offset();
        byte[] bytes = new byte[size];
        out.create_input_stream().read_octet_array(bytes, 0, size);
        return bytes;
    }

    /**
     * Follows alias content types until a non-alias kind is found, so nested aliases resolve too;
     * BadKind is rethrown as BAD_TYPECODE.
     */
    private static int realKind(TypeCode tc) {
        try {
            while (tc.kind().value() == TCKind._tk_alias)
                tc = tc.content_type();
            return tc.kind().value();
        } catch (BadKind e) {
            throw new BAD_TYPECODE(e.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Copies one value of type tc from in to out.
     */
    private void copyValue(TypeCode tc, InputStream in, OutputStream out) {
        // Switches on the raw kind, not realKind, so aliases reach the alias case and recurse on
        // their content type.
        try {
            switch (tc.kind().value()) {
            case TCKind._tk_null:
            case TCKind._tk_void:
                break;
            case TCKind._tk_short:
                out.write_short(in.read_short());
                break;
            case TCKind._tk_ushort:
                out.write_ushort(in.read_ushort());
                break;
            case TCKind._tk_long:
                out.write_long(in.read_long());
                break;
            case TCKind._tk_ulong:
            // An enum is one unsigned long on the wire, so it is copied as one.
            case TCKind._tk_enum:
                out.write_ulong(in.read_ulong());
                break;
            case TCKind._tk_longlong:
                out.write_longlong(in.read_longlong());
                break;
            case TCKind._tk_ulonglong:
                out.write_ulonglong(in.read_ulonglong());
                break;
            case TCKind._tk_float:
                out.write_float(in.read_float());
                break;
            case TCKind._tk_double:
                out.write_double(in.read_double());
                break;
            case TCKind._tk_boolean:
                out.write_boolean(in.read_boolean());
                break;
            case TCKind._tk_char:
                out.write_char(in.read_char());
                break;
            case TCKind._tk_wchar:
                out.write_wchar(in.read_wchar());
                break;
            case TCKind._tk_octet:
                out.write_octet(in.read_octet());
                break;
            case TCKind._tk_string:
                out.write_string(in.read_string());
                break;
            case TCKind._tk_wstring:
                out.write_wstring(in.read_wstring());
                break;
            case TCKind._tk_any:
                out.write_any(in.read_any());
                break;
            case TCKind._tk_TypeCode:
                out.write_TypeCode(in.read_TypeCode());
                break;
            case TCKind._tk_Principal:
                out.write_Principal(in.read_Principal());
                break;
            case TCKind._tk_objref:
                out.write_Object(in.read_Object());
                break;
            case TCKind._tk_fixed:
                // Decoded and re-encoded with the same TypeCode, so the octet count and sign
                // nibble follow the TypeCode.
                writeFixed(out, readFixed(in, tc), tc);
                break;
            case TCKind._tk_except:
                // An exception is its repository id string followed by its members, so after the
                // id it falls into the struct copy.
                out.write_string(in.read_string());
                // fall through to the members
            case TCKind._tk_struct:
                // Members are copied in TypeCode order, each by its own member TypeCode.
                for (int i = 0; i < tc.member_count(); i++)
                    copyValue(tc.member_type(i), in, out);
                break;
            case TCKind._tk_union: {
                // The discriminator is read into a scratch any so it can be written out and also
                // used to choose the member.
                AnyImpl discriminator = new AnyImpl(orb);
                discriminator.read_value(in, tc.discriminator_type());
                discriminator.write_value(out);
                int member = selectedMember(tc, discriminator);
                // -1 means no label matched and there is no default, so the union carries only its
                // discriminator.
                if (member != -1)
                    copyValue(tc.member_type(member), in, out);
                break;
            }
            case TCKind._tk_sequence: {
                // A sequence carries its length on the wire ahead of its elements, so the count is
                // copied first and then used.
                int count = in.read_ulong();
                out.write_ulong(count);
                copyElements(tc.content_type(), count, in, out);
                break;
            }
            case TCKind._tk_array:
                // An array's length comes only from its TypeCode; no count is on the wire.
                copyElements(tc.content_type(), tc.length(), in, out);
                break;
            case TCKind._tk_alias:
                copyValue(tc.content_type(), in, out);
                break;
            case TCKind._tk_value:
            case TCKind._tk_value_box:
                ((org.omg.CORBA_2_3.portable.OutputStream) out)
                        .write_value(((org.omg.CORBA_2_3.portable.InputStream) in).read_value());
                break;
            case TCKind._tk_abstract_interface:
                ((org.omg.CORBA_2_3.portable.OutputStream) out)
                        .write_abstract_interface(((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface());
                break;
            default:
                // Kinds not listed, such as native, cannot be copied and fail with MARSHAL.
                throw new MARSHAL("Cannot marshal a value of kind " + tc.kind().value(), 0,
                        CompletionStatus.COMPLETED_NO);
            }
        } catch (BadKind | Bounds e) {
            throw new BAD_TYPECODE(e.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
    }

    private void copyElements(TypeCode element, int count, InputStream in, OutputStream out) {
        // Octet elements are copied as one block instead of one call per element; an octet
        // sequence of 1000 makes one read and one write.
        if (element.kind().value() == TCKind._tk_octet) {
            byte[] bytes = new byte[count];
            in.read_octet_array(bytes, 0, count);
            out.write_octet_array(bytes, 0, count);
            return;
        }
        for (int i = 0; i < count; i++)
            copyValue(element, in, out);
    }

    /**
     * Index of the union member the discriminator selects: the member with an equal label,
     * else the default member, else -1.
     */
    private static int selectedMember(TypeCode tc, Any discriminator) throws BadKind, Bounds {
        // Labels and discriminator are compared as longs. Example: labels 1 and 2 with the default
        // member at index 2; discriminator 2 picks index 1, discriminator 7 finds no label and
        // returns 2.
        long value = labelValue(discriminator);
        int defaultIndex = tc.default_index();
        for (int i = 0; i < tc.member_count(); i++) {
            // The default member is skipped so that its label is never compared against the
            // discriminator.
            if (i != defaultIndex && labelValue(tc.member_label(i)) == value)
                return i;
        }
        return defaultIndex;
    }

    private static long labelValue(Any label) {
        InputStream in = label.create_input_stream();
        // short and ushort share read_short, so 65535 and -1 give the same number; enums are read
        // as their long ordinal.
        switch (realKind(label.type())) {
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            return in.read_short();
        case TCKind._tk_long:
        case TCKind._tk_ulong:
        case TCKind._tk_enum:
            return in.read_long();
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            return in.read_longlong();
        case TCKind._tk_boolean:
            return in.read_boolean() ? 1 : 0;
        case TCKind._tk_char:
            return in.read_char();
        case TCKind._tk_wchar:
            return in.read_wchar();
        default:
            throw new BAD_TYPECODE("Not a discriminator type", 0, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Reads a fixed point value: digits packed two to an octet, the last half octet holding the
     * sign (0xD negative).
     */
    private static BigDecimal readFixed(InputStream in, TypeCode tc) {
        try {
            while (tc.kind().value() == TCKind._tk_alias)
                tc = tc.content_type();
            // digits/2+1 octets hold the digits and a sign nibble: 5 digits take 3 octets (5
            // digits plus sign), 4 digits also take 3 (a leading zero, 4 digits, sign).
            byte[] bytes = new byte[tc.fixed_digits() / 2 + 1];
            in.read_octet_array(bytes, 0, bytes.length);
            StringBuilder digits = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // Every octet gives its high nibble as a digit; the low nibble of the last octet
                // is the sign, not a digit.
                digits.append((char) ('0' + ((bytes[i] >> 4) & 0xf)));
                if (i < bytes.length - 1)
                    digits.append((char) ('0' + (bytes[i] & 0xf)));
            }
            BigInteger unscaled = new BigInteger(digits.toString());
            if ((bytes[bytes.length - 1] & 0xf) == 0xd)
                unscaled = unscaled.negate();
            // The unscaled digits are placed by the TypeCode's scale, so 12345 with scale 2 reads
            // as 123.45.
            return new BigDecimal(unscaled, tc.fixed_scale());
        } catch (BadKind e) {
            throw new BAD_TYPECODE(e.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
    }

    private static void writeFixed(OutputStream out, BigDecimal value, TypeCode tc) {
        try {
            while (tc.kind().value() == TCKind._tk_alias)
                tc = tc.content_type();
            int size = tc.fixed_digits() / 2 + 1;
            // Extra fraction digits beyond the TypeCode's scale are cut, not rounded: 1.239 at
            // scale 2 becomes 123.
            String digits = value.setScale(tc.fixed_scale(), BigDecimal.ROUND_DOWN).unscaledValue().abs().toString();
            StringBuilder nibbles = new StringBuilder();
            // Leading zeros fill the digits up to size*2-1 nibbles, leaving the last nibble for
            // the sign.
            for (int i = digits.length(); i < size * 2 - 1; i++)
                nibbles.append('0');
            nibbles.append(digits);
            byte[] bytes = new byte[size];
            for (int i = 0; i < size; i++) {
                int high = nibbles.charAt(2 * i) - '0';
                // Example with digits 5, scale 2: 123.45 gives nibbles 12345 and octets 0x12 0x34
                // 0x5C; -123.45 ends in 0x5D.
                int low = i < size - 1 ? nibbles.charAt(2 * i + 1) - '0' : (value.signum() < 0 ? 0xd : 0xc);
                bytes[i] = (byte) ((high << 4) | low);
            }
            out.write_octet_array(bytes, 0, size);
        } catch (BadKind e) {
            throw new BAD_TYPECODE(e.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
    }
}
