/*
 * Stands in for the channel framework's checked exception
 * (com.ibm.wsspi.channel.framework.exception.ChannelException).
 */
package com.ibm.wsspi.channel.framework.exception;

public class ChannelException extends Exception {

    private static final long serialVersionUID = 1L;

    public ChannelException(String message) {
        super(message);
    }
}
