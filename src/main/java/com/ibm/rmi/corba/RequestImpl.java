/*
 * Carries one dynamic invocation. The constructor and the add_* methods gather the arguments,
 * result, exception list and context names. invoke, send_oneway or the send_deferred thread then
 * run call, which marshals through the target's ClientDelegate and repeats on RemarshalException.
 * call reads the reply with readResults and maps user exceptions through userException. env holds
 * only the latest call's outcome.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * A dynamic (DII) request: the in and inout arguments and the context
 * values are written through the target's client delegate, the result and
 * the out and inout arguments are read back into their values. A user
 * exception of the exception list ends in env() as UnknownUserException
 * holding it; any other user exception raises UNKNOWN. System exceptions
 * are put in env() and raised.
 */
public class RequestImpl extends org.omg.CORBA.Request {
    private final ORB orb;
    private final org.omg.CORBA.Object target;
    private Context ctx;
    private final String operation;
    private final NVList arguments;
    private final NamedValue result;
    private final ExceptionList exceptions;
    private final ContextList contexts;
    private final Environment env = new EnvironmentImpl();
    /**
     * Null until send_deferred runs; before that, poll_response reads false and get_response
     * returns at once.
     */
    private Thread deferred;

    public RequestImpl(ORB orb, org.omg.CORBA.Object target, Context ctx, String operation,
            NVList arguments, NamedValue result, ExceptionList exceptions, ContextList contexts) {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.operation = operation;
        // Null parts become empty ones so call and readResults need no null checks; the default
        // result is an unnamed ARG_OUT value.
        this.arguments = arguments != null ? arguments : new NVListImpl(orb, 0);
        this.result = result != null ? result : new NamedValueImpl(orb, "", null, ARG_OUT.value);
        this.exceptions = exceptions != null ? exceptions : new ExceptionListImpl();
        this.contexts = contexts != null ? contexts : new ContextListImpl();
    }

    @Override
    public org.omg.CORBA.Object target() {
        return target;
    }

    @Override
    public String operation() {
        return operation;
    }

    @Override
    public NVList arguments() {
        return arguments;
    }

    @Override
    public NamedValue result() {
        return result;
    }

    @Override
    public Environment env() {
        return env;
    }

    @Override
    public ExceptionList exceptions() {
        return exceptions;
    }

    @Override
    public ContextList contexts() {
        return contexts;
    }

    @Override
    public Context ctx() {
        return ctx;
    }

    @Override
    public void ctx(Context c) {
        ctx = c;
    }

    @Override
    public Any add_in_arg() {
        // Each add_* returns the new argument's Any for the caller to fill; arguments travel and
        // return in the order added.
        return arguments.add(ARG_IN.value).value();
    }

    @Override
    public Any add_named_in_arg(String name) {
        return arguments.add_item(name, ARG_IN.value).value();
    }

    @Override
    public Any add_inout_arg() {
        return arguments.add(ARG_INOUT.value).value();
    }

    @Override
    public Any add_named_inout_arg(String name) {
        return arguments.add_item(name, ARG_INOUT.value).value();
    }

    @Override
    public Any add_out_arg() {
        return arguments.add(ARG_OUT.value).value();
    }

    @Override
    public Any add_named_out_arg(String name) {
        return arguments.add_item(name, ARG_OUT.value).value();
    }

    @Override
    public void set_return_type(TypeCode tc) {
        // readResults decodes the return value with the type set here.
        result.value().type(tc);
    }

    @Override
    public Any return_value() {
        return result.value();
    }

    @Override
    public void invoke() {
        call(false);
    }

    @Override
    public void send_oneway() {
        call(true);
    }

    /**
     * Runs the request on a thread of its own; get_response waits for it.
     */
    @Override
    public synchronized void send_deferred() {
        // A SystemException is dropped here because call already stored it in env, where the
        // caller finds it after get_response.
        deferred = new Thread(new Runnable() {
            public void run() {
                try {
                    call(false);
                } catch (SystemException e) {
                    // kept in env()
                }
            }
        }, "DII " + operation);
        deferred.start();
    }

    @Override
    public synchronized boolean poll_response() {
        // True only after send_deferred started a thread and that thread has finished.
        return deferred != null && !deferred.isAlive();
    }

    @Override
    public synchronized void get_response() {
        if (deferred == null) {
            return;
        }
        boolean interrupted = false;
        // Joins until the thread ends even if interrupted, then restores the interrupt flag. The
        // request's lock is held throughout, so poll_response on another thread waits too.
        while (deferred.isAlive()) {
            try {
                deferred.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void call(boolean oneWay) {
        // Clears an exception left by an earlier call.
        env.clear();
        // The target must be an ObjectImpl with a ClientDelegate, or the cast fails.
        ClientDelegate delegate = (ClientDelegate) ((ObjectImpl) target)._get_delegate();
        while (true) {
            try {
                // Each pass builds a fresh stream, so after a RemarshalException every argument is
                // written again.
                OutputStream out = (OutputStream) delegate.createRequest(target, operation, oneWay, this);
                for (int i = 0; i < arguments.count(); i++) {
                    NamedValue nv = arguments.item(i);
                    // Out-only arguments carry no request data.
                    if (nv.flags() != ARG_OUT.value) {
                        nv.value().write_value(out);
                    }
                }
                writeContexts(out);
                InputStream in = delegate.invoke(target, out);
                if (in != null) {
                    readResults(in);
                }
                return;
            } catch (RemarshalException e) {
                // marshal again for the new target
            } catch (ApplicationException e) {
                // A listed id leaves an UnknownUserException in env and call returns normally; an
                // unlisted id yields UNKNOWN, which is stored and thrown.
                Exception ex = userException(e);
                env.exception(ex);
                if (ex instanceof SystemException) {
                    throw (SystemException) ex;
                }
                return;
            } catch (SystemException e) {
                env.exception(e);
                throw e;
            } catch (Bounds e) {
                // Indices stay below count, so Bounds is unexpected and reported as INTERNAL.
                throw new INTERNAL(e.toString());
            }
        }
    }

    /**
     * Writes the values of the context properties the context list names, as
     * a string sequence of name and value pairs.
     */
    private void writeContexts(OutputStream out) throws Bounds {
        // With no context or no names nothing is written, not even an empty sequence.
        if (ctx == null || contexts.count() == 0) {
            return;
        }
        NVList values = new NVListImpl(orb, 0);
        for (int i = 0; i < contexts.count(); i++) {
            // Every value get_values returns is added, so overlapping names can add one property
            // twice.
            NVList found = ctx.get_values("", 0, contexts.item(i));
            for (int j = 0; j < found.count(); j++) {
                NamedValue nv = found.item(j);
                values.add_value(nv.name(), nv.value(), nv.flags());
            }
        }
        // Pairs are flattened, so the length is twice the property count: two properties give 4,
        // then name1, value1, name2, value2.
        out.write_ulong(values.count() * 2);
        for (int i = 0; i < values.count(); i++) {
            NamedValue nv = values.item(i);
            out.write_string(nv.name());
            out.write_string(nv.value().extract_string());
        }
    }

    private void readResults(InputStream in) throws Bounds {
        Any value = result.value();
        int kind = value.type().kind().value();
        // A void or null return type has no reply data, so reading starts with the out and inout
        // arguments.
        if (kind != TCKind._tk_void && kind != TCKind._tk_null) {
            value.read_value(in, value.type());
        }
        for (int i = 0; i < arguments.count(); i++) {
            NamedValue nv = arguments.item(i);
            // Each Any decodes with the type it already has, so out arguments must be typed before
            // the call.
            if (nv.flags() != ARG_IN.value) {
                nv.value().read_value(in, nv.value().type());
            }
        }
    }

    private Exception userException(ApplicationException e) {
        String id = e.getId();
        try {
            for (int i = 0; i < exceptions.count(); i++) {
                TypeCode tc = exceptions.item(i);
                if (id.equals(tc.id())) {
                    Any any = orb.create_any();
                    // The first matching TypeCode decodes the exception body from the reply
                    // stream.
                    any.read_value(e.getInputStream(), tc);
                    return new UnknownUserException(any);
                }
            }
        } catch (Bounds | BadKind unexpected) {
            // tc.id raises BadKind for a TypeCode kind without an id; both checked exceptions
            // become INTERNAL.
            throw new INTERNAL(unexpected.toString());
        }
        // COMPLETED_YES because the server ran the operation and replied with this exception.
        return new UNKNOWN("User exception not in the exception list: " + id, 0,
                CompletionStatus.COMPLETED_YES);
    }
}
