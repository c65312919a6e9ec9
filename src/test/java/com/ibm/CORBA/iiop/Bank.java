/*
 * Serves a Bank through a hand-written tie: BankImpl keeps balances in a LedgerImpl of its own,
 * and _BankImpl_Tie turns each incoming request into a call on its target. The tie reads the
 * arguments from the CORBA 2.3 stream in the order each operation writes them, calls the target,
 * and only then creates the reply and writes the result into it. Errors leave the tie either as
 * the CORBA system exception they already are or wrapped in UnknownException.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.DynamicStubServer.Account;
import com.ibm.rmi.corba.DynamicStubServer.Entry;
import com.ibm.rmi.corba.DynamicStubServer.LedgerImpl;
import com.ibm.rmi.corba.DynamicStubServer.Statement;
import com.ibm.rmi.corba.OverdrawnException;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;

/**
 * A remote interface without a stub class, served by this broker through
 * its tie.
 */
public interface Bank extends Remote {

    Statement post(Account account, Entry[] entries) throws RemoteException;

    int withdraw(Account account, int amount) throws OverdrawnException, RemoteException;

    /** Fails with a runtime exception. */
    void audit() throws RemoteException;

    /** Withdraws through the other bank. */
    int withdrawAt(Bank other, Account account, int amount) throws OverdrawnException, RemoteException;
}

/**
 * Each instance owns a separate ledger, so two BankImpl objects never share balances.
 */
class BankImpl implements Bank {
    private final LedgerImpl ledger = new LedgerImpl();

    public Statement post(Account account, Entry[] entries) {
        return ledger.post(account, entries);
    }

    public int withdraw(Account account, int amount) throws OverdrawnException {
        return ledger.withdraw(account, amount);
    }

    /**
     * Through the tie this IllegalStateException is not a SystemException, so the caller sees it
     * wrapped in UnknownException.
     */
    public void audit() {
        throw new IllegalStateException("books do not balance");
    }

    /**
     * Only forwards to other, so this bank's own ledger is left untouched.
     */
    public int withdrawAt(Bank other, Account account, int amount)
            throws OverdrawnException, RemoteException {
        return other.withdraw(account, amount);
    }
}

/** The tie of BankImpl as an RMI-IIOP compiler writes it. */
class _BankImpl_Tie extends TieBase {
    @Override
    public String[] _ids() {
        return new String[] {"RMI:com.ibm.CORBA.iiop.Bank:0000000000000000"};
    }

    @Override
    public OutputStream _invoke(String op, InputStream input, ResponseHandler reply) {
        // This cast and the next sit outside the try, so a ClassCastException here reaches the ORB
        // unwrapped.
        org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream) input;
        Bank target = (Bank) getTarget();
        try {
            org.omg.CORBA_2_3.portable.OutputStream out;
            switch (op) {
            case "post":
                Account account = (Account) in.read_value(Account.class);
                Statement statement = target.post(account, (Entry[]) in.read_value(Entry[].class));
                out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
                out.write_value(statement, Statement.class);
                return out;
            case "withdraw":
            case "withdrawAt":
                // withdraw and withdrawAt share one path: withdrawAt first reads the other bank's
                // reference, then both read account and amount; the tie calls other.withdraw
                // directly, so BankImpl.withdrawAt never runs through it.
                Bank other = op.equals("withdraw") ? target
                        : (Bank) PortableRemoteObject.narrow(in.read_Object(), Bank.class);
                int left = other.withdraw((Account) in.read_value(Account.class), in.read_long());
                out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
                out.write_long(left);
                return out;
            case "audit":
                target.audit();
                return reply.createReply();
            default:
                throw new BAD_OPERATION(op);
            }
        } catch (SystemException ex) {
            throw ex;
        } catch (Throwable ex) {
            // Any other throwable, checked or runtime, goes back wrapped as UnknownException,
            // while a SystemException such as the BAD_OPERATION above is rethrown as it is.
            throw new UnknownException(ex);
        }
    }
}
