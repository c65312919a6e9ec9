package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.ExtendedClientRequestInfo;
import com.ibm.CORBA.iiop.ExtendedServerRequestInfo;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.iiop.ServiceContext;

import java.util.ArrayList;
import java.util.List;

import org.omg.PortableInterceptor.ForwardRequest;

/**
 * A call made in-process on a servant of the same ORB, as the local client
 * and server request interceptors see it. The client points run around the
 * server points; the reply service contexts the server side adds are the
 * ones the client side reads.
 */
public class LocalRequest implements Request {
    private final InterceptorManager im;
    private final RequestMessage message;
    private final ClientDelegate delegate;
    private final org.omg.CORBA.Object target;
    /**
     * The server side's add_reply_service_context writes to this list and the client side reads it
     * back. Both sides hold this same Request, so nothing is copied between them.
     */
    private final List<ServiceContext> replyContexts = new ArrayList<>();
    private ExtendedClientRequestInfo clientInfo;
    private ExtendedServerRequestInfo serverInfo;
    private Throwable exception;

    public LocalRequest(ORB orb, IOR ior, String operation, ClientDelegate delegate,
                        org.omg.CORBA.Object target) {
        this.im = orb.getInterceptorManager();
        // The message is built from the object key of the IOR's profile and the operation.
        // Interceptors on both sides read this one message.
        this.message = new RequestMessage(0, true, ior.getProfile().getObjectKeyObject(), operation);
        this.delegate = delegate;
        this.target = target;
    }

    @Override
    public RequestMessage getRequestMessage() {
        return message;
    }

    @Override
    public List<ServiceContext> getReplyServiceContexts() {
        return replyContexts;
    }

    /**
     * Runs send_request on the local client interceptors.
     */
    public void runRequestInterceptors1() throws ForwardRequest {
        // With no local client interceptors, clientInfo stays null and runResponseInterceptors
        // skips the client points.
        if (im.haveLocalClientInterceptors()) {
            clientInfo = im.createClientInfo(this, message, delegate, target, null, null, false);
            im.iterateSendRequest(clientInfo);
        }
    }

    /**
     * Runs receive_request_service_contexts and receive_request on the local
     * server interceptors.
     */
    public void runRequestInterceptors2() throws ForwardRequest {
        if (im.haveLocalServerInterceptors()) {
            // The servant from the delegate becomes the handler. The last argument is false
            // because the call runs on the caller's thread, so the caller's PICurrent is kept.
            serverInfo = im.createServerInfo(this, message, delegate.getCorbaServant(), false);
            // receive_request_service_contexts must run before receive_request, as for a remote
            // request.
            im.iterateReceiveContext(serverInfo);
            im.iterateReceiveRequest(serverInfo);
        }
    }

    /**
     * Records the exception the call ended with.
     */
    public void setException(Throwable exception) {
        // Call this before runResponseInterceptors. If it is never called, exception stays null
        // and the call counts as a normal reply.
        this.exception = exception;
    }

    /**
     * Runs send_reply or send_exception on the server interceptors that ran,
     * then receive_reply or receive_exception on the client ones.
     */
    public void runResponseInterceptors() throws ForwardRequest {
        // The server reply points run before the client ones, as a reply travels. A side whose
        // request points did not run has a null info and is skipped.
        if (serverInfo != null) {
            if (exception == null) {
                im.iterateSendReply(serverInfo);
            } else {
                serverInfo.setException(exception);
                im.iterateSendException(serverInfo);
            }
        }
        if (clientInfo != null) {
            if (exception == null) {
                im.iterateReceiveReply(clientInfo);
            } else {
                clientInfo.setException(exception);
                im.iterateReceiveException(clientInfo);
            }
        }
    }
}
