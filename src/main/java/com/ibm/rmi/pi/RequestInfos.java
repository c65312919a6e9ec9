package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ServiceContext;

import java.lang.reflect.Method;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.CompletionStatusHelper;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableInterceptor.InvalidSlot;

/**
 * What the client and server request information share: the errors of an
 * attribute read where it is not available, slots, service contexts and
 * exceptions as Anys.
 */
final class RequestInfos {

    /**
     * systemExceptionAny cuts this prefix back off to get the exception's name.
     */
    private static final String SYSTEM_EXCEPTION_PREFIX = "IDL:omg.org/CORBA/";

    private RequestInfos() {
    }

    /**
     * BAD_INV_ORDER (OMG minor 14): the attribute or operation is not
     * available at this interception point.
     */
    static BAD_INV_ORDER notAvailable(String what) {
        return new BAD_INV_ORDER(what + " is not available at this interception point",
                OMGVMCID.value | 14, CompletionStatus.COMPLETED_NO);
    }

    /**
     * The BAD_INV_ORDER of notAvailable unless the state is one of these
     * interception points.
     */
    static void checkState(int state, String what, int... states) {
        // An empty list of states always throws.
        for (int s : states) {
            if (state == s) {
                return;
            }
        }
        throw notAvailable(what);
    }

    /**
     * NO_RESOURCES (OMG minor 1): the ORB does not have what the attribute
     * asks for, as for the parameters of a call made through a stub.
     */
    static NO_RESOURCES noResources(String what) {
        return new NO_RESOURCES(what + " is not available for this request",
                OMGVMCID.value | 1, CompletionStatus.COMPLETED_NO);
    }

    static Any slot(ORB orb, Any[] slots, int id) throws InvalidSlot {
        // Ids run from 0 to slots.length - 1. A slot never set reads as a new empty Any, never
        // null.
        if (id < 0 || id >= slots.length) {
            throw new InvalidSlot("No slot " + id);
        }
        Any value = slots[id];
        return value != null ? value : orb.create_any();
    }

    static org.omg.IOP.ServiceContext toIOP(ServiceContext sc, int id) {
        // An absent context is BAD_PARAM (OMG minor 26), with the id in the message.
        if (sc == null) {
            throw new BAD_PARAM("No service context with id " + id,
                    OMGVMCID.value | 26, CompletionStatus.COMPLETED_NO);
        }
        return new org.omg.IOP.ServiceContext(sc.getId(), sc.getContextData());
    }

    /**
     * Adds a service context to a list, or replaces the one with its id
     * when replace is set; otherwise an id already there is BAD_INV_ORDER
     * (OMG minor 15).
     */
    static void addServiceContext(List<ServiceContext> list, org.omg.IOP.ServiceContext sc,
            boolean replace) {
        ServiceContext added = new ServiceContext(sc.context_id, sc.context_data);
        // Only the first entry with the id is looked at. A replacement keeps the old entry's
        // position; a new id goes on the end.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == sc.context_id) {
                if (!replace) {
                    throw new BAD_INV_ORDER("Service context " + sc.context_id + " already added",
                            OMGVMCID.value | 15, CompletionStatus.COMPLETED_NO);
                }
                list.set(i, added);
                return;
            }
        }
        list.add(added);
    }

    /**
     * The repository id of a system exception (of its nearest class of
     * org.omg.CORBA).
     */
    static String systemExceptionId(SystemException ex) {
        Class cls = ex.getClass();
        // Walks up to the nearest class in org.omg.CORBA, which SystemException itself always
        // ends. For example, a subclass of BAD_PARAM gives "IDL:omg.org/CORBA/BAD_PARAM:1.0".
        while (!cls.getName().startsWith("org.omg.CORBA.")) {
            cls = cls.getSuperclass();
        }
        return SYSTEM_EXCEPTION_PREFIX + cls.getSimpleName() + ":1.0";
    }

    /**
     * A system exception in an Any, typed as the exception struct of its
     * repository id.
     */
    static Any systemExceptionAny(ORB orb, SystemException ex) {
        String id = systemExceptionId(ex);
        // Takes the text between the prefix and the last colon. For example,
        // "IDL:omg.org/CORBA/BAD_PARAM:1.0" gives "BAD_PARAM".
        String name = id.substring(SYSTEM_EXCEPTION_PREFIX.length(), id.lastIndexOf(':'));
        // The members are listed in the order of their values 0, 1 and 2, matching what
        // CompletionStatusHelper writes.
        TypeCode completion = orb.create_enum_tc(
                "IDL:omg.org/CORBA/CompletionStatus:1.0", "CompletionStatus",
                new String[] {"COMPLETED_YES", "COMPLETED_NO", "COMPLETED_MAYBE"});
        TypeCode tc = orb.create_exception_tc(id, name, new StructMember[] {
            new StructMember("minor", orb.get_primitive_tc(TCKind.tk_ulong), null),
            new StructMember("completed", completion, null)});
        // The exception is written as it goes on the wire (repository id, minor, completion
        // status) and read back under tc, so the Any holds the struct.
        OutputStream out = orb.create_output_stream();
        out.write_string(id);
        out.write_ulong(ex.minor);
        CompletionStatusHelper.write(out, ex.completed);
        Any any = orb.create_any();
        any.read_value(out.create_input_stream(), tc);
        return any;
    }

    /**
     * An exception in an Any: a user exception through the insert of its
     * IDL helper class; one without a helper as UNKNOWN (OMG minor 1).
     */
    static Any exceptionAny(ORB orb, Throwable ex) {
        if (ex instanceof SystemException) {
            return systemExceptionAny(orb, (SystemException) ex);
        }
        // By the IDL naming convention, the helper's static insert(Any, <exception class>) is
        // used.
        Method insert = helperMethod(ex, "insert", Any.class, ex.getClass());
        if (insert != null) {
            Any any = orb.create_any();
            try {
                insert.invoke(null, any, ex);
                return any;
            } catch (ReflectiveOperationException e) {
                // as an unknown user exception
            }
        }
        // Used when there is no helper or its insert fails. Completion is YES because the call has
        // run.
        return systemExceptionAny(orb, new UNKNOWN("User exception not known here",
                OMGVMCID.value | 1, CompletionStatus.COMPLETED_YES));
    }

    /**
     * The repository id of an exception: of a system exception by its class,
     * of a user exception from its IDL helper class; null when neither.
     */
    static String exceptionId(Throwable ex) {
        if (ex instanceof SystemException) {
            return systemExceptionId((SystemException) ex);
        }
        // The helper's static no-argument id().
        Method id = helperMethod(ex, "id");
        if (id != null) {
            try {
                return (String) id.invoke(null);
            } catch (ReflectiveOperationException e) {
                // no id
            }
        }
        return null;
    }

    private static Method helperMethod(Throwable ex, String name, Class... types) {
        // Anything that is not a UserException gets no helper, including other Throwables.
        if (!(ex instanceof UserException)) {
            return null;
        }
        Class cls = ex.getClass();
        try {
            // The helper is loaded by the exception's own class loader and is not initialized.
            // LinkageError is also caught, so a helper that fails to link reads as absent.
            return Class.forName(cls.getName() + "Helper", false, cls.getClassLoader())
                    .getMethod(name, types);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }
}
