/*
 * Checks that the broker's ORB writes and reads object references through CDR streams and
 * stringified IORs, including references made by a second peer ORB, and that malformed strings are
 * refused with BAD_PARAM. One ORB from Orbs.ours() is shared by all tests and destroyed after
 * them. The peer ORB is started on a free port inside its one test and destroyed in finally.
 */
package com.ibm.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.CORBA.iiop.Orbs;
import com.ibm.rmi.corba.ClientSubcontract;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * Object references through the broker's ORB and streams, against references
 * that the peer ORB makes.
 */
class ObjectReferenceTest {

    static ORB orb;

    @BeforeAll
    static void start() {
        orb = Orbs.ours();
    }

    @AfterAll
    static void stop() {
        orb.destroy();
    }

    @Test
    void nullReferenceRoundTrip() {
        OutputStream out = orb.create_output_stream();
        // A null reference survives both the stream round trip and the string round trip as null.
        out.write_Object(null);
        assertNull(out.create_input_stream().read_Object());
        assertNull(orb.string_to_object(orb.object_to_string(null)));
    }

    @Test
    void peerReferenceKeepsTypeIdHostAndPort() throws Exception {
        int port = Orbs.freePort();
        ORB peer = Orbs.peer(port);
        try {
            POA poa = POAHelper.narrow(peer.resolve_initial_references("RootPOA"));
            // The reference is made from an object key and a type id alone, so no servant needs to
            // be activated.
            String peerIor = peer.object_to_string(poa.create_reference_with_id("key".getBytes(), "IDL:test/Thing:1.0"));

            org.omg.CORBA.Object obj = orb.string_to_object(peerIor);
            OutputStream out = orb.create_output_stream();
            out.write_Object(obj);
            org.omg.CORBA.Object back = out.create_input_stream().read_Object();

            // The client delegate's marshal gives the IOR so that its type id and profile can be
            // inspected.
            IOR ior = (IOR) ((ClientSubcontract) ((ObjectImpl) back)._get_delegate()).marshal();
            assertEquals("IDL:test/Thing:1.0", ior.getTypeId());
            assertEquals("127.0.0.1", ior.getProfile().getHost());
            // The port must be the one the peer was started on, unchanged by the stream round
            // trip.
            assertEquals(port, ior.getProfile().getPort());
            assertTrue(back._is_equivalent(obj));
            // Equivalent references must give the same hash for the same maximum of 1000.
            assertEquals(back._hash(1000), obj._hash(1000));
            // the peer reads our string back to its own
            assertEquals(peerIor, peer.object_to_string(peer.string_to_object(orb.object_to_string(back))));
        } finally {
            peer.destroy();
        }
    }

    @Test
    void malformedStringIsBadParam() {
        // A corbaname URL is refused with BAD_PARAM rather than resolved.
        assertThrows(BAD_PARAM.class, () -> orb.string_to_object("corbaname::example.com#Thing"));
        // The text after "IOR:" holds characters that are not hex digits.
        assertThrows(BAD_PARAM.class, () -> orb.string_to_object("IOR:00zz"));
        // a type id length with nothing after it
        assertThrows(BAD_PARAM.class, () -> orb.string_to_object("IOR:0000000000000013"));
    }
}
