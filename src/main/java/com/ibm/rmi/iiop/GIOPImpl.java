package com.ibm.rmi.iiop;

/**
 * The GIOP protocol engine the transport manager hands to every connection
 * it creates.
 */
public class GIOPImpl {
}
