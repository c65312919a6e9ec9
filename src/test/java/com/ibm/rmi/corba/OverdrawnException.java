package com.ibm.rmi.corba;

/**
 * A withdrawal larger than the balance: the application exception of the
 * remote interface that DynamicStubServer serves.
 */
public class OverdrawnException extends Exception {
    private static final long serialVersionUID = 1L;

    public final int shortfall;

    public OverdrawnException(int shortfall) {
        // The message is built from the shortfall, and the client checks it after the round trip
        // as "short by 7".
        super("short by " + shortfall);
        this.shortfall = shortfall;
    }
}
