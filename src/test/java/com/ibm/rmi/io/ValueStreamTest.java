/*
 * Writes Java objects as RMI-IIOP values on the ORB's CORBA 2.3 streams, reads them back, and
 * checks identity, field values and encoding details. The nested classes supply the data. Node and
 * Leaf build a graph with a cycle and a shared reference, and Journal and Shelf mix custom
 * writeObject data with a cycle. Point is Externalizable, and Tally is an IDL value read through a
 * registered factory. out(), in() and firstTag() wrap stream creation; firstTag reads the first
 * long, the value tag, so its chunked bit can be tested. The last tests check the value TypeCode
 * and full value description ValueUtility derives from Item and ItemBase.
 */
package com.ibm.rmi.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.CORBA.iiop.Orbs;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.util.RepositoryId;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.VM_NONE;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Java objects written to the broker's streams as RMI-IIOP values and read
 * back: object graphs, custom marshaled (chunked) values in both stream
 * formats, Externalizable objects and repeated values; the value TypeCode
 * and the full value description of a serializable class.
 */
class ValueStreamTest {

    /** The chunked-encoding bit of a value tag. */
    private static final int CHUNKED = 0x08;

    /**
     * Created once for the class and destroyed after all tests.
     */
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
     * Plain serializable data. One instance is shared by two nodes, so the test can check it is
     * read back as a single object.
     */
    static class Leaf implements Serializable {
        private static final long serialVersionUID = 1L;
        String label;
        double weight;

        Leaf(String label, double weight) {
            this.label = label;
            this.weight = weight;
        }
    }

    static class Base implements Serializable {
        private static final long serialVersionUID = 1L;
        final long created;

        Base(long created) {
            this.created = created;
        }
    }

    /**
     * Carries every kind of member the graph test checks: a final field set in the constructor,
     * primitives, a transient field, references back into the graph, a primitive array and an
     * array of nodes, plus created inherited from Base.
     */
    static class Node extends Base {
        private static final long serialVersionUID = 1L;
        final int id;
        char mark;
        boolean flag;
        transient int scratch;
        Node next;
        Leaf leaf;
        int[] counts;
        Node[] peers;

        Node(int id) {
            // created is 1000 plus id, so nodes 1 and 2 read back as 1001 and 1002.
            super(1000L + id);
            this.id = id;
        }
    }

    /** Writes its fields, then extra data and a list of its own. */
    static class Journal implements Serializable {
        private static final long serialVersionUID = 1L;
        String title;
        Shelf owner;
        transient List<String> entries = new ArrayList<String>();
        transient int checksum;

        /**
         * Adds a count, each entry as UTF and a copy of the list as an object after the default
         * fields. readObject reads them back in the same order and types, and the tests expect
         * this custom data to make the value chunked.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeInt(entries.size());
            for (String e : entries) {
                out.writeUTF(e);
            }
            out.writeObject(new ArrayList<String>(entries));
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            int n = in.readInt();
            entries = new ArrayList<String>();
            for (int i = 0; i < n; i++) {
                entries.add(in.readUTF());
            }
            // checksum is never written; it is rebuilt from the size of the list copy, so two
            // entries give 2.
            checksum = ((List<?>) in.readObject()).size();
        }
    }

    /** A value holding a custom marshaled value and a map after it. */
    static class Shelf implements Serializable {
        /**
         * Shelf and Journal point at each other, and again refers to the same journal, so reading
         * a Shelf resolves a cycle through a custom marshaled value.
         */
        private static final long serialVersionUID = 1L;
        Journal journal;
        HashMap<String, Integer> index;
        Journal again;
    }

    static class Point implements Externalizable {
        private static final long serialVersionUID = 1L;
        int x;
        int y;

        /**
         * Public no-argument constructor, because an Externalizable object is rebuilt by creating
         * an instance and then calling readExternal.
         */
        public Point() {
        }

        Point(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(x);
            out.writeInt(y);
        }

        public void readExternal(ObjectInput in) throws IOException {
            x = in.readInt();
            y = in.readInt();
        }
    }

    /** An IDL value type, read through the value factory registered for its id. */
    static class Tally implements StreamableValue {
        int count;

        public String[] _truncatable_ids() {
            // This id must equal the one registered with register_value_factory, or the reader
            // cannot find the factory.
            return new String[] {"IDL:test/Tally:1.0"};
        }

        public TypeCode _type() {
            return null;
        }

        public void _read(org.omg.CORBA.portable.InputStream in) {
            count = in.read_long();
        }

        public void _write(org.omg.CORBA.portable.OutputStream out) {
            out.write_long(count);
        }
    }

    static OutputStream out() {
        // Casts to the CORBA 2.3 stream types, whose write_value and read_value the tests need.
        return (OutputStream) orb.create_output_stream();
    }

    static InputStream in(OutputStream out) {
        return (InputStream) out.create_input_stream();
    }

    static int firstTag(OutputStream out) {
        // Reads the first long through a fresh reader: the tag of the first value written. Other
        // readers over the same stream are not moved.
        return in(out).read_long();
    }

    @Test
    void graphWithSharedReferenceAndCycleRoundTrips() {
        Leaf shared = new Leaf("shared", 2.5);
        Node a = new Node(1);
        Node b = new Node(2);
        a.next = b;
        b.next = a;
        a.leaf = shared;
        b.leaf = shared;
        a.mark = '\u00e9';
        b.flag = true;
        a.scratch = 99;
        a.counts = new int[] {3, 1, 4};
        a.peers = new Node[] {b, null, a};

        OutputStream out = out();
        out.write_value(a);
        // A plain long after the value shows that reading the value consumes exactly the octets
        // written for it.
        out.write_long(7);
        // Nothing in the graph is custom marshaled, so its tag has no chunked bit.
        assertEquals(0, firstTag(out) & CHUNKED);

        InputStream in = in(out);
        Node ra = (Node) in.read_value();
        assertEquals(7, in.read_long());
        Node rb = ra.next;
        assertSame(ra, rb.next);
        assertSame(ra.leaf, rb.leaf);
        assertEquals("shared", ra.leaf.label);
        assertEquals(2.5, ra.leaf.weight);
        assertEquals(1, ra.id);
        assertEquals(2, rb.id);
        assertEquals(1001L, ra.created);
        assertEquals(1002L, rb.created);
        assertEquals('\u00e9', ra.mark);
        assertEquals(true, rb.flag);
        // scratch is transient, so it is not written and reads back as the default 0 rather than
        // 99.
        assertEquals(0, ra.scratch);
        assertArrayEquals(new int[] {3, 1, 4}, ra.counts);
        assertNull(rb.counts);
        assertSame(rb, ra.peers[0]);
        assertNull(ra.peers[1]);
        assertSame(ra, ra.peers[2]);
    }

    @Test
    void customMarshaledGraphIsChunkedInBothStreamFormats() {
        // Runs once for each of stream format versions 1 and 2.
        for (byte format = 1; format <= 2; format++) {
            Journal j = new Journal();
            j.title = "log";
            j.entries.add("first");
            j.entries.add("zweite \u00fc");
            Shelf s = new Shelf();
            s.journal = j;
            s.again = j;
            j.owner = s;
            s.index = new HashMap<String, Integer>();
            s.index.put("first", 1);
            s.index.put("second", 2);

            OutputStream single = out();
            ((CDRWriter) single).setStreamFormatVersion(format);
            single.write_value(j);
            // A Journal alone is already chunked, because of its custom writeObject data.
            assertNotEquals(0, firstTag(single) & CHUNKED);

            OutputStream out = out();
            ((CDRWriter) out).setStreamFormatVersion(format);
            out.write_value(s);
            // j is written again after s, which already contains it; the assertSame checks below
            // expect the reader to return the instance it built inside the shelf.
            out.write_value(j);
            out.write_string("end");

            InputStream in = in(out);
            Shelf rs = (Shelf) in.read_value();
            Journal rj = (Journal) in.read_value();
            assertEquals("end", in.read_string());
            assertEquals("log", rj.title);
            assertEquals(List.of("first", "zweite \u00fc"), rj.entries);
            assertEquals(2, rj.checksum);
            assertSame(rj, rs.journal);
            assertSame(rj, rs.again);
            assertSame(rs, rj.owner);
            // The HashMap written after the custom marshaled journal reads back equal, so the
            // reader left the chunked data exactly at its end.
            assertEquals(s.index, rs.index);
        }
    }

    @Test
    void externalizableRoundTrips() {
        OutputStream out = out();
        out.write_value(new Point(-3, 8));
        Point p = (Point) in(out).read_value();
        assertEquals(-3, p.x);
        assertEquals(8, p.y);
    }

    @Test
    void idlValueIsReadThroughItsRegisteredFactory() {
        ((org.omg.CORBA_2_3.ORB) orb).register_value_factory("IDL:test/Tally:1.0", in -> in.read_value(new Tally()));
        Tally t = new Tally();
        t.count = 42;
        OutputStream out = out();
        out.write_value(t);
        out.write_long(7);

        InputStream in = in(out);
        // The null class leaves the reader to choose by the repository id in the stream, which
        // leads to the registered factory.
        assertEquals(42, ((Tally) in.read_value((Class) null)).count);
        assertEquals(7, in.read_long());
    }

    @Test
    void repeatedValueIsWrittenAsIndirection() {
        Leaf leaf = new Leaf("once", 1);
        OutputStream out = out();
        out.write_value(leaf);
        int afterFirst = ((CDRWriter) out).get_offset();
        out.write_value(leaf);
        // The repeat is aligned to four and then takes eight octets: a -1 indirection tag and a
        // four-octet offset. For example, an offset of 37 aligns to 40 and the stream ends at 48.
        assertEquals(((afterFirst + 3) & ~3) + 8, ((CDRWriter) out).get_offset());

        InputStream in = in(out);
        Leaf first = (Leaf) in.read_value();
        // After the first value the next long is the indirection tag, -1.
        assertEquals(-1, in.read_long());
        // A fresh reader over the same octets resolves the indirection to the very instance it
        // read first.
        InputStream again = in(out);
        assertSame(again.read_value(), again.read_value());
        assertEquals("once", first.label);
    }

    @Test
    void unknownStreamFormatIsRefused() {
        Journal j = new Journal();
        OutputStream out = out();
        ((CDRWriter) out).setStreamFormatVersion((byte) 3);
        out.write_value(j);
        assertThrows(MARSHAL.class, () -> in(out).read_value());
    }

    static class ItemBase implements Serializable {
        private static final long serialVersionUID = 3L;
        long created;
    }

    static class Item extends ItemBase implements Cloneable {
        /**
         * serialVersionUID 5 appears in the full value description as the version
         * "0000000000000005", sixteen hex digits.
         */
        private static final long serialVersionUID = 5L;
        int count;
        String label;
        Item next;
    }

    @Test
    void valueTypeCodeOfASerializableClass() throws Exception {
        // Item declares three fields: count, label and next. ItemBase is reached only through the
        // concrete base type.
        TypeCode tc = ValueUtility.getTypeCode(orb, Item.class);
        assertEquals(TCKind.tk_value, tc.kind());
        assertEquals(RepositoryId.createForJavaType(Item.class), tc.id());
        assertEquals(VM_NONE.value, tc.type_modifier());
        assertEquals(RepositoryId.createForJavaType(ItemBase.class), tc.concrete_base_type().id());
        assertEquals(3, tc.member_count());
        assertEquals("count", tc.member_name(0));
        assertEquals(TCKind.tk_long, tc.member_type(0).kind());
        assertEquals("label", tc.member_name(1));
        // A String member maps to a boxed value type, not to a plain string kind.
        assertEquals(TCKind.tk_value_box, tc.member_type(1).kind());
        assertEquals("next", tc.member_name(2));
        // next refers back to Item, so its member type carries Item's own id.
        assertEquals(tc.id(), tc.member_type(2).id());
        // A second lookup returns the same TypeCode instance, so the result is kept per class.
        assertSame(tc, ValueUtility.getTypeCode(orb, Item.class));
    }

    @Test
    void fullValueDescriptionOfASerializableClass() {
        ObjectStreamClass osc = ObjectStreamClass.lookup(Item.class, (short) 0, (short) 0);
        FullValueDescription fvd = ValueUtility.translate(orb, osc, PartnerVersion.UNKNOWN);
        assertEquals(RepositoryId.createForJavaType(Item.class), fvd.id);
        // name is the nested class's binary name without the package; the package appears in
        // defined_in as an IDL module id.
        assertEquals("ValueStreamTest$Item", fvd.name);
        assertEquals("IDL:com/ibm/rmi/io:1.0", fvd.defined_in);
        assertEquals("0000000000000005", fvd.version);
        assertFalse(fvd.is_abstract);
        assertFalse(fvd.is_custom);
        assertEquals(RepositoryId.createForJavaType(ItemBase.class), fvd.base_value);
        // Cloneable is listed both as a supported interface and as an abstract base value.
        String[] cloneable = {"RMI:java.lang.Cloneable:0000000000000000"};
        assertArrayEquals(cloneable, fvd.supported_interfaces);
        assertArrayEquals(cloneable, fvd.abstract_base_values);
        assertEquals(3, fvd.members.length);
        assertEquals("count", fvd.members[0].name);
        assertEquals("RMI:int:0000000000000000", fvd.members[0].id);
        assertEquals("IDL:omg.org/CORBA/WStringValue:1.0", fvd.members[1].id);
        assertEquals(RepositoryId.createForJavaType(Item.class), fvd.members[2].id);
        // next is declared without an access modifier in Item, yet its member is described as
        // PRIVATE_MEMBER.
        assertEquals(ValueUtility.PRIVATE_MEMBER, fvd.members[2].access);
        assertEquals(0, fvd.operations.length);
        // The description's type must equal the TypeCode that getTypeCode builds for the same
        // class.
        assertTrue(fvd.type.equal(ValueUtility.getTypeCode(orb, Item.class)));
    }

    @Test
    void anObjectThatIsNotSerializableHasNoValueTypeCode() {
        // A plain Object is not serializable, so no TypeCode is built. The expected minor is 6
        // combined with the OMG vendor id.
        BAD_PARAM ex = assertThrows(BAD_PARAM.class, () -> ValueUtility.getTypeCode(orb, new Object()));
        assertEquals(OMGVMCID.value | 6, ex.minor);
    }
}
