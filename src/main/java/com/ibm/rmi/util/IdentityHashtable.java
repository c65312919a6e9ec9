package com.ibm.rmi.util;

import java.util.IdentityHashMap;

/**
 * Table of objects already written to a stream and the stream positions
 * they were written at. Keys are compared by identity, so two equal but
 * distinct objects get separate entries.
 */
public final class IdentityHashtable extends IdentityHashMap<Object, Integer> {

    /**
     * Fixed id of the serialized form; changing it makes tables already serialized unreadable.
     */
    private static final long serialVersionUID = 1L;
}
