package com.ibm.CORBA.iiop;

/**
 * The type of an ORB's portable interceptor manager, which runs the ORB
 * initializers and the request and IOR interceptors.
 */
public interface InterceptorManager {
}
