/*
 * Stands in for the TCP channel's read completion callback
 * (com.ibm.wsspi.tcp.channel.TCPReadCompletedCallback).
 */
package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

public interface TCPReadCompletedCallback {

    /** The read asked for has its bytes in rc.getBuffers(). */
    void complete(VirtualConnection vc, TCPReadRequestContext rc);

    /** The read failed, or the partner closed the connection. */
    void error(VirtualConnection vc, TCPReadRequestContext rc, IOException e);
}
