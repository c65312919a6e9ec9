package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.ProviderException;

/**
 * A private key held by the token: its object on the token. The private
 * value is read from the token when asked for, if the token reveals it.
 */
abstract class TokenPrivateKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so these fields are null in a deserialized key.
     */
    private final transient SessionManager sessionManager;
    private final transient PKCS11Object object;

    TokenPrivateKey(SessionManager sessionManager, PKCS11Object object) {
        this.sessionManager = sessionManager;
        this.object = object;
    }

    PKCS11Object getObject() {
        return object;
    }

    /** Returns whether the key's object is on the manager's token. */
    boolean isOn(SessionManager manager) {
        // Compares token identity, not equality. Two managers without a token do not count as
        // sharing one.
        return manager.getToken() != null && manager.getToken() == sessionManager.getToken();
    }

    /** Returns the private value, or null if the token does not reveal it. */
    final BigInteger readValue() {
        byte[] value = (byte[]) sessionManager.readAttribute(object, PKCS11Object.VALUE);
        // Signum 1 reads the token's bytes as unsigned, so a set top bit does not make the value
        // negative.
        return value == null ? null : new BigInteger(1, value);
    }

    /**
     * Returns the private value.
     *
     * @exception ProviderException if the token does not reveal it
     */
    final BigInteger getValue() {
        BigInteger value = readValue();
        if (value == null) {
            throw new ProviderException("The token does not reveal the private value");
        }
        return value;
    }

    /** Returns "PKCS#8", or null if the token does not reveal the key. */
    public String getFormat() {
        // Reads the value from the token on every call, so the format follows whether the token
        // reveals the key at that moment.
        return getEncoded() == null ? null : "PKCS#8";
    }

    /** Returns the PKCS #8 encoding, or null if the token does not reveal the key. */
    public byte[] getEncoded() {
        BigInteger value = readValue();
        return value == null ? null : encode(value);
    }

    /** Returns the PKCS #8 encoding of the key with the private value. */
    abstract byte[] encode(BigInteger value);
}
