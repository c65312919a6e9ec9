/*
 * Exercises the provider's asymmetric services through the JCA by provider name: key pair
 * generators, key factories, key agreements, raw-data signatures, certificate and CRL parsing,
 * algorithm parameters, the TLS premaster secret generator and the JCEKS keystore. Reference keys
 * and results come from the runtime's default providers or Bouncy Castle, so each result is
 * checked against another implementation or by a round trip. Tests share no state beyond the
 * provider registration made before any of them runs.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ibm.security.internal.spec.GCMParameterSpec;
import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The asymmetric services, certificates, TLS generators and keystores of the
 * provider, through the JCA.
 */
class AsymmetricServicesTest {

    /**
     * Every getInstance call that must reach the provider under test names it with this; calls
     * without it use the default provider order.
     */
    private static final String PROVIDER = "IBMJCE";

    @BeforeAll
    static void addProvider() {
        // Skips building a second IBMJCE when another test class in the same run has already
        // registered it; addProvider appends at the end, so calls without a provider name prefer
        // providers installed earlier.
        if (Security.getProvider(PROVIDER) == null) {
            Security.addProvider(new IBMJCE());
        }
    }

    /**
     * Reference pairs come from the first installed provider offering the algorithm; EC needs a
     * named curve, here the 256-bit secp256r1, while the others keep the generator's default size.
     */
    private static KeyPair jdkKeyPair(String algorithm) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        if (algorithm.equals("EC")) {
            generator.initialize(new ECGenParameterSpec("secp256r1"));
        }
        return generator.generateKeyPair();
    }

    private static DHParameterSpec dhParameters() throws Exception {
        // Takes p and g from a newly generated DH key, so both DH tests get parameters without a
        // parameter generator.
        return ((DHPublicKey) jdkKeyPair("DH").getPublic()).getParams();
    }

    @Test
    void generatesDHKeyPairsForGivenParameters() throws Exception {
        DHParameterSpec params = dhParameters();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", PROVIDER);
        generator.initialize(params, new SecureRandom());
        KeyPair pair = generator.generateKeyPair();
        DHPublicKey pub = (DHPublicKey) pair.getPublic();
        // The group must pass through unchanged, and the public value must equal g to the power of
        // the private x mod p, which ties the two halves of the pair together.
        assertEquals(params.getP(), pub.getParams().getP());
        assertEquals(params.getG().modPow(((javax.crypto.interfaces.DHPrivateKey) pair.getPrivate()).getX(),
            params.getP()), pub.getY());
    }

    @ParameterizedTest
    @ValueSource(strings = {"DH", "DSA", "EC"})
    void keyFactoryReadsAndWritesEncodings(String algorithm) throws Exception {
        KeyPair pair = jdkKeyPair(algorithm);
        KeyFactory factory = KeyFactory.getInstance(algorithm, PROVIDER);
        PublicKey pub = factory.generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
        PrivateKey priv = factory.generatePrivate(new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded()));
        assertEquals(PROVIDER, Security.getProvider(PROVIDER).getName());
        assertEquals("com.ibm.crypto.provider", pub.getClass().getPackageName());
        // Both encodings must come back byte for byte, and the runtime's factory must read the
        // provider's public encoding into a key equal to the original.
        assertArrayEquals(pair.getPublic().getEncoded(), pub.getEncoded());
        assertArrayEquals(pair.getPrivate().getEncoded(), priv.getEncoded());
        assertEquals(pair.getPublic(), KeyFactory.getInstance(algorithm).generatePublic(
            new X509EncodedKeySpec(pub.getEncoded())));
    }

    @ParameterizedTest
    @CsvSource({"DH, DH", "ECDH, EC"})
    void twoPartiesAgreeOnASecret(String agreement, String keys) throws Exception {
        KeyPair alice;
        KeyPair bob;
        // Both DH parties need one group, so they come from one provider generator set up with
        // shared parameters; EC parties share the fixed curve of jdkKeyPair.
        if (keys.equals("DH")) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", PROVIDER);
            generator.initialize(dhParameters(), new SecureRandom());
            alice = generator.generateKeyPair();
            bob = generator.generateKeyPair();
        } else {
            alice = jdkKeyPair(keys);
            bob = jdkKeyPair(keys);
        }
        KeyAgreement first = KeyAgreement.getInstance(agreement, PROVIDER);
        first.init(alice.getPrivate());
        first.doPhase(bob.getPublic(), true);
        KeyAgreement second = KeyAgreement.getInstance(agreement, PROVIDER);
        second.init(bob.getPrivate());
        second.doPhase(alice.getPublic(), true);
        byte[] secret = first.generateSecret();
        // 32 bytes is the length of an ECDH secret on the 256-bit curve; each side uses its own
        // private key and the other's public key, and the two secrets must be equal.
        assertTrue(secret.length >= 32);
        assertArrayEquals(secret, second.generateSecret());
    }

    @ParameterizedTest
    @CsvSource({"DatawithRSA, RSA", "DatawithECDSA, EC"})
    void signsAndVerifiesRawData(String algorithm, String keys) throws Exception {
        KeyPair pair = jdkKeyPair(keys);
        byte[] message = "the data to sign".getBytes();
        Signature signer = Signature.getInstance(algorithm, PROVIDER);
        signer.initSign(pair.getPrivate());
        signer.update(message);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance(algorithm, PROVIDER);
        verifier.initVerify(pair.getPublic());
        verifier.update(message);
        assertTrue(verifier.verify(signature));
        // initVerify starts a fresh verification; flipping the low bit of the first byte must make
        // the unchanged signature fail.
        verifier.initVerify(pair.getPublic());
        message[0] ^= 1;
        verifier.update(message);
        assertFalse(verifier.verify(signature));
    }

    @Test
    void ecdsaVerifiesAgainAfterASignatureOutOfRange() throws Exception {
        KeyPair pair = jdkKeyPair("EC");
        byte[] message = "the data to sign".getBytes();
        Signature signer = Signature.getInstance("DatawithECDSA", PROVIDER);
        signer.initSign(pair.getPrivate());
        signer.update(message);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("DatawithECDSA", PROVIDER);
        verifier.initVerify(pair.getPublic());
        verifier.update(message);
        // r = 0 and s = 1
        assertFalse(verifier.verify(new byte[] {0x30, 6, 2, 1, 0, 2, 1, 1}));
        // verify returns the object to its state after initVerify whether it accepts or not, so
        // the message is fed again; the genuine signature must still pass after the malformed one
        // was rejected.
        verifier.update(message);
        assertTrue(verifier.verify(signature));
    }

    @Test
    void ecdsaOfDataLongerThanTheOrderMatchesTheRuntime() throws Exception {
        KeyPair pair = jdkKeyPair("EC");
        // 48 bytes are longer than the 32-byte order of secp256r1, so the signer must reduce the
        // data to its leftmost 256 bits; the runtime's NONEwithECDSA, which signs data without
        // hashing, checks that both sides do the same in each direction.
        byte[] message = new byte[48];
        new SecureRandom().nextBytes(message);
        Signature ours = Signature.getInstance("DatawithECDSA", PROVIDER);
        Signature jdk = Signature.getInstance("NONEwithECDSA");
        ours.initSign(pair.getPrivate());
        ours.update(message);
        jdk.initVerify(pair.getPublic());
        jdk.update(message);
        assertTrue(jdk.verify(ours.sign()));
        jdk.initSign(pair.getPrivate());
        jdk.update(message);
        ours.initVerify(pair.getPublic());
        ours.update(message);
        assertTrue(ours.verify(jdk.sign()));
    }

    @Test
    void ecdhSecretHasTheFieldsLengthWhenTheOrderIsLonger() throws Exception {
        // secp224k1: a 224-bit field and a 225-bit order
        java.security.Provider bc = new org.bouncycastle.jce.provider.BouncyCastleProvider();
        // Bouncy Castle generates the keys on this curve and computes the reference secret the
        // provider's ECDH must match.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", bc);
        generator.initialize(new ECGenParameterSpec("secp224k1"));
        KeyPair alice = generator.generateKeyPair();
        KeyPair bob = generator.generateKeyPair();
        KeyAgreement ours = KeyAgreement.getInstance("ECDH", PROVIDER);
        ours.init(alice.getPrivate());
        ours.doPhase(bob.getPublic(), true);
        KeyAgreement theirs = KeyAgreement.getInstance("ECDH", bc);
        theirs.init(bob.getPrivate());
        theirs.doPhase(alice.getPublic(), true);
        // With a 224-bit field the shared x coordinate takes 28 bytes, while sizing by the 225-bit
        // order would give 29, so the secrets must agree in length as well as content.
        assertArrayEquals(theirs.generateSecret(), ours.generateSecret());
    }

    private static byte[] resource(String name) throws Exception {
        // A relative name resolves against this class's package, so the files lie beside it in the
        // test resources; a missing file gives a null stream and the read fails with
        // NullPointerException.
        try (InputStream in = AsymmetricServicesTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    void readsACertificateAndACrl() throws Exception {
        CertificateFactory ours = CertificateFactory.getInstance("X.509", PROVIDER);
        CertificateFactory jdk = CertificateFactory.getInstance("X.509", "SUN");
        byte[] certBytes = resource("ca.der");
        X509Certificate cert = (X509Certificate) ours.generateCertificate(new java.io.ByteArrayInputStream(certBytes));
        X509Certificate expected = (X509Certificate) jdk.generateCertificate(new java.io.ByteArrayInputStream(certBytes));
        assertEquals(expected.getSubjectX500Principal(), cert.getSubjectX500Principal());
        assertEquals(expected.getSerialNumber(), cert.getSerialNumber());
        assertEquals(expected.getNotAfter(), cert.getNotAfter());
        // Re-reading the provider's public key through the runtime's EC factory puts both keys in
        // one implementation before equals compares them; the certificate must hold an EC key.
        assertEquals(expected.getPublicKey(), KeyFactory.getInstance("EC").generatePublic(
            new X509EncodedKeySpec(cert.getPublicKey().getEncoded())));
        assertArrayEquals(expected.getKeyUsage(), cert.getKeyUsage());
        // The certificate is checked against its own public key, so ca.der must be self-signed.
        cert.verify(expected.getPublicKey());
        // a sequence shorter than its four-byte header
        assertThrows(java.security.cert.CertificateException.class,
            () -> ours.generateCertificate(new java.io.ByteArrayInputStream(new byte[] {0x30, 0, 0, 0})));

        // crl.der must be issued by the same CA, list exactly one revoked serial, hex 1234, leave
        // out the CA certificate's own serial, and carry a signature made with the CA key.
        X509CRL crl = (X509CRL) ours.generateCRL(new java.io.ByteArrayInputStream(resource("crl.der")));
        assertEquals(expected.getSubjectX500Principal(), crl.getIssuerX500Principal());
        assertEquals(1, crl.getRevokedCertificates().size());
        assertNotNull(crl.getRevokedCertificate(new java.math.BigInteger("1234", 16)));
        assertFalse(crl.isRevoked(cert));
        crl.verify(expected.getPublicKey());
    }

    @Test
    void dsaParametersEncodeAndDecode() throws Exception {
        DSAParams params = ((DSAPublicKey) jdkKeyPair("DSA").getPublic()).getParams();
        // Both instances receive the same p, q and g; the provider's encoding must match the
        // runtime's byte for byte and survive a decode and encode unchanged.
        AlgorithmParameters ours = AlgorithmParameters.getInstance("DSA", PROVIDER);
        ours.init(new DSAParameterSpec(params.getP(), params.getQ(), params.getG()));
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("DSA");
        jdk.init(new DSAParameterSpec(params.getP(), params.getQ(), params.getG()));
        assertArrayEquals(jdk.getEncoded(), ours.getEncoded());
        AlgorithmParameters decoded = AlgorithmParameters.getInstance("DSA", PROVIDER);
        decoded.init(ours.getEncoded());
        assertArrayEquals(ours.getEncoded(), decoded.getEncoded());
    }

    @Test
    void gcmParametersKeepTheirSpec() throws Exception {
        AlgorithmParameters params = AlgorithmParameters.getInstance("GCM", PROVIDER);
        // A 96-bit tag with a 12-byte IV; the AAD set on the spec must come back from
        // getParameterSpec along with the tag length and IV.
        GCMParameterSpec spec = new GCMParameterSpec(96, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        spec.setAAD(new byte[] {42});
        params.init(spec);
        GCMParameterSpec back = params.getParameterSpec(GCMParameterSpec.class);
        assertEquals(96, back.getTLen());
        assertArrayEquals(spec.getIV(), back.getIV());
        assertArrayEquals(new byte[] {42}, back.getAAD());
        // the code keeps no encoded form of GCM parameters
        assertThrows(java.io.IOException.class, params::getEncoded);
        java.security.AlgorithmParameterGenerator generator =
            java.security.AlgorithmParameterGenerator.getInstance("GCM", PROVIDER);
        assertThrows(java.security.InvalidAlgorithmParameterException.class,
            () -> generator.init(new javax.crypto.spec.IvParameterSpec(new byte[12])));
    }

    @Test
    void generatesATls12PremasterSecret() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("TlsRsaPremasterSecret", PROVIDER);
        // The secret must be 48 bytes with the two version numbers, 3 and 3, in its first two
        // bytes; a second call must give a different secret.
        generator.init(new TlsRsaPremasterSecretParameterSpec(3, 3));
        byte[] secret = generator.generateKey().getEncoded();
        assertEquals(48, secret.length);
        assertEquals(3, secret[0]);
        assertEquals(3, secret[1]);
        assertFalse(java.util.Arrays.equals(secret, generator.generateKey().getEncoded()));
    }

    @Test
    void jceksKeepsASecretKeyEntry() throws Exception {
        // load with a null stream and password starts an empty keystore in memory; the AES key
        // stored under one password must come back with it, while another password gives
        // UnrecoverableKeyException.
        KeyStore store = KeyStore.getInstance("JCEKS", PROVIDER);
        store.load(null, null);
        SecretKey key = new SecretKeySpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, "AES");
        store.setKeyEntry("secret", key, "pass".toCharArray(), null);
        assertTrue(store.isKeyEntry("secret"));
        assertArrayEquals(key.getEncoded(), store.getKey("secret", "pass".toCharArray()).getEncoded());
        assertThrows(java.security.UnrecoverableKeyException.class,
            () -> store.getKey("secret", "wrong".toCharArray()));
    }
}
