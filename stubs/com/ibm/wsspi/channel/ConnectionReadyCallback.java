/*
 * Stands in for the channel framework's hand-over of a new inbound
 * connection to the channel above TCP
 * (com.ibm.wsspi.channel.ConnectionReadyCallback).
 */
package com.ibm.wsspi.channel;

import com.ibm.wsspi.channel.framework.VirtualConnection;

public interface ConnectionReadyCallback {

    /** A connection was accepted; its reads and writes go through vc. */
    void ready(VirtualConnection vc);
}
