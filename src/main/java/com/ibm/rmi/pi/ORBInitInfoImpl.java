/*
 * Lets ORB initializers register request and IOR interceptors, allocate PICurrent slot ids, read
 * the ORB id and resolve initial references while the ORB initializes. Each operation that works
 * first calls checkInitializing, which treats a non-null PICurrent in the interceptor manager as
 * the end of initialization. The state set through setState separates pre_init from post_init, and
 * only resolve_initial_references looks at it. Registration and slot allocation are handed to the
 * InterceptorManager given to the constructor, and ORB settings and references come from the ORB.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.corba.ORB;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OMGVMCID;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * What the ORB initializers are given while the ORB initializes: they
 * register interceptors and reserve PICurrent slots through it. Once the
 * ORB's initialization is complete it is OBJECT_NOT_EXIST.
 */
public class ORBInitInfoImpl extends org.omg.CORBA.LocalObject implements ORBInitInfo {

    private final ORB orb;
    private final InterceptorManager im;
    /**
     * Initializer phase set through setState; it starts at 0 and is only compared with
     * InterceptorManager.STATE_POST_INIT.
     */
    private int state;

    public ORBInitInfoImpl(ORB orb, InterceptorManager im) {
        this.orb = orb;
        this.im = im;
    }

    void setState(int state) {
        this.state = state;
    }

    /**
     * A non-null PICurrent is taken to mean initialization is over, so from then on every
     * operation that calls this fails with OBJECT_NOT_EXIST, minor 0, before doing anything else.
     */
    private void checkInitializing() {
        if (im.getPICurrent() != null) {
            throw new OBJECT_NOT_EXIST("The ORB's initialization is complete", 0,
                    CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * The arguments given to ORB.init are not kept by this ORB.
     */
    @Override
    public String[] arguments() {
        // Not gated by checkInitializing, so this is NO_IMPLEMENT both during and after
        // initialization.
        throw new NO_IMPLEMENT("The ORB's arguments are not kept", 0,
                CompletionStatus.COMPLETED_NO);
    }

    /**
     * The setting org.omg.CORBA.ORBId, or the empty string.
     */
    @Override
    public String orb_id() {
        checkInitializing();
        String id = orb.getProperty("org.omg.CORBA.ORBId");
        // An unset property becomes the empty string, so callers never receive null.
        return id == null ? "" : id;
    }

    @Override
    public CodecFactory codec_factory() {
        // NO_IMPLEMENT in every phase, with no check on initialization.
        throw new NO_IMPLEMENT("No codec factory", 0, CompletionStatus.COMPLETED_NO);
    }

    @Override
    public void register_initial_reference(String id, org.omg.CORBA.Object obj)
            throws InvalidName {
        throw new NO_IMPLEMENT("Initial references cannot be registered", 0,
                CompletionStatus.COMPLETED_NO);
    }

    /**
     * The ORB's initial reference of this name; one it does not have is
     * InvalidName. Only in post_init, else BAD_INV_ORDER (OMG minor 14).
     */
    @Override
    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        checkInitializing();
        // Runs after checkInitializing, so once initialization is over the error is
        // OBJECT_NOT_EXIST rather than BAD_INV_ORDER; during pre_init it is BAD_INV_ORDER.
        if (state != InterceptorManager.STATE_POST_INIT) {
            throw new BAD_INV_ORDER("resolve_initial_references is valid in post_init only",
                    OMGVMCID.value | 14, CompletionStatus.COMPLETED_NO);
        }
        try {
            // The cast reaches the standard ORB operation; its InvalidName is rethrown as the
            // ORBInitInfo InvalidName carrying the requested id.
            return ((org.omg.CORBA.ORB) orb).resolve_initial_references(id);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new InvalidName(id);
        }
    }

    @Override
    public void add_client_request_interceptor(ClientRequestInterceptor interceptor)
            throws DuplicateName {
        checkInitializing();
        // The manager does the registration; the same pair of flags is passed for server
        // interceptors below.
        im.addClientInterceptor(interceptor, false, true);
    }

    @Override
    public void add_server_request_interceptor(ServerRequestInterceptor interceptor)
            throws DuplicateName {
        checkInitializing();
        im.addServerInterceptor(interceptor, false, true);
    }

    @Override
    public void add_ior_interceptor(IORInterceptor interceptor) throws DuplicateName {
        checkInitializing();
        // IOR interceptors take a single flag, unlike the two request interceptor kinds.
        im.addIORInterceptor(interceptor, false);
    }

    @Override
    public int allocate_slot_id() {
        checkInitializing();
        // Each call takes the next id from the manager's counter; the request information objects
        // bound-check these ids against their slot arrays.
        return im.getNextSlotId();
    }

    @Override
    public void register_policy_factory(int type, PolicyFactory factory) {
        // Every policy type is refused, so no policy factory is ever kept.
        throw new NO_IMPLEMENT("Policy factories are not supported", 0,
                CompletionStatus.COMPLETED_NO);
    }
}
