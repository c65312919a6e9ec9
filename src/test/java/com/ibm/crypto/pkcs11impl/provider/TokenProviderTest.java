/*
 * Tests a provider backed by a software token kept in a temporary file. Each test opens the token
 * with openToken, uses it through standard KeyAgreement or KeyStore objects and logs out at the
 * end. Agreement results are checked against the JDK's own DH and ECDH. A stored keystore entry is
 * read back by Reader, which runs as a separate Java process on the same token file.
 */
package com.ibm.crypto.pkcs11impl.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Random;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The token provider: key agreement with a key on the token, and the token
 * keystore across two runs, on the software token.
 */
class TokenProviderTest {

    /**
     * Used to initialise the provider and to load its keystore, both here and in the Reader
     * process.
     */
    private static final char[] PIN = "1234".toCharArray();

    /**
     * JUnit gives each test a fresh directory, so each test starts from its own token file.
     */
    @TempDir
    Path dir;

    private IBMPKCS11Impl openToken() throws Exception {
        IBMPKCS11Impl provider = new IBMPKCS11Impl();
        provider.Init(dir.resolve("token.dat") + ":0", PIN);
        return provider;
    }

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = TokenProviderTest.class.getResourceAsStream("/com/ibm/crypto/provider/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    void agreesWithTheJdkUsingKeysOnTheToken() throws Exception {
        IBMPKCS11Impl provider = openToken();
        // The same steps run for DH with the generator's default parameters and for EC on the
        // named curve secp256r1.
        for (String algorithm : new String[] {"DH", "EC"}) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            if (algorithm.equals("EC")) {
                generator.initialize(new ECGenParameterSpec("secp256r1"));
            }
            KeyPair ours = generator.generateKeyPair();
            KeyPair theirs = generator.generateKeyPair();
            String agreement = algorithm.equals("EC") ? "ECDH" : "DH";
            // Each side combines its own private key with the other's public key, so both must
            // reach the same secret.
            KeyAgreement onToken = KeyAgreement.getInstance(agreement, provider);
            onToken.init(ours.getPrivate());
            onToken.doPhase(theirs.getPublic(), true);
            KeyAgreement jdk = KeyAgreement.getInstance(agreement);
            jdk.init(theirs.getPrivate());
            jdk.doPhase(ours.getPublic(), true);
            assertArrayEquals(jdk.generateSecret(), onToken.generateSecret());
        }
        provider.logout();
    }

    @Test
    void aSecretIntoABufferKeepsEveryByteForA1023BitPrime() throws Exception {
        // A fixed seed makes the prime and both exponents the same on every run, so any failure
        // repeats.
        Random rnd = new Random(1);
        // A 1023-bit prime needs ceil(1023/8) = 128 bytes, so a full-length secret fills the
        // 128-byte buffer below exactly.
        BigInteger p = BigInteger.probablePrime(1023, rnd), g = BigInteger.TWO;
        // y is g raised to a second random 1000-bit exponent mod p, a public value in the same
        // group.
        BigInteger x = new BigInteger(1000, rnd), y = g.modPow(new BigInteger(1000, rnd), p);
        KeyFactory factory = KeyFactory.getInstance("DH");
        IBMPKCS11Impl provider = openToken();
        KeyAgreement onToken = KeyAgreement.getInstance("DH", provider);
        onToken.init(factory.generatePrivate(new DHPrivateKeySpec(x, p, g)));
        onToken.doPhase(factory.generatePublic(new DHPublicKeySpec(y, p, g)), true);
        byte[] expected = onToken.generateSecret();
        // generateSecret resets the agreement, so the phase with the same public key is done again
        // before the buffer variant.
        onToken.doPhase(factory.generatePublic(new DHPublicKeySpec(y, p, g)), true);
        byte[] buffer = new byte[128];
        // All 128 bytes must be reported written, and assertArrayEquals also requires expected to
        // be 128 bytes long.
        assertEquals(128, onToken.generateSecret(buffer, 0));
        assertArrayEquals(expected, buffer);
        provider.logout();
    }

    @Test
    void keystoreEntriesLastToTheNextRun() throws Exception {
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
            new java.io.ByteArrayInputStream(resource("ca.der")));
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(resource("ca.key.der")));
        IBMPKCS11Impl provider = openToken();
        KeyStore store = KeyStore.getInstance("PKCS11IMPLKS", provider);
        store.load(null, PIN);
        store.setKeyEntry("ca", key, null, new Certificate[] {cert});
        // The provider logs out before the second run starts, so the child JVM opens the token
        // file on its own.
        provider.logout();

        // Reader runs with the same class path and token argument; stderr is merged, so a failed
        // assertion there appears in output.
        Process reader = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), Reader.class.getName(),
            dir.resolve("token.dat") + ":0").redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that writes a lot cannot block on a full
        // pipe.
        String output = new String(reader.getInputStream().readAllBytes()).trim();
        assertEquals(0, reader.waitFor(), output);
        // An exact match means the child listed just one alias, ca, whose certificate digest and
        // private scalar S equal what was stored.
        assertEquals("ca " + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()))
            + " " + ((ECPrivateKey) key).getS().toString(16), output);
    }

    @Test
    void aReplacementThatFailsKeepsTheOldEntry() throws Exception {
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
            new java.io.ByteArrayInputStream(resource("ca.der")));
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(resource("ca.key.der")));
        // Its getEncoded always throws, so a chain containing it cannot be stored; the other
        // methods are stubs.
        Certificate unencodable = new Certificate("X.509") {
            public byte[] getEncoded() throws CertificateEncodingException {
                throw new CertificateEncodingException("cannot be encoded");
            }
            public void verify(PublicKey k) { }
            public void verify(PublicKey k, String sigProvider) { }
            public String toString() { return "unencodable"; }
            public PublicKey getPublicKey() { return null; }
        };
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        PrivateKey other = generator.generateKeyPair().getPrivate();
        IBMPKCS11Impl provider = openToken();
        KeyStore store = KeyStore.getInstance("PKCS11IMPLKS", provider);
        store.load(null, PIN);
        store.setKeyEntry("ca", key, null, new Certificate[] {cert});
        assertThrows(KeyStoreException.class,
            () -> store.setKeyEntry("ca", other, null, new Certificate[] {cert, unencodable}));
        // After the failed replacement, alias ca must still hold the first key and its
        // one-certificate chain.
        assertEquals(((ECPrivateKey) key).getS(), ((ECPrivateKey) store.getKey("ca", null)).getS());
        assertEquals(1, store.getCertificateChain("ca").length);
        provider.logout();
    }

    /** The second run: opens the token, lists the aliases and reads the entry back. */
    public static final class Reader {
        /**
         * Prints one line per alias: the alias, the SHA-256 hex of its certificate, and the key's
         * S in hex.
         */
        public static void main(String[] args) throws Exception {
            IBMPKCS11Impl provider = new IBMPKCS11Impl();
            provider.Init(args[0], PIN);
            KeyStore store = KeyStore.getInstance("PKCS11IMPLKS", provider);
            store.load(null, PIN);
            // Any alias that is not a key entry, or holds a non-EC key, throws out of main and
            // ends the run with a nonzero status.
            for (String alias : Collections.list(store.aliases())) {
                assertTrue(store.isKeyEntry(alias));
                System.out.println(alias + " "
                    + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(store.getCertificate(alias).getEncoded()))
                    + " " + ((ECPrivateKey) store.getKey(alias, null)).getS().toString(16));
            }
            provider.logout();
        }
    }
}
