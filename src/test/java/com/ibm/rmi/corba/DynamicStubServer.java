package com.ibm.rmi.corba;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.POAHelper;

/**
 * An RMI object served by the peer ORB with the peer's own Util and
 * PortableRemoteObject: prints the object's IOR and serves until stdin
 * closes. Run in a JVM of its own.
 */
public class DynamicStubServer {

    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        // The ORB class is chosen explicitly, so this JVM serves with the peer ORB.
        p.put("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
        // The host is pinned to loopback so the IOR points at 127.0.0.1.
        p.put("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
        ORB orb = ORB.init(args, p);
        POAHelper.narrow(orb.resolve_initial_references("RootPOA")).the_POAManager().activate();
        Ledger ledger = new LedgerImpl();
        PortableRemoteObject.exportObject(ledger);
        // The tie is given the ORB after export and before toStub, so the stub has a connected
        // object behind it.
        Util.getTie(ledger).orb(orb);
        // The IOR is the only line on stdout. The test reads exactly one line, so the flush is
        // needed.
        System.out.println(orb.object_to_string((org.omg.CORBA.Object) PortableRemoteObject.toStub(ledger)));
        System.out.flush();
        // Serves until stdin reaches end of file, which happens when the test closes the pipe.
        while (System.in.read() != -1) {
        }
        orb.shutdown(true);
        orb.destroy();
    }

    /**
     * The remote interface: a Serializable graph in and out, a declared
     * application exception and a system exception.
     */
    public interface Ledger extends Remote {

        Statement post(Account account, Entry[] entries) throws RemoteException;

        int withdraw(Account account, int amount) throws OverdrawnException, RemoteException;

        void close() throws RemoteException;
    }

    /**
     * An account that entries and statements refer to.
     */
    public static class Account implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String owner;
        public int balance;

        public Account(String owner, int balance) {
            this.owner = owner;
            this.balance = balance;
        }
    }

    /**
     * A posting to an account.
     */
    public static class Entry implements Serializable {
        private static final long serialVersionUID = 1L;

        public final Account account;
        public final int amount;

        public Entry(Account account, int amount) {
            this.account = account;
            this.amount = amount;
        }
    }

    /**
     * The account after its entries, with the entries applied.
     */
    public static class Statement implements Serializable {
        private static final long serialVersionUID = 1L;

        public final Account account;
        public final List<Entry> entries = new ArrayList<>();

        public Statement(Account account) {
            this.account = account;
        }
    }

    /**
     * The served implementation.
     */
    public static class LedgerImpl implements Ledger {

        public Statement post(Account account, Entry[] entries) {
            Statement statement = new Statement(account);
            for (Entry e : entries) {
                // Entries that share one Account all add to it: 10 + 5 - 3 = 12.
                e.account.balance += e.amount;
                statement.entries.add(e);
            }
            return statement;
        }

        public int withdraw(Account account, int amount) throws OverdrawnException {
            // The shortfall is amount minus balance, for example 10 - 3 = 7.
            if (amount > account.balance) {
                throw new OverdrawnException(amount - account.balance);
            }
            return account.balance - amount;
        }

        public void close() {
            // Minor 5 with COMPLETED_NO. The client maps this system exception to a
            // RemoteException subclass.
            throw new NO_PERMISSION("closed", 5, CompletionStatus.COMPLETED_NO);
        }
    }
}
