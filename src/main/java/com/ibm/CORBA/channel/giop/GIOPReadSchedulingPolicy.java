package com.ibm.CORBA.channel.giop;

/**
 * When the reader of a connection hands reading on to another thread: EARLY,
 * before a message is handled, so the next can be read meanwhile; LATE, not
 * while handling it.
 */
public final class GIOPReadSchedulingPolicy {

    public static final GIOPReadSchedulingPolicy EARLY = new GIOPReadSchedulingPolicy("EARLY");
    public static final GIOPReadSchedulingPolicy LATE = new GIOPReadSchedulingPolicy("LATE");

    private final String name;

    private GIOPReadSchedulingPolicy(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
