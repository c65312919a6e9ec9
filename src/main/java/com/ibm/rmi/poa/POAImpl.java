package com.ibm.rmi.poa;

/**
 * A portable object adapter. This ORB serves objects through ORB.connect
 * only, so no adapter is ever made; the interceptor manager names the type
 * for the adapter of an IOR interceptor's information.
 */
public class POAImpl {
}
