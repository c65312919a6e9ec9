/*
 * Client stub for CORBA::IDLType: each operation sends a request expecting a reply through the
 * ObjectImpl delegate, reads any result from the reply stream, and releases that stream on every
 * path.
 */
package com.ibm.org.omg.CORBA;

import org.omg.CORBA.DefinitionKind;
import org.omg.CORBA.DefinitionKindHelper;
import org.omg.CORBA.IDLType;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.RemarshalException;

/**
 * Stub of the IDL interface CORBA::IDLType. A value member description
 * carries one without a delegate, as no interface repository object stands
 * behind it.
 */
public class _IDLTypeStub extends ObjectImpl implements IDLType {
    /**
     * Repository ids this stub answers to; IRObject is listed because IDLType inherits from it.
     */
    private static final String[] ids = {
        "IDL:omg.org/CORBA/IDLType:1.0", "IDL:omg.org/CORBA/IRObject:1.0"};

    public String[] _ids() {
        // A copy, so callers cannot alter the shared static array.
        return ids.clone();
    }

    public TypeCode type() {
        // Null until a reply arrives, so finally can release even if _invoke throws.
        InputStream in = null;
        try {
            in = _invoke(_request("_get_type", true));
            return in.read_TypeCode();
        } catch (ApplicationException ex) {
            // The operation raises no user exceptions, so an application exception becomes UNKNOWN
            // with its repository id.
            throw new org.omg.CORBA.UNKNOWN(ex.getId());
        } catch (RemarshalException ex) {
            // Remarshal means resend; calling type again builds and invokes a fresh request.
            return type();
        } finally {
            _releaseReply(in);
        }
    }

    public DefinitionKind def_kind() {
        InputStream in = null;
        try {
            in = _invoke(_request("_get_def_kind", true));
            return DefinitionKindHelper.read(in);
        } catch (ApplicationException ex) {
            throw new org.omg.CORBA.UNKNOWN(ex.getId());
        } catch (RemarshalException ex) {
            return def_kind();
        } finally {
            _releaseReply(in);
        }
    }

    public void destroy() {
        InputStream in = null;
        try {
            in = _invoke(_request("destroy", true));
        } catch (ApplicationException ex) {
            throw new org.omg.CORBA.UNKNOWN(ex.getId());
        } catch (RemarshalException ex) {
            destroy();
        } finally {
            _releaseReply(in);
        }
    }
}
