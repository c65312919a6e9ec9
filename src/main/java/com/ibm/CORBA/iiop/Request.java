package com.ibm.CORBA.iiop;

import java.util.List;

/**
 * A request as the request interceptors see it: the request header with its
 * service contexts, and the service contexts of the reply.
 */
public interface Request {

    /**
     * Service contexts added to its list before it is written are sent with the request.
     */
    RequestMessage getRequestMessage();

    /**
     * The service contexts of the reply: on the client those the reply
     * brought, on the server the list the reply header is written from.
     */
    List<ServiceContext> getReplyServiceContexts();
}
