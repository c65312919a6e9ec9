/*
 * Runs RMI over IIOP between two loopback ORBs of this broker, which start creates once for all
 * tests and stop shuts down. served exports a BankImpl and connects its tie to an ORB. remote
 * turns that tie's stub into an IOR string in the serving ORB and resolves it in the calling ORB
 * as a narrowed Bank, so the calls go through a second ORB. main repeats the core sequence and
 * prints "done" at the end. The first test runs main in a child JVM with a filtered class path and
 * the DELEGATES options, then checks its exit code and output.
 */
package com.ibm.CORBA.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rmi.corba.DynamicStubServer.Account;
import com.ibm.rmi.corba.DynamicStubServer.Entry;
import com.ibm.rmi.corba.DynamicStubServer.Statement;
import com.ibm.rmi.corba.OverdrawnException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * RMI over IIOP between ORBs of this broker: remote objects exported through
 * their ties, reached through dynamic stubs.
 */
class RmiIiopTest {

    /**
     * These three -D options name this broker's delegate classes for Util, PortableRemoteObject
     * and Stub, so the javax.rmi.CORBA calls in the child JVM reach this broker's implementations.
     */
    static final String[] DELEGATES = {
        "-Djavax.rmi.CORBA.UtilClass=com.ibm.CORBA.iiop.UtilDelegateImpl",
        "-Djavax.rmi.CORBA.PortableRemoteObjectClass=com.ibm.CORBA.iiop.PortableRemoteObjectDelegateImpl",
        "-Djavax.rmi.CORBA.StubClass=com.ibm.CORBA.iiop.StubDelegateImpl"};

    /**
     * Both ORBs are shared by every test in the class; start must run before any helper that is
     * given them.
     */
    static ORB server;
    static ORB client;

    @BeforeAll
    static void start() {
        server = Orbs.loopback();
        client = Orbs.loopback();
    }

    @AfterAll
    static void stop() {
        // With the argument true, shutdown waits for requests in progress to complete before
        // returning.
        server.shutdown(true);
        client.shutdown(true);
    }

    /** A bank exported and served by the ORB. */
    static BankImpl served(ORB orb) throws Exception {
        BankImpl impl = new BankImpl();
        // Exporting registers the tie that Util.getTie returns. Connecting the tie to the ORB is
        // what lets toStub later produce a stub for the object.
        PortableRemoteObject.exportObject(impl);
        Util.getTie(impl).orb(orb);
        return impl;
    }

    /** The bank as the other ORB reaches it through its IOR. */
    static Bank remote(ORB server, BankImpl impl, ORB client) throws Exception {
        // The IOR string is made by the serving ORB and read by the other ORB, so the returned
        // reference calls over IIOP rather than in process.
        String ior = server.object_to_string((org.omg.CORBA.Object) PortableRemoteObject.toStub(impl));
        return (Bank) PortableRemoteObject.narrow(client.string_to_object(ior), Bank.class);
    }

    /**
     * The job with this broker's classes and the CORBA API alone, in a JVM
     * without the peer ORB: export, a stub in another ORB, a call with a
     * value graph, and the stub's equality and Java serialization.
     */
    public static void main(String[] args) throws Exception {
        start();
        BankImpl impl = served(server);
        Bank bank = remote(server, impl, client);
        Account account = new Account("ann", 10);
        // Both entries share one Account, so the balance is 10 + 5 - 3 = 12. The result must keep
        // that sharing as one object. The caller's own account stays at 10 because the arguments
        // travel as copies.
        Statement statement = bank.post(account, new Entry[] {new Entry(account, 5), new Entry(account, -3)});
        assertEquals(12, statement.account.balance);
        assertSame(statement.account, statement.entries.get(1).account);
        assertEquals(10, account.balance);

        // A second reference to the same object gives a new stub object. It must still compare
        // equal, hash alike, and end its toString with the IOR in brackets.
        Bank again = remote(server, impl, client);
        assertNotSame(bank, again);
        assertEquals(bank, again);
        assertEquals(bank.hashCode(), again.hashCode());
        assertTrue(bank.toString().endsWith("[" + client.object_to_string((org.omg.CORBA.Object) bank) + "]"));

        // The stub goes through plain Java serialization. The stub read back is not attached to an
        // ORB until connect binds it to the ORB of bank. The withdrawal from the caller's account,
        // which is still 10, then gives 10 - 7 = 3.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(bank);
        }
        Bank read = (Bank) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        PortableRemoteObject.connect(read, bank);
        assertEquals(bank, read);
        assertEquals(3, read.withdraw(account, 7));
        // A failed assertion throws out of main before this point, so the child JVM exits with a
        // nonzero code and never prints "done".
        Util.unexportObject(impl);
        stop();
        System.out.println("done");
    }

    @Test
    void withTheBrokersJarAloneStubsWorkAndSerialize() throws Exception {
        List<String> command = new ArrayList<>();
        // The child uses the java executable of the JVM that runs the test.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        StringBuilder classPath = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Entries whose path contains org/glassfish are dropped, except those containing
            // omgapi. The child thus keeps the CORBA API classes without the other ORB's
            // implementation.
            if (!entry.contains("org" + File.separator + "glassfish") || entry.contains("omgapi")) {
                classPath.append(classPath.length() == 0 ? "" : File.pathSeparator).append(entry);
            }
        }
        command.add("-cp");
        command.add(classPath.toString());
        command.addAll(List.of(DELEGATES));
        command.add(RmiIiopTest.class.getName());
        // The child's stderr goes to the test's own output so failures are visible. Its stdout
        // stays piped for the "done" check.
        Process run = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The child gets 60 seconds. If it has not ended it is killed, and the assertion that
        // follows fails.
        boolean ended = run.waitFor(60, TimeUnit.SECONDS);
        if (!ended) {
            run.destroyForcibly();
        }
        assertTrue(ended);
        assertEquals(0, run.exitValue());
        // trim removes the line separator that println adds.
        assertEquals("done", new String(run.getInputStream().readAllBytes()).trim());
    }

    @Test
    void servantRuntimeExceptionReachesRemoteCallerAsItself() throws Exception {
        Bank bank = remote(server, served(server), client);
        // The servant's IllegalStateException crosses IIOP and is rethrown to the caller with its
        // type and message intact.
        IllegalStateException e = assertThrows(IllegalStateException.class, bank::audit);
        assertEquals("books do not balance", e.getMessage());
    }

    @Test
    void declaredExceptionReachesLocalCallerAsItself() throws Exception {
        // toStub in the serving JVM gives a local stub. Withdrawing 10 from a balance of 3 raises
        // the declared OverdrawnException with shortfall 10 - 3 = 7.
        Bank local = (Bank) PortableRemoteObject.toStub(served(server));
        OverdrawnException e = assertThrows(OverdrawnException.class,
                () -> local.withdraw(new Account("bob", 3), 10));
        assertEquals(7, e.shortfall);
    }

    @Test
    void tieCallsAReferenceToAnObjectOfItsOwnOrb() throws Exception {
        BankImpl impl = served(server);
        Bank bank = remote(server, impl, client);
        // The reference itself is passed back to the server, so the tie must call a reference to
        // an object of its own ORB: 9 - 5 = 4.
        assertEquals(4, bank.withdrawAt(bank, new Account("cy", 9), 5));

        // The servant and its stub are each written with writeAny and read back in the same ORB.
        // In both cases the loop expects a local DynamicStub whose call withdraws 1 from 2, giving
        // 1.
        OutputStream out = server.create_output_stream();
        Util.writeAny(out, impl);
        Util.writeAny(out, PortableRemoteObject.toStub(impl));
        InputStream in = out.create_input_stream();
        for (int i = 0; i < 2; i++) {
            Bank read = (Bank) PortableRemoteObject.narrow(Util.readAny(in), Bank.class);
            assertTrue(Util.isLocal((Stub) ((DynamicStub) read).getStub()));
            assertEquals(1, read.withdraw(new Account("di", 2), 1));
        }
    }

    @Test
    void referenceReadAsACorbaObjectInItsOwnOrbNarrowsToTheInterface() throws Exception {
        OutputStream out = server.create_output_stream();
        out.write_Object((org.omg.CORBA.Object) PortableRemoteObject.toStub(served(server)));
        // The reference is read back only as a plain CORBA Object. narrow must still produce a
        // working Bank, and 5 - 2 = 3.
        org.omg.CORBA.Object read = out.create_input_stream().read_Object(org.omg.CORBA.Object.class);
        Bank bank = (Bank) PortableRemoteObject.narrow(read, Bank.class);
        assertEquals(3, bank.withdraw(new Account("ed", 5), 2));
    }
}
