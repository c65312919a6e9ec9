/*
 * Stands in for the TCP channel's view of a connection that the channel
 * above it hands out (com.ibm.wsspi.tcp.channel.TCPConnectionContext).
 */
package com.ibm.wsspi.tcp.channel;

public abstract class TCPConnectionContext {
}
