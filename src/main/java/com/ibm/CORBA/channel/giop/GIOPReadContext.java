package com.ibm.CORBA.channel.giop;

import com.ibm.wsspi.tcp.channel.TCPReadCompletedCallback;

/**
 * The reading side of a GIOP channel connection: the TCP channel calls it
 * back when a read is done.
 */
public abstract class GIOPReadContext implements TCPReadCompletedCallback {
}
