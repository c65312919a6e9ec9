/*
 * Keeps what server request interceptors see of one request as it passes through the interception
 * points, with the current point held in state by setState. The outcome is recorded through
 * setException and setLocationForward, and the send points read it from there. Each attribute is
 * checked against state with RequestInfos.checkState, then answered from the RequestMessage, the
 * handler's repository ids or ORB settings, or refused with NO_RESOURCES. Slot values are kept in
 * the requestCurrent array, which becomes the thread's PICurrent at receive_request when the
 * request is not local. Reply service contexts are added to and read from the Request's list,
 * which is the same list the request object itself hands out.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ExtendedServerRequestInfo;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.rmi.corba.ORB;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.Messaging.SYNC_WITH_TARGET;
import org.omg.Messaging.SYNC_WITH_TRANSPORT;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.USER_EXCEPTION;

/**
 * What the server request interceptors see of an incoming request: read from
 * its request header and the servant it is dispatched to (the handler). The
 * servants of this ORB are served without an object adapter and through
 * their own skeletons, so the adapter names and the parameters of the call
 * are not known (NO_RESOURCES, OMG minor 1). Each attribute is available at
 * the interception points the Portable Interceptors specification lists;
 * elsewhere it is BAD_INV_ORDER (OMG minor 14).
 */
public class ServerRequestInfoImpl extends ExtendedServerRequestInfo implements ServerRequestInfo {

    private final ORB orb;
    private final Request request;
    private final RequestMessage message;
    /**
     * The servant the request is dispatched to; it is read only for its repository ids, and only
     * when it is an ObjectImpl.
     */
    private final Object handler;
    /**
     * False for a request run on the caller's thread; there the thread's PICurrent is left alone.
     */
    private final boolean notLocal;

    /**
     * Starts at STATE_NOTHING, so every state-checked attribute is BAD_INV_ORDER until the first
     * setState.
     */
    int state = InterceptorManager.STATE_NOTHING;
    /**
     * Stored and returned for the caller only; nothing in this class reads it.
     */
    private int lastIndex;
    private Any[] requestCurrent;

    /**
     * Read by reply_status to choose SYSTEM_EXCEPTION or USER_EXCEPTION, and converted to an Any
     * by sending_exception.
     */
    private Throwable exception;
    private org.omg.CORBA.Object forward;

    public ServerRequestInfoImpl(ORB orb, Request request, RequestMessage message,
            Object handler, boolean notLocal) {
        this.orb = orb;
        this.request = request;
        this.message = message;
        this.handler = handler;
        this.notLocal = notLocal;
    }

    /**
     * Enters an interception point. Before receive_request the slots the
     * interceptors set become the thread's PICurrent, which the servant and
     * the receive_request interceptors see; a local request runs on the
     * caller's thread and keeps the caller's.
     */
    void setState(int state) {
        this.state = state;
        // Both conditions must hold: other points, and local requests at any point, leave the
        // thread's current untouched.
        if (state == InterceptorManager.STATE_RECEIVE_REQUEST && notLocal) {
            orb.getInterceptorManager().setThreadCurrent(requestCurrent);
        }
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

    void setRequestCurrent(Any[] slots) {
        requestCurrent = slots;
    }

    @Override
    public void setException(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public void setLocationForward(org.omg.CORBA.Object forward) {
        this.forward = forward;
    }

    /**
     * Short aliases for the manager's states, used in the checkState lists below.
     */
    private static final int RECEIVE = InterceptorManager.STATE_RECEIVE_REQUEST;
    private static final int REPLY = InterceptorManager.STATE_SEND_REPLY;
    private static final int EXCEPTION = InterceptorManager.STATE_SEND_EXCEPTION;
    private static final int OTHER = InterceptorManager.STATE_SEND_OTHER;

    // RequestInfo ..............................................................

    @Override
    public int request_id() {
        return message.getRequestId();
    }

    @Override
    public String operation() {
        return message.getOperation();
    }

    @Override
    public Parameter[] arguments() {
        // The check runs before the refusal, so a wrong point gives BAD_INV_ORDER minor 14 and a
        // right one gives NO_RESOURCES minor 1; for example, arguments at send_exception is
        // BAD_INV_ORDER.
        RequestInfos.checkState(state, "arguments", RECEIVE, REPLY);
        throw RequestInfos.noResources("arguments");
    }

    @Override
    public TypeCode[] exceptions() {
        RequestInfos.checkState(state, "exceptions", RECEIVE, REPLY, EXCEPTION, OTHER);
        throw RequestInfos.noResources("exceptions");
    }

    @Override
    public String[] contexts() {
        RequestInfos.checkState(state, "contexts", RECEIVE, REPLY, EXCEPTION, OTHER);
        throw RequestInfos.noResources("contexts");
    }

    @Override
    public String[] operation_context() {
        RequestInfos.checkState(state, "operation_context", RECEIVE, REPLY);
        throw RequestInfos.noResources("operation_context");
    }

    @Override
    public Any result() {
        RequestInfos.checkState(state, "result", REPLY);
        throw RequestInfos.noResources("result");
    }

    @Override
    public boolean response_expected() {
        return message.isResponseExpected();
    }

    @Override
    public short sync_scope() {
        // The scope is derived from the header alone: a request expecting a response reports
        // SYNC_WITH_TARGET and a oneway reports SYNC_WITH_TRANSPORT.
        return message.isResponseExpected() ? SYNC_WITH_TARGET.value : SYNC_WITH_TRANSPORT.value;
    }

    @Override
    public short reply_status() {
        // At send_other without a forward the status is SUCCESSFUL; at send_exception anything
        // that is not a SystemException, a UserException included, reports USER_EXCEPTION.
        switch (state) {
        case REPLY:
            return SUCCESSFUL.value;
        case EXCEPTION:
            return exception instanceof SystemException ? SYSTEM_EXCEPTION.value
                    : USER_EXCEPTION.value;
        case OTHER:
            return forward != null ? LOCATION_FORWARD.value : SUCCESSFUL.value;
        default:
            throw RequestInfos.notAvailable("reply_status");
        }
    }

    @Override
    public org.omg.CORBA.Object forward_reference() {
        // A forward reference is only reported at send_other, and only once setLocationForward has
        // stored one.
        if (state != OTHER || forward == null) {
            throw RequestInfos.notAvailable("forward_reference");
        }
        return forward;
    }

    @Override
    public Any get_slot(int id) throws InvalidSlot {
        // There is no state check here: an id outside the array is InvalidSlot, and a slot never
        // set reads as a new empty Any.
        return RequestInfos.slot(orb, requestCurrent, id);
    }

    @Override
    public ServiceContext get_request_service_context(int id) {
        // Available at every point; an id missing from the request header is BAD_PARAM with minor
        // 26.
        return RequestInfos.toIOP(message.getServiceContext(id), id);
    }

    @Override
    public ServiceContext get_reply_service_context(int id) {
        RequestInfos.checkState(state, "get_reply_service_context", REPLY, EXCEPTION, OTHER);
        // Reads the same Request list that add_reply_service_context writes, so a context added at
        // an earlier send point can be seen here.
        return RequestInfos.toIOP(com.ibm.CORBA.iiop.ServiceContext.find(request.getReplyServiceContexts(), id), id);
    }

    // ServerRequestInfo ........................................................

    @Override
    public Any sending_exception() {
        RequestInfos.checkState(state, "sending_exception", EXCEPTION);
        // A system exception becomes its standard exception struct, a user exception goes in
        // through its Helper's insert, and anything else becomes UNKNOWN.
        return RequestInfos.exceptionAny(orb, exception);
    }

    /**
     * The object key of the target.
     */
    @Override
    public byte[] object_id() {
        RequestInfos.checkState(state, "object_id", RECEIVE, REPLY, EXCEPTION, OTHER);
        // Returns the bytes of the request header's object key, the only identity available
        // without an adapter.
        return message.getObjectKey().getBytes();
    }

    @Override
    public byte[] adapter_id() {
        RequestInfos.checkState(state, "adapter_id", RECEIVE, REPLY, EXCEPTION, OTHER);
        throw RequestInfos.noResources("adapter_id");
    }

    /**
     * The setting org.omg.CORBA.ORBServerId, or the empty string.
     */
    @Override
    public String server_id() {
        RequestInfos.checkState(state, "server_id", RECEIVE, REPLY, EXCEPTION, OTHER);
        String id = orb.getProperty("org.omg.CORBA.ORBServerId");
        return id == null ? "" : id;
    }

    /**
     * The setting org.omg.CORBA.ORBId, or the empty string.
     */
    @Override
    public String orb_id() {
        RequestInfos.checkState(state, "orb_id", RECEIVE, REPLY, EXCEPTION, OTHER);
        String id = orb.getProperty("org.omg.CORBA.ORBId");
        return id == null ? "" : id;
    }

    @Override
    public String[] adapter_name() {
        RequestInfos.checkState(state, "adapter_name", RECEIVE, REPLY, EXCEPTION, OTHER);
        throw RequestInfos.noResources("adapter_name");
    }

    /**
     * The first repository id of the servant.
     */
    @Override
    public String target_most_derived_interface() {
        RequestInfos.checkState(state, "target_most_derived_interface", RECEIVE);
        // Allowed only at receive_request; a handler that is not an ObjectImpl gives NO_RESOURCES.
        return servantIds()[0];
    }

    @Override
    public boolean target_is_a(String id) {
        RequestInfos.checkState(state, "target_is_a", RECEIVE);
        // This is an exact string match against the servant's listed ids, with no lookup beyond
        // what _ids returns.
        for (String servantId : servantIds()) {
            if (servantId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    private String[] servantIds() {
        if (!(handler instanceof ObjectImpl)) {
            throw RequestInfos.noResources("the target's interface");
        }
        return ((ObjectImpl) handler)._ids();
    }

    /**
     * No server policies are registered with this ORB: INV_POLICY (OMG
     * minor 2).
     */
    @Override
    public Policy get_server_policy(int type) {
        // Every type and every interception point gives the same INV_POLICY, with no state check.
        throw new INV_POLICY("No policy of type " + type, OMGVMCID.value | 2,
                CompletionStatus.COMPLETED_NO);
    }

    @Override
    public void set_slot(int id, Any data) throws InvalidSlot {
        // The lookup is made only for its bounds check, and its result is discarded; the value is
        // then stored as given, so a null stored here reads back as an empty Any.
        RequestInfos.slot(orb, requestCurrent, id);
        requestCurrent[id] = data;
    }

    /**
     * Adds a service context to the reply header.
     */
    @Override
    public void add_reply_service_context(ServiceContext sc, boolean replace) {
        // No state check here; an id already in the list with replace false is BAD_INV_ORDER minor
        // 15, while replace true overwrites that entry in place.
        RequestInfos.addServiceContext(request.getReplyServiceContexts(), sc, replace);
    }
}
