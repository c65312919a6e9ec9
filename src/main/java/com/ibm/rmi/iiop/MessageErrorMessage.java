package com.ibm.rmi.iiop;

/**
 * A MessageError message: a header only, telling the partner that a message
 * it sent could not be read.
 */
public class MessageErrorMessage {
    /**
     * headerOnly takes only the minor version, so the major byte is written over at its offset
     * afterwards.
     */
    private final byte major;
    private final byte minor;

    public MessageErrorMessage(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }

    public byte[] toBytes() {
        byte[] bytes = Message.headerOnly(minor, Message.MESSAGE_ERROR);
        bytes[Message.MAJOR_OFFSET] = major;
        return bytes;
    }
}
