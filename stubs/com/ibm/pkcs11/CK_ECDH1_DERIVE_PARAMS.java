/*
 * Stands in for the PKCS#11 token library: the parameters of the ECDH key
 * derivation mechanism CKM_ECDH1_DERIVE (the PKCS#11 structure of the same
 * name), as the software Token reads them.
 */
package com.ibm.pkcs11;

/**
 * Parameters of an ECDH derivation: the key derivation function, optional
 * shared data, and the other party's public point.
 */
public final class CK_ECDH1_DERIVE_PARAMS {

    /** The key derivation function applied to the shared value (CKD_*). */
    public final long kdf;

    /** Shared data for the key derivation function, or null. */
    public final byte[] pSharedData;

    /** The other party's public point, raw or as a DER OCTET STRING. */
    public final byte[] pPublicData;

    public CK_ECDH1_DERIVE_PARAMS(long kdf, byte[] sharedData, byte[] publicData) {
        this.kdf = kdf;
        this.pSharedData = sharedData;
        this.pPublicData = publicData;
    }
}
