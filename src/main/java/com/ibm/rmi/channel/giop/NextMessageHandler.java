package com.ibm.rmi.channel.giop;

/**
 * Hands the reading of a connection's next message on to another thread.
 */
public interface NextMessageHandler {

    /**
     * @return -1 if another thread now reads the next message, 0 otherwise
     */
    int handleNextMessageEarly();
}
