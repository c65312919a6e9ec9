/*
 * Uses one ORB, shared by all tests, to build TypeCodes for structs, sequences, unions, recursive
 * structs, aliases and fixed types, and Anys holding values of them. Most tests write a value into
 * an Any's own output stream, load it with read_value, pass the Any through roundTrip and then
 * compare type, value and decoded fields with the original. Two tests inspect the encoded bytes of
 * a recursive or repeated TypeCode, and one feeds a hand-made indirection to read_TypeCode.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.CORBA.iiop.Orbs;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Anys and TypeCodes written to the ORB's own streams and read back.
 */
class AnyTypeCodeTest {

    static ORB orb;

    @BeforeAll
    static void start() {
        orb = Orbs.ours();
    }

    @AfterAll
    static void stop() {
        orb.destroy();
    }

    /**
     * Shorthand for the ORB's primitive TypeCode of a kind.
     */
    static TypeCode tc(TCKind kind) {
        return orb.get_primitive_tc(kind);
    }

    static Any roundTrip(Any any) {
        OutputStream out = orb.create_output_stream();
        out.write_any(any);
        // The input stream comes from the same output stream, so it reads exactly the bytes
        // write_any produced.
        return out.create_input_stream().read_any();
    }

    @Test
    void anyWithStruct() {
        TypeCode point = orb.create_struct_tc("IDL:test/Point:1.0", "Point", new StructMember[] {
            new StructMember("x", tc(TCKind.tk_long), null),
            new StructMember("label", tc(TCKind.tk_string), null) });
        Any any = orb.create_any();
        OutputStream value = any.create_output_stream();
        value.write_long(-7);
        value.write_string("P\u00e4");
        // read_value consumes the value in member order, a long then a string, as the struct
        // TypeCode declares.
        any.read_value(value.create_input_stream(), point);

        Any back = roundTrip(any);

        assertTrue(back.type().equal(point));
        // Any.equal compares both the TypeCode and the value.
        assertTrue(back.equal(any));
        InputStream in = back.create_input_stream();
        assertEquals(-7, in.read_long());
        assertEquals("P\u00e4", in.read_string());
    }

    @Test
    void anyWithSequence() {
        TypeCode longs = orb.create_sequence_tc(0, tc(TCKind.tk_long));
        Any any = orb.create_any();
        OutputStream value = any.create_output_stream();
        // A sequence value is its ulong length, 3, followed by that many elements.
        value.write_ulong(3);
        value.write_long_array(new int[] { 1, -2, 3 }, 0, 3);
        any.read_value(value.create_input_stream(), longs);

        Any back = roundTrip(any);

        assertEquals(TCKind._tk_sequence, back.type().kind().value());
        InputStream in = back.create_input_stream();
        assertEquals(3, in.read_ulong());
        int[] read = new int[3];
        in.read_long_array(read, 0, 3);
        assertEquals(-2, read[1]);
    }

    /**
     * The octet label 0 on "text" is the CORBA marker for the default member, so "number" is
     * chosen by discriminator 1 and "text" by any other value.
     */
    static TypeCode union() {
        Any one = orb.create_any();
        one.insert_long(1);
        Any other = orb.create_any();
        other.insert_octet((byte) 0);
        return orb.create_union_tc("IDL:test/Choice:1.0", "Choice", tc(TCKind.tk_long), new UnionMember[] {
            new UnionMember("number", one, tc(TCKind.tk_double), null),
            new UnionMember("text", other, tc(TCKind.tk_wstring), null) });
    }

    @Test
    void anyWithUnionPicksTheMemberOfTheDiscriminator() throws Exception {
        TypeCode choice = union();
        Any number = orb.create_any();
        OutputStream value = number.create_output_stream();
        value.write_long(1);
        value.write_double(2.5);
        number.read_value(value.create_input_stream(), choice);
        Any text = orb.create_any();
        value = text.create_output_stream();
        // 42 matches no label, so the default member, a wstring, follows the discriminator.
        value.write_long(42);
        value.write_wstring("\u65e5\u672c");
        text.read_value(value.create_input_stream(), choice);

        Any numberBack = roundTrip(number);
        Any textBack = roundTrip(text);

        // Index 1 is "text", the member carrying the octet default label.
        assertEquals(1, numberBack.type().default_index());
        assertEquals(1, numberBack.type().member_label(0).extract_long());
        InputStream in = numberBack.create_input_stream();
        assertEquals(1, in.read_long());
        assertEquals(2.5, in.read_double());
        in = textBack.create_input_stream();
        assertEquals(42, in.read_long());
        assertEquals("\u65e5\u672c", in.read_wstring());
        // Same TypeCode but different discriminator and member, so the values differ.
        assertFalse(numberBack.equal(textBack));
    }

    /**
     * The recursive placeholder takes the repository id of the struct it sits in, making children
     * a sequence of Node.
     */
    static TypeCode node() {
        TypeCode self = orb.create_recursive_tc("IDL:test/Node:1.0");
        return orb.create_struct_tc("IDL:test/Node:1.0", "Node", new StructMember[] {
            new StructMember("value", tc(TCKind.tk_long), null),
            new StructMember("children", orb.create_sequence_tc(0, self), null) });
    }

    @Test
    void recursiveTypeCodeAndValue() throws Exception {
        TypeCode node = node();
        Any tree = orb.create_any();
        OutputStream value = tree.create_output_stream();
        // Encodes node 1 with one child, then the child node 2 with zero children: long 1, ulong
        // 1, long 2, ulong 0.
        value.write_long(1);
        value.write_ulong(1);
        value.write_long(2);
        value.write_ulong(0);
        tree.read_value(value.create_input_stream(), node);

        Any back = roundTrip(tree);

        TypeCode read = back.type();
        // The sequence's content type is the very struct object read, so the recursion decodes
        // into a cycle rather than a copy.
        assertSame(read, read.member_type(1).content_type());
        assertTrue(read.equal(node));
        assertTrue(back.equal(tree));
    }

    @Test
    void recursionIsWrittenAsIndirectionToTheEnclosingKind() {
        OutputStream out = orb.create_output_stream();
        out.write_TypeCode(node());
        InputStream in = out.create_input_stream();
        // A struct TypeCode is its kind as a long, then the length and bytes of its encapsulation.
        assertEquals(TCKind._tk_struct, in.read_long());
        int size = in.read_ulong();
        byte[] bytes = new byte[size];
        in.read_octet_array(bytes, 0, size);

        // The encapsulation starts at offset 8; the indirection's offset points back to 0.
        int found = -1;
        // Scans aligned 4-byte words for -1, the CDR indirection marker, keeping the last match; i
        // + 8 <= size keeps the offset word after it in range.
        for (int i = 0; i + 8 <= size; i += 4) {
            if (intAt(bytes, i) == -1)
                found = i;
        }
        assertTrue(found > 0);
        // The offset follows the marker and counts from its own position, which is found + 4
        // within the encapsulation plus the 8 bytes before it; for found = 40 the offset must be
        // -52.
        int offsetPosition = 8 + found + 4;
        assertEquals(0, offsetPosition + intAt(bytes, found + 4));
    }

    @Test
    void repeatedTypeCodeIsAnIndirectionOnlyWhenTheOrbAllowsIt() throws Exception {
        // A second ORB with the AlwaysUseOMG4796 setting; the shared orb runs without it.
        ORB optimising = Orbs.ours("com.ibm.CORBA.AlwaysUseOMG4796", "true");
        try {
            TypeCode node = node();
            TypeCode pair = orb.create_struct_tc("IDL:test/Pair:1.0", "Pair", new StructMember[] {
                new StructMember("first", node, null), new StructMember("second", node, null) });

            // full is written by the ORB without the setting; shortened is written by the one with
            // it and carries pair and then node in the same stream.
            OutputStream full = orb.create_output_stream();
            full.write_TypeCode(pair);
            OutputStream shortened = optimising.create_output_stream();
            shortened.write_TypeCode(pair);
            shortened.write_TypeCode(node);
            TypeCode fullBack = full.create_input_stream().read_TypeCode();
            InputStream in = shortened.create_input_stream();
            TypeCode shortBack = in.read_TypeCode();
            TypeCode nodeBack = in.read_TypeCode();

            assertTrue(fullBack.equal(pair));
            assertTrue(shortBack.equal(pair));
            // Without the setting, both members are decoded separately into distinct objects.
            assertFalse(fullBack.member_type(0) == fullBack.member_type(1));
            assertSame(shortBack.member_type(0), shortBack.member_type(1));
            // With it, the repeat and the later standalone node decode as the same object as the
            // first member, so each is written as an indirection back to it.
            assertSame(shortBack.member_type(0), nodeBack);
        } finally {
            optimising.destroy();
        }
    }

    /**
     * The top byte is not masked, so sign extension makes four 0xff bytes read as -1.
     */
    static int intAt(byte[] b, int i) {
        // big endian, the default of the ORB's streams
        return (b[i] << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
    }

    @Test
    void indirectionToNoTypeCodeIsMarshal() {
        OutputStream out = orb.create_output_stream();
        // The marker followed by an offset of -64 points before the start of the stream, where no
        // TypeCode was written.
        out.write_long(-1);
        out.write_long(-64);
        InputStream in = out.create_input_stream();
        assertThrows(MARSHAL.class, in::read_TypeCode);
    }

    @Test
    void equivalentLooksThroughAliasesAndNames() {
        TypeCode point = orb.create_struct_tc("IDL:test/Point:1.0", "Point",
            new StructMember[] { new StructMember("x", tc(TCKind.tk_long), null) });
        TypeCode renamed = orb.create_struct_tc("IDL:test/Point:1.0", "Other",
            new StructMember[] { new StructMember("y", tc(TCKind.tk_long), null) });
        TypeCode alias = orb.create_alias_tc("IDL:test/P:1.0", "P", point);

        // equal also compares the type and member names, which differ here; equivalent ignores
        // names and looks through the alias to the struct.
        assertFalse(point.equal(renamed));
        assertTrue(point.equivalent(renamed));
        assertFalse(alias.equal(point));
        assertTrue(alias.equivalent(point));
        // The compact TypeCode drops the names but stays equivalent.
        assertTrue(point.get_compact_typecode().equivalent(point));
    }

    @Test
    void anyWithFixedUnderAnAlias() {
        // Five digits with scale 2 fit 123.45 exactly.
        TypeCode money = orb.create_alias_tc("IDL:test/Money:1.0", "Money", orb.create_fixed_tc((short) 5, (short) 2));
        Any any = orb.create_any();
        any.insert_fixed(new BigDecimal("123.45"), money);

        Any back = roundTrip(any);

        assertTrue(back.type().equal(money));
        // BigDecimal equality also compares scale, so the scale of 2 must survive the round trip.
        assertEquals(new BigDecimal("123.45"), back.extract_fixed());
    }

    @Test
    void extractOfAnotherTypeFails() {
        Any any = orb.create_any();
        any.insert_wstring("\u00fc");
        assertEquals("\u00fc", roundTrip(any).extract_wstring());
        // The Any holds a wstring, so extracting it as a string is refused with BAD_OPERATION.
        assertThrows(org.omg.CORBA.BAD_OPERATION.class, any::extract_string);
    }
}
