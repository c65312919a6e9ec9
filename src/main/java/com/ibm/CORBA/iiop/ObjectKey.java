package com.ibm.CORBA.iiop;

import java.util.Arrays;

/**
 * The object key of an IIOP profile: opaque octets that name an object
 * within its server. Keys are equal when their octets are.
 */
public final class ObjectKey {
    private final byte[] key;

    public ObjectKey(byte[] key) {
        // The array is held, not copied. Changing it later changes the key and its hash.
        this.key = key;
    }

    /**
     * Returns the octets of the key.
     */
    public byte[] getBytes() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectKey && Arrays.equals(key, ((ObjectKey) other).key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }
}
