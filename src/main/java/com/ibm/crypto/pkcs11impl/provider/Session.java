package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.Token;

import java.math.BigInteger;
import java.security.ProviderException;
import java.util.Map;

/**
 * A session with the token, in which objects are made, found, read, used and
 * destroyed. A failing token call is reported as a
 * <code>ProviderException</code> whose cause is the token's error.
 */
final class Session {

    private final Token token;
    private final long handle;

    /** Opens a session with the token. */
    Session(Token token) {
        this.token = token;
        try {
            // The handle is final, so a failed open throws from the constructor and leaves no
            // half-made session.
            this.handle = token.openSession();
        } catch (PKCS11Exception e) {
            throw failure(e);
        }
    }

    /** Returns an attribute of an object, or null if it has none. */
    Object getAttrValue(PKCS11Object object, int type) {
        try {
            return token.getAttributeValue(handle, object, type);
        } catch (PKCS11Exception e) {
            throw failure(e);
        }
    }

    /** Makes an object with the attributes. */
    PKCS11Object createObject(Map<Integer, Object> attributes) {
        try {
            return token.createObject(handle, types(attributes), values(attributes));
        } catch (PKCS11Exception e) {
            throw failure(e);
        }
    }

    /** Returns the objects that have all the attributes. */
    PKCS11Object[] findObjects(Map<Integer, Object> attributes) {
        try {
            return token.findObjects(handle, types(attributes), values(attributes));
        } catch (PKCS11Exception e) {
            throw failure(e);
        }
    }

    void destroyObject(PKCS11Object object) {
        try {
            token.destroyObject(handle, object);
        } catch (PKCS11Exception e) {
            throw failure(e);
        }
    }

    /**
     * Derives a secret key object from a private key object with a
     * mechanism. A <code>BigInteger</code> parameter (a Diffie-Hellman
     * public value) goes to the token as its unsigned big-endian bytes.
     */
    PKCS11Object deriveKey(int mechanism, Object parameter, PKCS11Object baseKey,
                           int[] types, Object[] values) {
        // The token takes the public value as unsigned bytes, so the sign byte that toByteArray
        // may add is dropped here.
        if (parameter instanceof BigInteger) {
            parameter = unsigned((BigInteger) parameter);
        }
        try {
            return token.deriveKey(handle, mechanism, parameter, baseKey, types, values);
        } catch (PKCS11Exception e) {
            throw failure(e);
        }
    }

    /** Closes the session; its session objects go with it. */
    void close() {
        try {
            token.closeSession(handle);
        } catch (PKCS11Exception e) {
            throw failure(e);
        }
    }

    /** Returns whether the exception is the token refusing to reveal a value. */
    static boolean isSensitive(RuntimeException e) {
        // True only when the cause is a token error with the attribute-sensitive code; any other
        // failure gives false.
        return e.getCause() instanceof PKCS11Exception
            && ((PKCS11Exception) e.getCause()).getErrorCode() == PKCS11Exception.ATTRIBUTE_SENSITIVE;
    }

    /** The value's unsigned big-endian bytes, without a leading zero byte. */
    static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // For a non-negative value, a leading zero is only a sign byte: 255 gives {0x00, 0xFF} and
        // becomes {0xFF}. The length test keeps zero as the single byte {0x00}.
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] shorter = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, shorter, 0, shorter.length);
            return shorter;
        }
        return bytes;
    }

    private static int[] types(Map<Integer, Object> attributes) {
        // Keys and values come from the same map, so types[i] pairs with values[i]; a map changed
        // between the two calls would break the pairing.
        return attributes.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    private static Object[] values(Map<Integer, Object> attributes) {
        return attributes.values().toArray();
    }

    private static ProviderException failure(PKCS11Exception e) {
        // The code in hex shows the token's error number, and the token's exception stays as the
        // cause so that isSensitive can read its code.
        return new ProviderException("Token error 0x" + Integer.toHexString(e.getErrorCode())
            + ": " + e.getMessage(), e);
    }
}
