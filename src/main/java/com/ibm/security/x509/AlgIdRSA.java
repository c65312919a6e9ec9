package com.ibm.security.x509;

/**
 * The AlgorithmIdentifier of an RSA key (PKCS #1 rsaEncryption), whose
 * parameters are a NULL.
 */
public class AlgIdRSA extends AlgorithmId {

    /** Creates the identifier of rsaEncryption with NULL parameters. */
    public AlgIdRSA() {
        // The superclass constructor copies NULL_PARAMS, so this identifier does not hold the
        // shared array.
        super(RSA_OID, NULL_PARAMS);
    }

    /**
     * Creates the identifier of rsaEncryption with the parameters as
     * decoded: a NULL, or absent if <code>params</code> is null.
     */
    AlgIdRSA(byte[] params) {
        super(RSA_OID, params);
    }
}
