/*
 * Starts a second JVM that runs DynamicStubServer with the other broker's javax.rmi delegate
 * classes, and takes the first line it prints as a stringified reference. The tests then reach
 * that object through this broker's ORB and delegates. Each test gets a fresh reference from
 * ledger(), so no stub state carries over between tests. The tests cover the stub type, a
 * serializable graph with shared references, a declared exception, and how a server system
 * exception maps to a RemoteException. stop() destroys the local ORB, closes the child's standard
 * input, and destroys the child if it has not ended within 30 seconds.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.Orbs;
import com.ibm.rmi.corba.DynamicStubServer.Account;
import com.ibm.rmi.corba.DynamicStubServer.Entry;
import com.ibm.rmi.corba.DynamicStubServer.Ledger;
import com.ibm.rmi.corba.DynamicStubServer.Statement;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.rmi.AccessException;
import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;

import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Calls through a dynamic stub of this broker to an RMI object that the peer
 * ORB serves in a JVM of its own.
 */
class DynamicStubTest {

    static {
        // Set in a static initializer so this broker's delegates are in place before
        // javax.rmi.PortableRemoteObject is first used in this JVM.
        System.setProperty("javax.rmi.CORBA.UtilClass", "com.ibm.CORBA.iiop.UtilDelegateImpl");
        System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass",
                "com.ibm.CORBA.iiop.PortableRemoteObjectDelegateImpl");
    }

    static Process server;
    static ORB orb;
    static String ledgerIor;

    @BeforeAll
    static void start() throws Exception {
        // The child uses the same java binary and classpath, but its system properties select the
        // other ORB's delegates, so the two ends of each call run different implementations.
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java",
                "-cp", System.getProperty("java.class.path"),
                "-Dorg.glassfish.gmbal.no.multipleUpperBoundsException=true",
                "-Djavax.rmi.CORBA.UtilClass=com.sun.corba.ee.impl.javax.rmi.CORBA.Util",
                "-Djavax.rmi.CORBA.PortableRemoteObjectClass=com.sun.corba.ee.impl.javax.rmi.PortableRemoteObject",
                DynamicStubServer.class.getName())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the child writes its first line to standard output; readLine returns null
        // if the child ends without printing one.
        ledgerIor = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        orb = Orbs.ours();
    }

    @AfterAll
    static void stop() throws Exception {
        orb.destroy();
        // The child learns that the test is finished by seeing end of stream on its standard
        // input.
        server.getOutputStream().close();
        if (!server.waitFor(30, TimeUnit.SECONDS)) {
            server.destroy();
        }
    }

    static Ledger ledger() {
        return (Ledger) PortableRemoteObject.narrow(orb.string_to_object(ledgerIor), Ledger.class);
    }

    @Test
    void referenceNarrowedToTheInterfaceIsAProxyStub() {
        Ledger ledger = ledger();
        assertTrue(Proxy.isProxyClass(ledger.getClass()));
        assertTrue(Proxy.getInvocationHandler(ledger) instanceof ProxyStub);
        // The proxy also implements DynamicStub, whose getStub returns the same ProxyStub handler.
        assertTrue(((DynamicStub) ledger).getStub() instanceof ProxyStub);
    }

    @Test
    void referenceReadFromAStreamAsTheInterfaceIsAProxyStub() throws Exception {
        // Writes the reference to a CDR stream and reads it back as Ledger, the path a reference
        // takes when it arrives as an argument or result rather than through narrow.
        OutputStream out = (OutputStream) orb.create_output_stream();
        out.write_Object(orb.string_to_object(ledgerIor));
        Object read = ((InputStream) out.create_input_stream()).read_Object(Ledger.class);
        assertTrue(Proxy.getInvocationHandler(read) instanceof ProxyStub);
        // Balance 7 minus 2 leaves 5, which comes back as the result.
        assertEquals(5, ((Ledger) read).withdraw(new Account("a", 7), 2));
    }

    @Test
    void serializableGraphGoesOutAndComesBackWithItsSharedReferences() throws Exception {
        Account account = new Account("ann", 10);
        // Both entries hold the same Account instance as the first argument, so the marshalled
        // graph contains one account referenced three times; the balance comes back as 10 + 5 - 3
        // = 12.
        Statement statement = ledger().post(account,
                new Entry[] {new Entry(account, 5), new Entry(account, -3)});
        assertEquals("ann", statement.account.owner);
        assertEquals(12, statement.account.balance);
        assertEquals(2, statement.entries.size());
        assertEquals(-3, statement.entries.get(1).amount);
        // assertSame proves the reply was unmarshalled as one shared Account, not as copies.
        assertSame(statement.account, statement.entries.get(0).account);
        assertSame(statement.account, statement.entries.get(1).account);
    }

    @Test
    void declaredApplicationExceptionIsThrownWithItsState() {
        // Withdrawing 10 from a balance of 3 is short by 7; the message text is built by the
        // OverdrawnException constructor.
        OverdrawnException e = assertThrows(OverdrawnException.class,
                () -> ledger().withdraw(new Account("bob", 3), 10));
        assertEquals(7, e.shortfall);
        assertEquals("short by 7", e.getMessage());
    }

    @Test
    void systemExceptionOfTheServerIsTheMappedRemoteException() {
        // The server's close raises NO_PERMISSION, and the client side turns it into
        // AccessException. Its message starts with the exception name, the minor code in hex (0x5)
        // and the completion status.
        RemoteException e = assertThrows(RemoteException.class, () -> ledger().close());
        assertEquals(AccessException.class, e.getClass());
        assertTrue(e.getMessage().startsWith("CORBA NO_PERMISSION 0x5 No;"));
        // RemoteException.detail keeps the original system exception, so its minor code and
        // completion status can be checked.
        NO_PERMISSION cause = (NO_PERMISSION) e.detail;
        assertEquals(5, cause.minor);
        assertEquals(CompletionStatus.COMPLETED_NO, cause.completed);
    }
}
