package com.ibm.rmi.util;

/**
 * Table of objects read from a stream, keyed by the stream offset they were read at, so that
 * indirections to them can be resolved.
 */
public abstract class Store {

    public abstract void add(int index, Object value);

    /**
     * Throws rather than returning null when nothing was stored at the offset.
     */
    public abstract Object get(int index) throws NoSuchElementException;

    /**
     * Nothing was stored at the requested offset.
     */
    public static class NoSuchElementException extends Exception {
        public NoSuchElementException(int index) {
            super("Nothing stored at offset " + index);
        }
    }
}
