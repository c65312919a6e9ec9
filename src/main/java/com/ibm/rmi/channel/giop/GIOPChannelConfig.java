package com.ibm.rmi.channel.giop;

import com.ibm.rmi.iiop.ORB;

/**
 * The settings of the GIOP channel: its ORB, the size of the buffers reads
 * start with, and whether the bytes read are dumped to the trace
 * (com.ibm.CORBA.CommTrace).
 */
public class GIOPChannelConfig {
    private final ORB orb;
    private final int bufferSize;
    private final boolean commTrace;

    public GIOPChannelConfig(ORB orb, int bufferSize) {
        this.orb = orb;
        this.bufferSize = bufferSize;
        // Read once here. A missing setting gives null, which parses as false, so trace stays off.
        this.commTrace = Boolean.parseBoolean(orb.getProperty("com.ibm.CORBA.CommTrace"));
    }

    public ORB getOrb() {
        return orb;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public boolean isCommTraceEnabled() {
        return commTrace;
    }
}
