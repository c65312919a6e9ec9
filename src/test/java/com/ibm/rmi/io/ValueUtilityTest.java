package com.ibm.rmi.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.CORBA.iiop.Orbs;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.rmi.util.RepositoryId;

import java.io.Serializable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.VM_NONE;

/**
 * The value TypeCode and the full value description of a serializable class.
 */
class ValueUtilityTest {

    static ORB orb;

    @BeforeAll
    static void start() {
        orb = Orbs.ours();
    }

    @AfterAll
    static void stop() {
        orb.destroy();
    }

    static class Base implements Serializable {
        private static final long serialVersionUID = 3L;
        long created;
    }

    static class Item extends Base implements Cloneable {
        private static final long serialVersionUID = 5L;
        int count;
        String label;
        Item next;
    }

    @Test
    void valueTypeCodeOfASerializableClass() throws Exception {
        TypeCode tc = ValueUtility.getTypeCode(orb, Item.class);
        assertEquals(TCKind.tk_value, tc.kind());
        assertEquals(RepositoryId.createForJavaType(Item.class), tc.id());
        assertEquals(VM_NONE.value, tc.type_modifier());
        assertEquals(RepositoryId.createForJavaType(Base.class), tc.concrete_base_type().id());
        assertEquals(3, tc.member_count());
        assertEquals("count", tc.member_name(0));
        assertEquals(TCKind.tk_long, tc.member_type(0).kind());
        assertEquals("label", tc.member_name(1));
        assertEquals(TCKind.tk_value_box, tc.member_type(1).kind());
        assertEquals("next", tc.member_name(2));
        assertEquals(tc.id(), tc.member_type(2).id());
        assertSame(tc, ValueUtility.getTypeCode(orb, Item.class));
    }

    @Test
    void fullValueDescriptionOfASerializableClass() {
        ObjectStreamClass osc = ObjectStreamClass.lookup(Item.class, (short) 0, (short) 0);
        FullValueDescription fvd = ValueUtility.translate(orb, osc, PartnerVersion.UNKNOWN);
        assertEquals(RepositoryId.createForJavaType(Item.class), fvd.id);
        assertEquals("ValueUtilityTest$Item", fvd.name);
        assertEquals("IDL:com/ibm/rmi/io:1.0", fvd.defined_in);
        assertEquals("0000000000000005", fvd.version);
        assertFalse(fvd.is_abstract);
        assertFalse(fvd.is_custom);
        assertEquals(RepositoryId.createForJavaType(Base.class), fvd.base_value);
        String[] cloneable = {"RMI:java.lang.Cloneable:0000000000000000"};
        assertArrayEquals(cloneable, fvd.supported_interfaces);
        assertArrayEquals(cloneable, fvd.abstract_base_values);
        assertEquals(3, fvd.members.length);
        assertEquals("count", fvd.members[0].name);
        assertEquals("RMI:int:0000000000000000", fvd.members[0].id);
        assertEquals("IDL:omg.org/CORBA/WStringValue:1.0", fvd.members[1].id);
        assertEquals(RepositoryId.createForJavaType(Item.class), fvd.members[2].id);
        assertEquals(ValueUtility.PRIVATE_MEMBER, fvd.members[2].access);
        assertEquals(0, fvd.operations.length);
        assertTrue(fvd.type.equal(ValueUtility.getTypeCode(orb, Item.class)));
    }

    @Test
    void anObjectThatIsNotSerializableHasNoValueTypeCode() {
        BAD_PARAM ex = assertThrows(BAD_PARAM.class, () -> ValueUtility.getTypeCode(orb, new Object()));
        assertEquals(OMGVMCID.value | 6, ex.minor);
    }
}
