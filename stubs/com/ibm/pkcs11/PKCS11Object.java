/*
 * Stands in for the PKCS#11 token library: a handle to one object (key or
 * certificate) held by a software Token, and the PKCS#11 numbers (object
 * classes CKO_*, key types CKK_*, attribute types CKA_*) that the provider
 * passes to the token, with the values given by the PKCS#11 specification.
 */
package com.ibm.pkcs11;

/**
 * An object on a token, known by its handle.
 */
public final class PKCS11Object {

    /** Object classes (CKO_*). */
    public static final int CERTIFICATE = 0x1;
    public static final int PRIVATE_KEY = 0x3;
    public static final int SECRET_KEY = 0x4;

    /** Key types (CKK_*). */
    public static final int RSA = 0x0;
    public static final int DH = 0x2;
    public static final int EC = 0x3;
    public static final int GENERIC_SECRET = 0x10;
    public static final int RC4 = 0x12;
    public static final int DES = 0x13;
    public static final int DES3 = 0x15;
    public static final int AES = 0x1F;
    public static final int BLOWFISH = 0x20;

    /** Attribute types (CKA_*). */
    public static final int CLASS = 0x0;
    public static final int TOKEN = 0x1;
    public static final int PRIVATE = 0x2;
    public static final int LABEL = 0x3;
    public static final int VALUE = 0x11;
    public static final int CERTIFICATE_TYPE = 0x80;
    public static final int CERTIFICATE_CATEGORY = 0x87;
    public static final int KEY_TYPE = 0x100;
    public static final int SENSITIVE = 0x103;
    public static final int DERIVE = 0x10C;
    public static final int START_DATE = 0x110;
    public static final int MODULUS = 0x120;
    public static final int PUBLIC_EXPONENT = 0x122;
    public static final int PRIVATE_EXPONENT = 0x123;
    public static final int PRIME_1 = 0x124;
    public static final int PRIME_2 = 0x125;
    public static final int EXPONENT_1 = 0x126;
    public static final int EXPONENT_2 = 0x127;
    public static final int COEFFICIENT = 0x128;
    public static final int PRIME = 0x130;
    public static final int BASE = 0x132;
    public static final int VALUE_BITS = 0x160;
    public static final int VALUE_LEN = 0x161;
    public static final int EXTRACTABLE = 0x162;
    public static final int EC_PARAMS = 0x180;

    final long handle;

    PKCS11Object(long handle) {
        this.handle = handle;
    }

    public boolean equals(Object o) {
        return o instanceof PKCS11Object && ((PKCS11Object) o).handle == handle;
    }

    public int hashCode() {
        return Long.hashCode(handle);
    }

    public String toString() {
        return "PKCS11Object " + handle;
    }
}
