/*
 * Fetches the full value description for a repository id from a partner's code base object through
 * a remote "meta" call. The factory binds a new instance to the client delegate that the ORB's
 * subcontract registry gives for the IOR. meta writes the id, invokes, reads the reply with the
 * OMG helper and converts the result into the com.ibm.org.omg description that the CodeBase
 * interface returns. An application exception from the call becomes UNKNOWN with the exception's
 * id, and a remarshal request repeats the whole call.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.org.omg.CORBA.AttributeDescription;
import com.ibm.org.omg.CORBA.Initializer;
import com.ibm.org.omg.CORBA.OperationDescription;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.SubcontractRegistry;

import org.omg.CORBA.ORB;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.ValueDefPackage.FullValueDescriptionHelper;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * Client side of the code base object of a partner, named by the IOR the
 * partner sent in its sending context: asks it for the full descriptions of
 * value types that this side does not know.
 */
public class FVDCodeBaseDelegate extends ObjectImpl implements CodeBase {
    private static final String[] ids = {
        "IDL:omg.org/SendingContext/CodeBase:1.0", "IDL:omg.org/SendingContext/RunTime:1.0"};

    private FVDCodeBaseDelegate() {
    }

    /**
     * A code base for the object the IOR names, calling it through the
     * ORB's client delegate for the IOR.
     */
    public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(ORB orb, IOR ior) {
        SubcontractRegistry registry =
                ((com.ibm.rmi.ORB) orb).getSubcontractRegistry();
        FVDCodeBaseDelegate codeBase = new FVDCodeBaseDelegate();
        // The delegate must be set here, because the private constructor leaves none and _request
        // needs one.
        codeBase._set_delegate(registry.getClientSubcontract((com.ibm.rmi.IOR) ior));
        return codeBase;
    }

    public String[] _ids() {
        // A clone is returned so that callers cannot change the shared static array.
        return ids.clone();
    }

    public FullValueDescription meta(String repId) {
        InputStream in = null;
        try {
            // The argument true marks the request as one that expects a reply.
            OutputStream out = _request("meta", true);
            out.write_string(repId);
            in = _invoke(out);
            return copy(FullValueDescriptionHelper.read(in));
        } catch (ApplicationException ex) {
            throw new UNKNOWN(ex.getId());
        } catch (RemarshalException ex) {
            // The retry is recursive, so each RemarshalException adds a stack frame before the
            // call is sent again.
            return meta(repId);
        } finally {
            // in is still null here if _request or _invoke threw.
            _releaseReply(in);
        }
    }

    /**
     * Only the element classes differ between the two packages, so arrays of per-element types are
     * rebuilt one entry at a time. Other arrays, such as members, parameters, contexts, exceptions
     * and supported_interfaces, are assigned directly and stay shared with the value that was
     * read.
     */
    private static FullValueDescription copy(org.omg.CORBA.ValueDefPackage.FullValueDescription from) {
        FullValueDescription fvd = new FullValueDescription();
        fvd.name = from.name;
        fvd.id = from.id;
        fvd.is_abstract = from.is_abstract;
        fvd.is_custom = from.is_custom;
        fvd.defined_in = from.defined_in;
        fvd.version = from.version;
        fvd.operations = new OperationDescription[from.operations.length];
        for (int i = 0; i < fvd.operations.length; i++) {
            org.omg.CORBA.OperationDescription op = from.operations[i];
            OperationDescription to = fvd.operations[i] = new OperationDescription();
            to.name = op.name;
            to.id = op.id;
            to.defined_in = op.defined_in;
            to.version = op.version;
            to.result = op.result;
            to.mode = op.mode;
            to.contexts = op.contexts;
            to.parameters = op.parameters;
            to.exceptions = op.exceptions;
        }
        fvd.attributes = new AttributeDescription[from.attributes.length];
        for (int i = 0; i < fvd.attributes.length; i++) {
            org.omg.CORBA.AttributeDescription attr = from.attributes[i];
            AttributeDescription to = fvd.attributes[i] = new AttributeDescription();
            to.name = attr.name;
            to.id = attr.id;
            to.defined_in = attr.defined_in;
            to.version = attr.version;
            to.type = attr.type;
            to.mode = attr.mode;
        }
        fvd.members = from.members;
        // Each Initializer is a new object, but its members array is the one from the value that
        // was read.
        fvd.initializers = new Initializer[from.initializers.length];
        for (int i = 0; i < fvd.initializers.length; i++) {
            fvd.initializers[i] = new Initializer();
            fvd.initializers[i].members = from.initializers[i].members;
        }
        fvd.supported_interfaces = from.supported_interfaces;
        fvd.abstract_base_values = from.abstract_base_values;
        fvd.is_truncatable = from.is_truncatable;
        fvd.base_value = from.base_value;
        fvd.type = from.type;
        return fvd;
    }
}
