/*
 * Builds the provider's whole list of services in its constructor from a table in which each row
 * gives a service type, an algorithm name and the simple name of the implementing class. The
 * package prefix is added to that name, and the class is loaded by reflection only when a caller
 * asks for an instance. A class that fails to link at that point is turned into a
 * NoSuchAlgorithmException rather than escaping as an Error. A separate static check tells whether
 * a class was loaded from the same code source location as the provider. Rows are registered in
 * table order, and putService replaces an earlier service that has the same type and algorithm.
 */
package com.ibm.crypto.provider;

import java.net.URL;
import java.security.CodeSource;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Objects;

/**
 * The provider: registers each service class of this package under the
 * algorithm that its class name gives.
 */
public final class IBMJCE extends Provider {

    private static final long serialVersionUID = 1L;

    /**
     * Must end with a dot, since it is joined straight onto the third column: the row {"Cipher",
     * "AES", "AESCipher"} names com.ibm.crypto.provider.AESCipher.
     */
    private static final String PACKAGE = "com.ibm.crypto.provider.";

    /** Each service as type, algorithm and class name in this package. */
    private static final String[][] SERVICES = {
        {"Cipher", "AES", "AESCipher"},
        {"Cipher", "AESWrap", "AESWrapCipher"},
        {"Cipher", "Blowfish", "BlowfishCipher"},
        {"Cipher", "DES", "DESCipher"},
        {"Cipher", "DESede", "DESedeCipher"},
        {"Cipher", "Mars", "Mars"},
        {"Cipher", "Seal", "Seal"},
        {"Cipher", "PBEWithMD2AndDES", "PBEWithMD2AndDESCipher"},
        {"Cipher", "PBEWithMD5AndDES", "PBEWithMD5AndDESCipher"},
        {"Cipher", "PBEWithSHA1AndDES", "PBEWithSHA1AndDESCipher"},
        {"Cipher", "PBEWithMD2AndRC2", "PBEWithMD2AndRC2"},
        {"Cipher", "PBEWithMD5AndRC2", "PBEWithMD5AndRC2"},
        {"Cipher", "PBEWithSHA1AndRC2", "PBEWithSHA1AndRC2"},
        {"Cipher", "PBEWithMD2AndTripleDES", "PBEWithMD2AndTripleDESCipher"},
        {"Cipher", "PBEWithMD5AndTripleDES", "PBEWithMD5AndTripleDESCipher"},
        {"Cipher", "PBEWithSHAAnd2KeyTripleDES", "PBEWithSHAAnd2KeyTripleDESCipher"},
        {"Cipher", "PBEWithSHAAnd3KeyTripleDES", "PBEWithSHAAnd3KeyTripleDESCipher"},
        {"Cipher", "PBEWithSHAAnd40BitRC2", "PBEWithSHAAnd40BitRC2"},
        {"Cipher", "PBEWithSHAAnd128BitRC2", "PBEWithSHAAnd128BitRC2"},
        {"Cipher", "PBEWithSHAAnd40BitRC4", "PBEWithSHAAnd40BitRC4"},
        {"Cipher", "PBEWithSHAAnd128BitRC4", "PBEWithSHAAnd128BitRC4"},
        {"KeyGenerator", "ARCFOUR", "ARCFOURKeyGenerator"},
        {"KeyGenerator", "Blowfish", "BlowfishKeyGenerator"},
        {"KeyGenerator", "DESede", "DESedeKeyGenerator"},
        {"KeyGenerator", "Mars", "MarsKeyGenerator"},
        {"KeyGenerator", "Seal", "SealKeyGenerator"},
        {"KeyGenerator", "HmacMD2", "HmacMD2KeyGenerator"},
        {"KeyGenerator", "HmacMD5", "HmacMD5KeyGenerator"},
        {"KeyGenerator", "HmacSHA1", "HmacSHA1KeyGenerator"},
        {"KeyGenerator", "HmacSHA224", "HmacSHA224KeyGenerator"},
        {"KeyGenerator", "HmacSHA256", "HmacSHA256KeyGenerator"},
        {"KeyGenerator", "HmacSHA384", "HmacSHA384KeyGenerator"},
        {"KeyGenerator", "HmacSHA512", "HmacSHA512KeyGenerator"},
        {"Mac", "HmacMD2", "HmacMD2"},
        {"Mac", "HmacSHA1", "HmacSHA1"},
        {"Mac", "HmacSHA224", "HmacSHA224"},
        {"Mac", "HmacSHA256", "HmacSHA256"},
        {"Mac", "HmacSHA384", "HmacSHA384"},
        {"Mac", "HmacSHA512", "HmacSHA512"},
        {"AlgorithmParameters", "Blowfish", "BlowfishParameters"},
        {"AlgorithmParameters", "DESede", "DESedeParameters"},
        {"SecretKeyFactory", "PKCS5DerivedKey", "PKCS5DerivedKeyFactory"},
        {"Cipher", "ElGamal", "ELGamalCipher"},
        {"KeyAgreement", "DH", "DHKeyAgreement"},
        {"KeyAgreement", "ECDH", "ECDHKeyAgreement"},
        {"KeyFactory", "DH", "DHKeyFactory"},
        {"KeyFactory", "DSA", "DSAKeyFactory"},
        {"KeyFactory", "EC", "ECKeyFactory"},
        {"KeyPairGenerator", "DH", "DHKeyPairGenerator"},
        {"KeyPairGenerator", "DSA", "DSAKeyPairGenerator"},
        {"AlgorithmParameterGenerator", "DH", "DHParameterGenerator"},
        {"AlgorithmParameterGenerator", "DSA", "DSAParameterGenerator"},
        {"AlgorithmParameterGenerator", "GCM", "GCMParameterGenerator"},
        {"AlgorithmParameters", "DSA", "DSAParameters"},
        {"AlgorithmParameters", "GCM", "GCMParameters"},
        {"Signature", "SHA1withRSA", "SHA1withRSA"},
        {"Signature", "MD2withRSA", "MD2withRSA"},
        {"Signature", "SHA1withDSA", "SHA1withDSA"},
        {"Signature", "SHA1withECDSA", "SHA1withECDSA"},
        {"Signature", "DatawithRSA", "DatawithRSA"},
        {"Signature", "DatawithDSA", "DatawithDSA"},
        {"Signature", "DatawithECDSA", "DatawithECDSA"},
        {"KeyGenerator", "TlsRsaPremasterSecret", "TlsRsaPremasterSecretGenerator"},
        {"KeyGenerator", "TlsMasterSecret", "TlsMasterSecretGenerator"},
        {"KeyGenerator", "TlsKeyMaterial", "TlsKeyMaterialGenerator"},
        {"CertificateFactory", "X.509", "X509Factory"},
        {"KeyStore", "JCEKS", "JceKeyStore"},
        {"KeyStore", "PKCS12", "PKCS12KeyStore"},
        {"KeyStore", "JCERACFKS", "JceRACFKeyStore"},
    };

    /**
     * The platform's provider loading calls a public no-argument constructor by reflection, so
     * this signature has to stay.
     */
    public IBMJCE() {
        super("IBMJCE", "1.0", "Cryptographic provider");
        for (String[] service : SERVICES) {
            // Each row becomes its own anonymous Service with null aliases and null attributes, so
            // an algorithm is found only under the name in its row, for example "AESWrap", and not
            // under any alias.
            putService(new Service(this, service[0], service[1], PACKAGE + service[2], null, null) {
                /** A class that cannot initialise is reported as a missing algorithm. */
                @Override
                public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
                    // super.newInstance already reports a class that cannot be found as
                    // NoSuchAlgorithmException. Errors raised while linking or initialising a
                    // class, such as NoClassDefFoundError or ExceptionInInitializerError, are
                    // LinkageErrors and would otherwise reach the caller unchecked.
                    try {
                        return super.newInstance(parameter);
                    } catch (LinkageError e) {
                        // Keeps the LinkageError as the cause, so the reason the class failed
                        // stays visible to whoever handles the exception.
                        throw new NoSuchAlgorithmException(getAlgorithm() + " cannot be loaded", e);
                    }
                }
            });
        }
    }

    /**
     * Returns whether the class belongs to the provider, i.e. was loaded
     * from the provider's own code source.
     */
    static boolean isVerified(Class<?> c) {
        // A null class gives false. Objects.equals treats two null locations as equal, so a class
        // without a code source matches when the provider's own class also has none.
        return c != null && Objects.equals(location(c), location(IBMJCE.class));
    }

    private static URL location(Class<?> c) {
        // getCodeSource may return null, for example for classes whose origin the class loader did
        // not record, and the location is then taken as null instead of dereferenced.
        CodeSource source = c.getProtectionDomain().getCodeSource();
        return source == null ? null : source.getLocation();
    }
}
