package com.ibm.crypto.provider;

import java.math.BigInteger;

/**
 * Byte array helpers.
 */
final class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * The magnitude of a non-negative value as big-endian bytes, without
     * the sign byte {@link BigInteger#toByteArray()} adds when the top bit is
     * set. Zero gives a single zero byte.
     */
    static byte[] toUnsignedBytes(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // For a non-negative value, a leading zero is only the sign byte: 128 gives {0x00, 0x80}
        // and becomes {0x80}.
        if (bytes.length > 1 && bytes[0] == 0) {
            return subArray(bytes, 1, bytes.length - 1);
        }
        return bytes;
    }

    /** The bytes of {@code a} followed by those of {@code b}; null counts as empty. */
    static byte[] concat(byte[] a, byte[] b) {
        if (a == null) {
            a = new byte[0];
        }
        if (b == null) {
            b = new byte[0];
        }
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /** A copy of {@code length} bytes of {@code array} from {@code offset}. */
    static byte[] subArray(byte[] array, int offset, int length) {
        byte[] result = new byte[length];
        // An offset plus length past the end of the array makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(array, offset, result, 0, length);
        return result;
    }
}
