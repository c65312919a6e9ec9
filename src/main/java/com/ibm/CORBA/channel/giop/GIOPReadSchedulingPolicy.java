package com.ibm.CORBA.channel.giop;

/**
 * When the reader of a connection hands reading on to another thread: EARLY,
 * before a message is handled, so the next can be read meanwhile; LATE, not
 * while handling it.
 */
public enum GIOPReadSchedulingPolicy {
    /**
     * GIOPChannelPlugin asks for EARLY, so the next read starts before handling.
     */
    EARLY, LATE
}
