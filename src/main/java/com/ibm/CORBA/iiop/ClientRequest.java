package com.ibm.CORBA.iiop;

/**
 * An outgoing request of a client: the stream its arguments are written to,
 * sent by {@link #invoke}, and the retry state the client delegate keeps on it.
 */
public interface ClientRequest {

    /**
     * Sends the request and, unless it is one-way, waits for the reply.
     * @return the reply, or null for a one-way request
     */
    ClientResponse invoke();

    /**
     * Sends the request again, as written, to another target.
     */
    void reInvoke(IOR ior);

    boolean isOneWay();

    /**
     * The retry count and the retry IOR are kept on the request for the client delegate across
     * remarshals.
     */
    int getRetryCount();

    void setRetryCount(int count);

    void incRetryCount();

    /**
     * The target a remarshalled copy of this request is to go to.
     */
    IOR getRetryIOR();

    void setRetryIOR(IOR ior);

    /**
     * PMIPlugin.postRequestMarshalling is given the milliseconds from this time to the end of the
     * invocation.
     */
    long getMarshalStartTime();

    void setMarshalStartTime(long time);

    void write_string(String value);
}
