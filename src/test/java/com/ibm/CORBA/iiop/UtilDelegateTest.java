/*
 * Checks javax.rmi.CORBA.Util and javax.rmi.PortableRemoteObject when their delegates are this
 * broker's classes. The static block selects those delegates before either class is used. graph
 * builds a value graph with a shared node. exported exports a UtilHelloImpl, whose tie class
 * _UtilHelloImpl_Tie is found by name beside it, and exportedOn also connects that tie to an ORB.
 * Exporting or registerTarget links a tie to its target, the tie's orb method connects it, and
 * unexportObject removes the link. Each test unexports what it exported in finally. GreeterTie
 * covers a remote interface with no stub class, which yields a DynamicStub.
 */
package com.ibm.CORBA.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.AccessException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;
import java.rmi.server.ExportException;

import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandler;
import javax.tools.ToolProvider;
import javax.transaction.InvalidTransactionException;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.NO_MEMORY;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;

/**
 * The functions of javax.rmi.CORBA.Util and javax.rmi.PortableRemoteObject
 * on this broker.
 */
class UtilDelegateTest {

    static {
        // These must be set before Util and PortableRemoteObject are first used in this JVM,
        // because those classes read the properties when they create their delegates.
        System.setProperty("javax.rmi.CORBA.UtilClass", "com.ibm.CORBA.iiop.UtilDelegateImpl");
        System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass",
                           "com.ibm.CORBA.iiop.PortableRemoteObjectDelegateImpl");
    }

    static ORB orb;
    static ORB other;

    @BeforeAll
    static void start() {
        orb = Orbs.loopback();
        other = Orbs.loopback();
    }

    @AfterAll
    static void stop() {
        orb.shutdown(true);
        other.shutdown(true);
    }

    /** A value graph: next and other may share a node. */
    public static class Node implements Serializable {
        String name;
        Node next;
        Node other;

        Node(String name) {
            this.name = name;
        }
    }

    /** A remote interface without a stub class. */
    public interface Greeter extends Remote {
        String greet() throws RemoteException;
    }

    /** Remote but no tie class beside it. */
    static final class Untied implements Greeter {
        public String greet() {
            return "hi";
        }
    }

    /**
     * a.next and a.other are the same node b, so a copy must keep them as one object.
     */
    static Node graph() {
        Node a = new Node("a");
        Node b = new Node("b");
        a.next = b;
        a.other = b;
        return a;
    }

    static UtilHelloImpl exported() throws RemoteException {
        UtilHelloImpl impl = new UtilHelloImpl();
        PortableRemoteObject.exportObject(impl);
        return impl;
    }

    @Test
    void utilFunctionsOnThisBroker() throws Exception {
        UtilHelloImpl impl = exported();
        try {
            Node a = graph();
            // Copying all three together keeps identity across the array: copies[1] must be the
            // copy's own next node. The exported impl is replaced by a stub of its stub class.
            Object[] copies = Util.copyObjects(new Object[] {a, a.next, impl}, orb);
            Node copy = (Node) copies[0];
            assertNotSame(a, copy);
            assertEquals("b", copy.next.name);
            assertSame(copy.next, copy.other);
            assertSame(copy.next, copies[1]);
            assertInstanceOf(_UtilHello_Stub.class, copies[2]);
            assertSame(copies[2].getClass(), Util.copyObject(impl, orb).getClass());

            assertInstanceOf(NoSuchObjectException.class,
                             Util.mapSystemException(new OBJECT_NOT_EXIST()));
            assertInstanceOf(UnexpectedException.class, Util.wrapException(new Exception()));

            // A value, a remote object and null are written in that order and read back in the
            // same order. The remote object returns as a reference whose _is_a matches REP_ID.
            OutputStream out = orb.create_output_stream();
            Util.writeAny(out, a);
            Util.writeAny(out, impl);
            Util.writeAny(out, null);
            InputStream in = out.create_input_stream();
            assertEquals("b", ((Node) Util.readAny(in)).other.name);
            assertTrue(((ObjectImpl) Util.readAny(in))._is_a(UtilHelloImpl.REP_ID));
            assertNull(Util.readAny(in));

            assertSame(Node.class, Util.loadClass(Node.class.getName(), null,
                                                  Node.class.getClassLoader()));
            assertTrue(Util.isLocal((Stub) PortableRemoteObject.toStub(impl)));
            // String comes from the platform loader, which has no codebase, so the result is null.
            assertNull(Util.getCodebase(String.class));
            assertTrue(Util.createValueHandler().getRMIRepositoryID(Node.class)
                           .startsWith("RMI:com.ibm.CORBA.iiop.UtilDelegateTest\\U0024Node:"));
            assertSame(impl, Util.getTie(impl).getTarget());
        } finally {
            Util.unexportObject(impl);
        }
        // The finally block has already unexported impl, so this second attempt fails.
        assertThrows(NoSuchObjectException.class, () -> Util.unexportObject(impl));
    }

    @Test
    void copyObjectKeepsSharingAndReplacesRemoteByStub() throws Exception {
        Node a = graph();
        Node copy = (Node) Util.copyObject(a, orb);
        assertNotSame(a, copy);
        assertNotSame(a.next, copy.next);
        assertSame(copy.next, copy.other);

        UtilHelloImpl impl = exported();
        try {
            // Copying an exported remote object gives a stub of its stub class, and a call through
            // that stub returns 21 * 2 = 42.
            Object stub = Util.copyObject(impl, orb);
            assertInstanceOf(_UtilHello_Stub.class, stub);
            assertEquals(42, ((UtilHello) stub).twice(21));
        } finally {
            Util.unexportObject(impl);
        }
        // The String comes back as the same instance, and null stays null.
        assertSame("text", Util.copyObject("text", orb));
        assertNull(Util.copyObject(null, orb));
    }

    @Test
    void copyOfUnserializableValueIsMarshalException() {
        // A plain Object is not serializable, so the copy fails with MarshalException.
        assertThrows(MarshalException.class, () -> Util.copyObject(new Object(), orb));
    }

    @Test
    void systemExceptionsMapToRemoteExceptions() {
        COMM_FAILURE comm = new COMM_FAILURE(5, CompletionStatus.COMPLETED_NO);
        RemoteException e = Util.mapSystemException(comm);
        assertInstanceOf(MarshalException.class, e);
        // The message starts with the exception name, the minor code in hex and the completion
        // status: "CORBA COMM_FAILURE 0x5 No" is exactly 25 characters. The original CORBA
        // exception is kept as detail.
        assertEquals("CORBA COMM_FAILURE 0x5 No", e.getMessage().substring(0, 25));
        assertSame(comm, e.detail);

        assertInstanceOf(AccessException.class, Util.mapSystemException(new NO_PERMISSION()));
        OBJECT_NOT_EXIST gone = new OBJECT_NOT_EXIST(0, CompletionStatus.COMPLETED_YES);
        e = Util.mapSystemException(gone);
        assertInstanceOf(NoSuchObjectException.class, e);
        assertSame(gone, e.detail);
        assertInstanceOf(TransactionRequiredException.class,
                         Util.mapSystemException(new TRANSACTION_REQUIRED()));
        assertInstanceOf(TransactionRolledbackException.class,
                         Util.mapSystemException(new TRANSACTION_ROLLEDBACK()));
        assertInstanceOf(InvalidTransactionException.class,
                         Util.mapSystemException(new INVALID_TRANSACTION()));

        // NO_MEMORY has no specific mapping, so the result is a plain RemoteException. Minor -1 is
        // printed as 32-bit unsigned hex, 0xffffffff.
        NO_MEMORY unknown = new NO_MEMORY(-1, CompletionStatus.COMPLETED_MAYBE);
        e = Util.mapSystemException(unknown);
        assertSame(RemoteException.class, e.getClass());
        assertTrue(e.getMessage().startsWith("CORBA NO_MEMORY 0xffffffff Maybe"));
        assertSame(unknown, e.detail);
    }

    @Test
    void badParamOfUnserializableValueIsNotSerializable() {
        // This minor code on BAD_PARAM maps to a MarshalException whose detail is a
        // NotSerializableException.
        RemoteException e = Util.mapSystemException(new BAD_PARAM(1330446342,
                                                                   CompletionStatus.COMPLETED_NO));
        assertInstanceOf(MarshalException.class, e);
        assertInstanceOf(NotSerializableException.class, e.detail);
    }

    @Test
    void unknownExceptionGivesWhatTheServerThrew() {
        // An UnknownException maps by the kind of throwable it carries. An Error becomes
        // ServerError, a RemoteException becomes ServerException, and a checked exception becomes
        // UnexpectedException. A RuntimeException is rethrown as the same instance.
        assertInstanceOf(ServerError.class,
                         Util.mapSystemException(new UnknownException(new StackOverflowError())));
        assertInstanceOf(ServerException.class,
                         Util.mapSystemException(new UnknownException(new RemoteException())));
        assertInstanceOf(UnexpectedException.class,
                         Util.mapSystemException(new UnknownException(new Exception())));
        IllegalStateException bug = new IllegalStateException();
        assertSame(bug, assertThrows(IllegalStateException.class,
                                     () -> Util.mapSystemException(new UnknownException(bug))));
    }

    @Test
    void wrapExceptionByKind() {
        // wrapException sorts by the same kinds. A CORBA system exception is mapped as
        // mapSystemException would map it, so NO_PERMISSION becomes AccessException. The
        // UnexpectedException message is the cause's toString.
        assertInstanceOf(ServerError.class, Util.wrapException(new AssertionError()));
        assertInstanceOf(ServerException.class, Util.wrapException(new RemoteException()));
        RemoteException e = Util.wrapException(new Exception("checked"));
        assertInstanceOf(UnexpectedException.class, e);
        assertEquals("java.lang.Exception: checked", e.getMessage());
        assertInstanceOf(AccessException.class, Util.wrapException(new NO_PERMISSION()));
        IllegalStateException bug = new IllegalStateException();
        assertSame(bug, assertThrows(IllegalStateException.class, () -> Util.wrapException(bug)));
    }

    @Test
    void loadClassByLoaderAndMissingClass(@TempDir Path dir) throws Exception {
        // The class is compiled at run time into the temporary directory, so only the given loader
        // can find it. getSystemJavaCompiler needs a JDK and returns null on a bare runtime.
        Path source = Files.writeString(dir.resolve("Plugin.java"),
                                        "package extra; public class Plugin {}");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(
            null, null, null, "-d", dir.toString(), source.toString()));
        try (URLClassLoader own = new URLClassLoader(new URL[] {dir.toUri().toURL()})) {
            Class c = Util.loadClass("extra.Plugin", null, own);
            assertSame(own, c.getClassLoader());
            // Node is still resolved to the class already loaded, because the new loader delegates
            // to its parent.
            assertSame(Node.class, Util.loadClass(Node.class.getName(), null, own));
        }
        // A name that no loader knows raises ClassNotFoundException.
        assertThrows(ClassNotFoundException.class,
                     () -> Util.loadClass("com.ibm.CORBA.iiop.NoSuchClass", null,
                                          getClass().getClassLoader()));
    }

    @Test
    void codebaseOfClassFromUrlLoader() throws Exception {
        URL where = codeLocation();
        // The null parent makes this loader define its own copy of Node, whose codebase is the
        // loader's URL. Asking twice gives the same string.
        try (URLClassLoader own = new URLClassLoader(new URL[] {where}, null)) {
            Class c = own.loadClass(Node.class.getName());
            assertEquals(where.toString(), Util.getCodebase(c));
            assertEquals(where.toString(), Util.getCodebase(c));
        }
        // A null class has no codebase, so the result is null.
        assertNull(Util.getCodebase(null));
    }

    /** A value that writes itself. */
    static class Custom implements Serializable {
        /**
         * Having a writeObject method is what makes Custom custom-marshaled, while Node is not.
         */
        private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
            out.defaultWriteObject();
        }
    }

    @Test
    void valueHandlerKnowsCustomMarshaledClasses() {
        ValueHandler handler = Util.createValueHandler();
        assertFalse(handler.isCustomMarshaled(Node.class));
        assertTrue(handler.isCustomMarshaled(Custom.class));
    }

    @Test
    void unexportingTwiceIsNoSuchObject() throws Exception {
        UtilHelloImpl impl = new UtilHelloImpl();
        _UtilHelloImpl_Tie tie = new _UtilHelloImpl_Tie();
        // registerTarget links the tie and the target without exportObject. Unexporting clears
        // that link, so getTie then returns null and a second unexport fails.
        Util.registerTarget(tie, impl);
        assertSame(tie, Util.getTie(impl));
        assertSame(impl, tie.getTarget());
        Util.unexportObject(impl);
        assertNull(Util.getTie(impl));
        assertThrows(NoSuchObjectException.class, () -> Util.unexportObject(impl));
    }

    @Test
    void exportNeedsTieClassAndIsOnce() throws Exception {
        UtilHelloImpl impl = exported();
        try {
            assertInstanceOf(_UtilHelloImpl_Tie.class, Util.getTie(impl));
            // Exporting the same object twice raises ExportException. Untied also fails to export
            // because no tie class stands beside it.
            assertThrows(ExportException.class, () -> PortableRemoteObject.exportObject(impl));
        } finally {
            PortableRemoteObject.unexportObject(impl);
        }
        assertThrows(ExportException.class, () -> PortableRemoteObject.exportObject(new Untied()));
    }

    @Test
    void toStubNeedsConnectedObject() throws Exception {
        UtilHelloImpl impl = exported();
        try {
            // toStub fails until the tie is connected to an ORB. Once connected it returns the
            // stub class, and applying toStub to a stub returns that same stub. An object that was
            // never exported also fails.
            assertThrows(NoSuchObjectException.class, () -> PortableRemoteObject.toStub(impl));
            Util.getTie(impl).orb(orb);
            Remote stub = PortableRemoteObject.toStub(impl);
            assertInstanceOf(_UtilHello_Stub.class, stub);
            assertSame(stub, PortableRemoteObject.toStub(stub));
        } finally {
            PortableRemoteObject.unexportObject(impl);
        }
        assertThrows(NoSuchObjectException.class, () -> PortableRemoteObject.toStub(new Untied()));
    }

    /** An exported object connected to the ORB. */
    static UtilHelloImpl exportedOn(ORB to) throws RemoteException {
        UtilHelloImpl impl = exported();
        Util.getTie(impl).orb(to);
        return impl;
    }

    @Test
    void narrowChoosesStubClassOrProxyStub() throws Exception {
        UtilHelloImpl impl = exportedOn(orb);
        try {
            // The reference is made in the other ORB from the tie's IOR. narrow then picks the
            // generated stub class, and 7 * 2 = 14. Narrowing a stub that already fits returns it,
            // null stays null, and a Greeter is refused with ClassCastException.
            ObjectImpl ref = (ObjectImpl) other.string_to_object(
                orb.object_to_string(Util.getTie(impl).thisObject()));
            Object stub = PortableRemoteObject.narrow(ref, UtilHello.class);
            assertInstanceOf(_UtilHello_Stub.class, stub);
            assertEquals(14, ((UtilHello) stub).twice(7));
            assertSame(stub, PortableRemoteObject.narrow(stub, UtilHello.class));
            assertNull(PortableRemoteObject.narrow(null, UtilHello.class));
            assertThrows(ClassCastException.class,
                         () -> PortableRemoteObject.narrow(ref, Greeter.class));
        } finally {
            Util.unexportObject(impl);
        }
    }

    @Test
    void interfaceWithoutStubClassGivesProxyStub() throws Exception {
        Untied greeter = new Untied();
        GreeterTie tie = new GreeterTie();
        // The tie is registered and connected by hand. Greeter has no stub class, so both the
        // local copy and the narrowed remote reference become DynamicStubs that share the delegate
        // of their source.
        Util.registerTarget(tie, greeter);
        tie.orb(orb);
        try {
            Object copy = Util.copyObject(greeter, orb);
            assertInstanceOf(Greeter.class, copy);
            assertSame(tie._get_delegate(), ((DynamicStub) copy).getStub()._get_delegate());
            assertInstanceOf(DynamicStub.class, PortableRemoteObject.toStub(greeter));

            ObjectImpl ref = (ObjectImpl) other.string_to_object(orb.object_to_string(tie));
            Object stub = PortableRemoteObject.narrow(ref, Greeter.class);
            assertInstanceOf(Greeter.class, stub);
            assertSame(ref._get_delegate(), ((DynamicStub) stub).getStub()._get_delegate());
        } finally {
            Util.unexportObject(greeter);
        }
    }

    @Test
    void isLocalOnlyForObjectsOfThisOrb() throws Exception {
        UtilHelloImpl impl = exportedOn(orb);
        try {
            Stub local = (Stub) PortableRemoteObject.toStub(impl);
            // isLocal holds for a stub from the ORB that serves the tie. It does not hold for a
            // stub built from the same IOR in the other ORB.
            assertTrue(Util.isLocal(local));
            Stub remote = (Stub) PortableRemoteObject.narrow(
                other.string_to_object(orb.object_to_string(local)), UtilHello.class);
            assertFalse(Util.isLocal(remote));
        } finally {
            Util.unexportObject(impl);
        }
    }

    @Test
    void connectBindsTieToOrbOfSource() throws Exception {
        UtilHelloImpl source = exportedOn(other);
        UtilHelloImpl target = exported();
        try {
            // connect binds the target's tie to the ORB of the source, which is other. A source
            // that was never exported has no ORB to give, so connect fails with RemoteException.
            PortableRemoteObject.connect(target, source);
            assertSame(other, Util.getTie(target).orb());
            UtilHelloImpl lone = new UtilHelloImpl();
            assertThrows(RemoteException.class, () -> PortableRemoteObject.connect(target, lone));
        } finally {
            Util.unexportObject(source);
            Util.unexportObject(target);
        }
    }

    static URL codeLocation() {
        // This is the location of the code source that loaded this test class, which
        // codebaseOfClassFromUrlLoader uses as a class path URL.
        return UtilDelegateTest.class.getProtectionDomain().getCodeSource().getLocation();
    }

    /** A tie of a Greeter, registered by hand. */
    static final class GreeterTie extends TieBase {
        @Override
        public String[] _ids() {
            // The Greeter id escapes '$' as \U0024 and ends in a zero hash.
            return new String[] {
                "RMI:com.ibm.CORBA.iiop.UtilDelegateTest\\U0024Greeter:0000000000000000"};
        }

        @Override
        public OutputStream _invoke(String op, InputStream in, ResponseHandler handler) {
            // Every operation is refused; the tests only copy, narrow and compare the delegate of
            // this tie.
            throw new BAD_OPERATION(op);
        }
    }
}

/** A remote object whose tie and stub classes are found by name. */
class UtilHelloImpl implements UtilHello {
    /**
     * The tie's _ids returns this id, and readAny's reference is checked against it with _is_a.
     */
    static final String REP_ID = "RMI:com.ibm.CORBA.iiop.UtilHello:0000000000000000";

    public int twice(int n) {
        return 2 * n;
    }
}

/** The tie of UtilHelloImpl as the RMI compiler writes one. */
class _UtilHelloImpl_Tie extends TieBase {
    @Override
    public String[] _ids() {
        return new String[] {UtilHelloImpl.REP_ID};
    }

    @Override
    public OutputStream _invoke(String op, InputStream in, ResponseHandler handler) {
        // Only "twice" is served. It reads one long, calls the registered target and writes the
        // doubled long. getTarget must already hold a UtilHelloImpl, set by export or
        // registerTarget.
        if (!op.equals("twice"))
            throw new BAD_OPERATION(op);
        int n = in.read_long();
        OutputStream out = handler.createReply();
        out.write_long(((UtilHelloImpl) getTarget()).twice(n));
        return out;
    }
}
