package com.ibm.rmi.io;

import java.util.ArrayDeque;

/**
 * Value handlers lent to streams for the time they marshal one value. A
 * returned handler is reset and kept for the next stream, up to a limit.
 */
public final class ValueHandlerPool {

    private static final int MAX_IDLE = 16;

    private static final ArrayDeque<ValueHandlerImpl> IDLE = new ArrayDeque<ValueHandlerImpl>();

    private ValueHandlerPool() {
    }

    /**
     * A value handler of its own for a caller outside the streams.
     */
    public static javax.rmi.CORBA.ValueHandler createValueHandler() {
        return new ValueHandlerImpl();
    }

    /**
     * Takes an idle handler if there is one, else builds a new one; the lock covers only the
     * deque, so construction happens outside it.
     */
    public static ValueHandlerImpl getValueHandler() {
        synchronized (IDLE) {
            ValueHandlerImpl vh = IDLE.poll();
            if (vh != null) {
                return vh;
            }
        }
        return new ValueHandlerImpl();
    }

    public static void returnValueHandler(ValueHandlerImpl vh) {
        // Reset outside the lock and before pooling, so every handler a later caller polls has
        // already been reset.
        vh.reset();
        synchronized (IDLE) {
            // Past 16 idle handlers a returned one is dropped; push and poll both use the head, so
            // the most recently returned is reused first.
            if (IDLE.size() < MAX_IDLE) {
                IDLE.push(vh);
            }
        }
    }
}
