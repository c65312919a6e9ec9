/*
 * Gives client request interceptors their view of one outgoing request, built from the request
 * message header, the target's located reference, an optional dynamic request and the reply. The
 * constructor captures what is fixed. The package-private setters and the public setReply,
 * setException and setLocationForward supply the interception state, slot table, parameters and
 * outcome as the request goes on. Most accessors first check the state last given to setState
 * against the interception points where they are allowed. For a dynamic request, the reply's
 * result and out values are decoded once from the reply body and cached, and the body's read
 * position is restored.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.ExtendedClientRequestInfo;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.jtc.orb.nio.CDRInputHandler;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.CDRInputStream;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.OctetSeqHelper;
import org.omg.CORBA.ParameterMode;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedComponentSeqHelper;
import org.omg.IOP.TaggedProfile;
import org.omg.Messaging.SYNC_WITH_TARGET;
import org.omg.Messaging.SYNC_WITH_TRANSPORT;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.USER_EXCEPTION;

/**
 * What the client request interceptors see of an outgoing request: read from
 * its request header, its target's reference, the parameters of a dynamic
 * request and the reply. Each attribute is available at the interception
 * points the Portable Interceptors specification lists; elsewhere it is
 * BAD_INV_ORDER (OMG minor 14).
 */
public class ClientRequestInfoImpl extends ExtendedClientRequestInfo implements ClientRequestInfo {

    private final ORB orb;
    private final Request request;
    private final RequestMessage message;
    private final org.omg.CORBA.Object target;
    private final IOR effectiveIOR;
    private final boolean notLocal;

    /**
     * Starts at STATE_NOTHING, so every state-checked accessor fails until setState is called.
     */
    int state = InterceptorManager.STATE_NOTHING;
    private int lastIndex;
    /**
     * The PICurrent slot table for this request, read by get_slot.
     */
    private Any[] requestCurrent;

    private org.omg.CORBA.Request dii;
    private ClientResponse reply;
    private Throwable exception;
    private org.omg.CORBA.Object forward;
    /**
     * Kept apart from forward because forward may be null, which means the target comes from the
     * reply's forwarded IOR.
     */
    private boolean forwarded;
    /**
     * Lazily filled cache of replyValues(): the result at index 0, out and inout values at their
     * parameter index plus one.
     */
    private Any[] replyValues;

    public ClientRequestInfoImpl(ORB orb, Request request, RequestMessage message,
            ClientDelegate delegate, org.omg.CORBA.Object target, Object handler,
            boolean notLocal) {
        this.orb = orb;
        this.request = request;
        this.message = message;
        this.target = target;
        // The located reference is read once here; effective_target and effective_profile use it.
        this.effectiveIOR = delegate.locatedIOR();
        this.notLocal = notLocal;
    }

    void setState(int state) {
        this.state = state;
    }

    boolean notLocal() {
        return notLocal;
    }

    int getLastIndex() {
        return lastIndex;
    }

    void setLastIndex(int index) {
        lastIndex = index;
    }

    /**
     * The depth of the thread's PICurrent scopes; no attribute depends on it.
     */
    void setRecursionDepth(int depth) {
    }

    void setRequestCurrent(Any[] slots) {
        requestCurrent = slots;
    }

    /**
     * Takes the arguments, exceptions and contexts of a dynamic request.
     */
    void setParameters(org.omg.CORBA.Request dii) {
        this.dii = dii;
    }

    @Override
    public void setReply(ClientResponse reply) {
        this.reply = reply;
    }

    @Override
    public void setException(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public void setLocationForward(org.omg.CORBA.Object forward) {
        this.forward = forward;
        forwarded = true;
    }

    /**
     * Short aliases for the interception states used in the state checks below.
     */
    private static final int SEND = InterceptorManager.STATE_SEND_REQUEST;
    private static final int REPLY = InterceptorManager.STATE_RECEIVE_REPLY;
    private static final int EXCEPTION = InterceptorManager.STATE_RECEIVE_EXCEPTION;
    private static final int OTHER = InterceptorManager.STATE_RECEIVE_OTHER;

    // RequestInfo ..............................................................

    @Override
    public int request_id() {
        return message.getRequestId();
    }

    @Override
    public String operation() {
        return message.getOperation();
    }

    /**
     * The parameters of a dynamic request; in receive_reply with the out
     * and inout values of the reply.
     */
    @Override
    public Parameter[] arguments() {
        RequestInfos.checkState(state, "arguments", SEND, REPLY);
        if (dii == null) {
            // Only a dynamic request supplies a parameter list, so other requests fail here.
            throw RequestInfos.noResources("arguments");
        }
        NVList list = dii.arguments();
        // Reply values are read only in receive_reply; in send_request every parameter shows its
        // request value.
        Any[] values = state == REPLY ? replyValues() : null;
        Parameter[] params = new Parameter[list.count()];
        try {
            for (int i = 0; i < params.length; i++) {
                NamedValue nv = list.item(i);
                // For a request (a in, b out) the values array has 3 slots: b at i=1 takes
                // values[2] from the reply, while a keeps nv.value(); a null reply slot also falls
                // back to nv.value().
                Any value = values != null && returned(nv) && values[i + 1] != null
                        ? values[i + 1] : nv.value();
                params[i] = new Parameter(value, mode(nv.flags()));
            }
        } catch (Bounds e) {
            throw new BAD_PARAM(e.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
        return params;
    }

    /**
     * The result and the out and inout values of a dynamic request, read
     * from the reply body and left for the request to read again: the
     * result first, then a value for each out or inout parameter at its
     * index plus one.
     */
    private Any[] replyValues() {
        // The first call decodes the body; later calls return the cached array without touching
        // the body again.
        if (replyValues == null) {
            NVList list = dii.arguments();
            Any[] values = new Any[list.count() + 1];
            // Without a reply the result stays the dynamic request's own result value.
            values[0] = dii.result().value();
            if (reply != null) {
                // The reply must also be a CDRInputHandler, otherwise this cast throws
                // ClassCastException.
                CDRInputHandler body = (CDRInputHandler) reply;
                // The mark and the reset in finally put the read position back so the request can
                // still decode the same body itself.
                int start = body.mark();
                try {
                    // The order must match the reply body: the result first, then each out or
                    // inout value in argument order; in parameters are not in the body and are
                    // skipped.
                    values[0] = read(body, values[0].type());
                    for (int i = 0; i < list.count(); i++) {
                        NamedValue nv = list.item(i);
                        if (returned(nv)) {
                            values[i + 1] = read(body, nv.value().type());
                        }
                    }
                } catch (Bounds e) {
                    throw new BAD_PARAM(e.toString(), 0, CompletionStatus.COMPLETED_NO);
                } finally {
                    body.reset(start);
                }
            }
            replyValues = values;
        }
        return replyValues;
    }

    /**
     * Decodes one value of the given TypeCode from the body into a new Any from this ORB.
     */
    private Any read(CDRInputHandler body, TypeCode type) {
        Any value = orb.create_any();
        value.read_value(body, type);
        return value;
    }

    // an out or inout parameter
    private static boolean returned(NamedValue nv) {
        // ARG_OUT is bit 2 and ARG_INOUT is bits 1 and 2, so this is true for both out and inout
        // parameters.
        return (nv.flags() & ARG_OUT.value) != 0;
    }

    private static ParameterMode mode(int flags) {
        // Masking with ARG_INOUT (3) leaves 2 for out, 3 for inout, and 1 or 0 for in.
        switch (flags & ARG_INOUT.value) {
        case ARG_OUT.value:
            return ParameterMode.PARAM_OUT;
        case ARG_INOUT.value:
            return ParameterMode.PARAM_INOUT;
        default:
            return ParameterMode.PARAM_IN;
        }
    }

    @Override
    public TypeCode[] exceptions() {
        RequestInfos.checkState(state, "exceptions", SEND, REPLY, EXCEPTION, OTHER);
        if (dii == null) {
            throw RequestInfos.noResources("exceptions");
        }
        // Copies the exception TypeCodes declared on the dynamic request into a new array.
        TypeCode[] types = new TypeCode[dii.exceptions().count()];
        try {
            for (int i = 0; i < types.length; i++) {
                types[i] = dii.exceptions().item(i);
            }
        } catch (Bounds e) {
            throw new BAD_PARAM(e.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
        return types;
    }

    @Override
    public String[] contexts() {
        RequestInfos.checkState(state, "contexts", SEND, REPLY, EXCEPTION, OTHER);
        if (dii == null) {
            throw RequestInfos.noResources("contexts");
        }
        // The context names declared on the dynamic request, copied in order.
        String[] names = new String[dii.contexts().count()];
        try {
            for (int i = 0; i < names.length; i++) {
                names[i] = dii.contexts().item(i);
            }
        } catch (Bounds e) {
            throw new BAD_PARAM(e.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
        return names;
    }

    /**
     * The name and value pairs of the request's context for the context
     * names of a dynamic request.
     */
    @Override
    public String[] operation_context() {
        RequestInfos.checkState(state, "operation_context", SEND, REPLY);
        if (dii == null) {
            throw RequestInfos.noResources("operation_context");
        }
        List<String> pairs = new ArrayList<String>();
        // With no context object on the request the result is an empty array.
        if (dii.ctx() != null) {
            // contexts() repeats the state check; its allowed states include both of this
            // method's, so it cannot fail here.
            for (String name : contexts()) {
                // Each matching entry adds its name and then its string value; one name matching
                // two entries adds four strings.
                NVList values = dii.ctx().get_values("", 0, name);
                try {
                    for (int i = 0; i < values.count(); i++) {
                        NamedValue nv = values.item(i);
                        pairs.add(nv.name());
                        pairs.add(nv.value().extract_string());
                    }
                } catch (Bounds e) {
                    throw new BAD_PARAM(e.toString(), 0, CompletionStatus.COMPLETED_NO);
                }
            }
        }
        return pairs.toArray(new String[0]);
    }

    @Override
    public Any result() {
        RequestInfos.checkState(state, "result", REPLY);
        if (dii == null) {
            throw RequestInfos.noResources("result");
        }
        // Index 0 of the reply values holds the result.
        return replyValues()[0];
    }

    @Override
    public boolean response_expected() {
        return message.isResponseExpected();
    }

    @Override
    public short sync_scope() {
        // A call that expects a response is reported as synchronized with the target, any other as
        // synchronized with the transport.
        return message.isResponseExpected() ? SYNC_WITH_TARGET.value : SYNC_WITH_TRANSPORT.value;
    }

    @Override
    public short reply_status() {
        // The state decides the status; outside the three reply states it is not available.
        switch (state) {
        case REPLY:
            return SUCCESSFUL.value;
        case EXCEPTION:
            // Any exception that is not a CORBA SystemException counts as a user exception.
            return exception instanceof SystemException ? SYSTEM_EXCEPTION.value
                    : USER_EXCEPTION.value;
        case OTHER:
            return forwarded ? LOCATION_FORWARD.value : SUCCESSFUL.value;
        default:
            throw RequestInfos.notAvailable("reply_status");
        }
    }

    /**
     * The target the request is forwarded to: the one an interceptor named,
     * else the one the reply carries.
     */
    @Override
    public org.omg.CORBA.Object forward_reference() {
        if (state != OTHER || !forwarded) {
            throw RequestInfos.notAvailable("forward_reference");
        }
        if (forward == null) {
            // Converted through its stringified form and cached in forward, so later calls return
            // the same object; a reply must be set on this path.
            forward = orb.string_to_object(reply.getForwardedIOR().stringify());
        }
        return forward;
    }

    @Override
    public Any get_slot(int id) throws InvalidSlot {
        // Reads from the slot table given by setRequestCurrent.
        return RequestInfos.slot(orb, requestCurrent, id);
    }

    @Override
    public ServiceContext get_request_service_context(int id) {
        // Request service contexts come from the message header and need no state check.
        return RequestInfos.toIOP(message.getServiceContext(id), id);
    }

    @Override
    public ServiceContext get_reply_service_context(int id) {
        RequestInfos.checkState(state, "get_reply_service_context", REPLY, EXCEPTION, OTHER);
        if (reply != null) {
            return RequestInfos.toIOP(reply.getServiceContext(id), id);
        }
        // Without a reply object, the reply contexts kept on the request are searched instead.
        return RequestInfos.toIOP(com.ibm.CORBA.iiop.ServiceContext.find(request.getReplyServiceContexts(), id), id);
    }

    // ClientRequestInfo ........................................................

    @Override
    public org.omg.CORBA.Object target() {
        return target;
    }

    @Override
    public org.omg.CORBA.Object effective_target() {
        // An equivalent located reference keeps the caller's target object; otherwise a new object
        // is made from the located reference.
        if (effectiveIOR.isEquivalent(orb.objectToIOR(target))) {
            return target;
        }
        return orb.string_to_object(effectiveIOR.stringify());
    }

    /**
     * The IIOP profile of the reference the request is sent to.
     */
    @Override
    public TaggedProfile effective_profile() {
        Profile profile = (Profile) effectiveIOR.getProfile();
        if (profile == null) {
            throw new BAD_PARAM("No IIOP profile in the target's reference", 0,
                    CompletionStatus.COMPLETED_NO);
        }
        // The profile bytes are cloned, so a caller changing the array leaves the reference
        // unchanged.
        return new TaggedProfile(TAG_INTERNET_IOP.value, profile.getBody().clone());
    }

    @Override
    public Any received_exception() {
        RequestInfos.checkState(state, "received_exception", EXCEPTION);
        // The received exception is wrapped into an Any by the shared helper.
        return RequestInfos.exceptionAny(orb, exception);
    }

    /**
     * The repository id of the exception received; for a user exception
     * reply, the id the reply body starts with.
     */
    @Override
    public String received_exception_id() {
        RequestInfos.checkState(state, "received_exception_id", EXCEPTION);
        String id = RequestInfos.exceptionId(exception);
        // Falls back to peeking the reply only when the exception itself yields no id.
        if (id == null && reply != null && reply.isUserException()) {
            id = reply.peekUserExceptionId();
        }
        return id;
    }

    @Override
    public TaggedComponent get_effective_component(int id) {
        // Index 0 always exists, because get_effective_components throws rather than return an
        // empty array.
        return get_effective_components(id)[0];
    }

    /**
     * The tagged components with this id in the effective profile; none is
     * BAD_PARAM (OMG minor 28).
     */
    @Override
    public TaggedComponent[] get_effective_components(int id) {
        RequestInfos.checkState(state, "get_effective_components", SEND, REPLY, EXCEPTION, OTHER);
        // Parses the IIOP ProfileBody: byte order, major and minor version, host, port and object
        // key are skipped to reach the tagged components.
        byte[] body = effective_profile().profile_data;
        CDRInputStream in = new CDRInputStream(orb, body, body.length);
        in.consumeEndian();
        in.read_octet();
        byte minor = in.read_octet();
        in.read_string();
        in.read_ushort();
        OctetSeqHelper.read(in);
        List<TaggedComponent> found = new ArrayList<TaggedComponent>();
        // A profile with minor version 0 has no component list, so nothing can be found and the
        // call ends in BAD_PARAM.
        if (minor >= 1) {
            for (TaggedComponent component : TaggedComponentSeqHelper.read(in)) {
                if (component.tag == id) {
                    found.add(component);
                }
            }
        }
        if (found.isEmpty()) {
            throw new BAD_PARAM("No tagged component with id " + id,
                    OMGVMCID.value | 28, CompletionStatus.COMPLETED_NO);
        }
        return found.toArray(new TaggedComponent[0]);
    }

    /**
     * No client policies are set on references of this ORB: INV_POLICY
     * (OMG minor 1).
     */
    @Override
    public Policy get_request_policy(int type) {
        RequestInfos.checkState(state, "get_request_policy", SEND, REPLY, EXCEPTION, OTHER);
        // Once the state check passes, this always throws, whatever the policy type.
        throw new INV_POLICY("No policy of type " + type, OMGVMCID.value | 1,
                CompletionStatus.COMPLETED_NO);
    }

    /**
     * Adds a service context to the request header; only in send_request.
     */
    @Override
    public void add_request_service_context(ServiceContext sc, boolean replace) {
        RequestInfos.checkState(state, "add_request_service_context", SEND);
        // The replace flag is passed on so the helper decides whether an existing context with the
        // same id is replaced.
        RequestInfos.addServiceContext(message.getServiceContexts(), sc, replace);
    }
}
