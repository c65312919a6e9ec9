package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects the keys of a key store with a password.
 * <p>
 * A private key is encrypted into a PKCS #8 EncryptedPrivateKeyInfo by
 * PBES2 (PKCS #5 v2.1, RFC 8018): PBKDF2 with HMAC-SHA256, a random
 * 16-byte salt and 10000 iterations derives an AES-256 key, which encrypts
 * the PrivateKeyInfo in CBC mode under a random IV. The password enters
 * PBKDF2 as its UTF-8 bytes. The standard identifiers make the result
 * readable by <code>EncryptedPrivateKeyInfo.decrypt(char[])</code> and by
 * other PKCS #8 readers. <code>recover</code> reads that form, and leaves
 * any other scheme to <code>EncryptedPrivateKeyInfo.decrypt(char[])</code>,
 * which reads those that installed providers know.
 * <p>
 * Any other key is serialized into a <code>SealedObject</code> under the
 * password-based cipher PBEWithHmacSHA256AndAES_256 (the same PBES2 scheme,
 * as the installed providers offer it), which keeps its salt, iteration
 * count and IV with it; that cipher takes printable ASCII passwords only.
 */
final class KeyProtector {

    /** The PBKDF2 iteration count used to protect. */
    private static final int ITERATIONS = 10000;

    /** The length of the salts made, in bytes. */
    private static final int SALT_LENGTH = 16;

    /** The AES block size, which is the length of the IV. */
    private static final int IV_LENGTH = 16;

    /** The cipher that seals keys other than private keys. */
    private static final String SEAL_ALGORITHM = "PBEWithHmacSHA256AndAES_256";

    /** hmacWithSHA256, the PBKDF2 pseudo-random function used to protect. */
    private static final ObjectIdentifier HMAC_SHA256_OID =
        ObjectIdentifier.of("1.2.840.113549.2.9");

    /** aes256-CBC-PAD (NIST), the encryption scheme used to protect. */
    private static final ObjectIdentifier AES256_CBC_OID =
        ObjectIdentifier.of("2.16.840.1.101.3.4.1.42");

    /**
     * One generator serves every salt and IV made by protect and seal, so each call draws fresh
     * random bytes.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A copy of the password, or null if none was given. */
    private final char[] password;

    /**
     * Creates a protector for the given password. A null password is
     * taken; protecting or recovering a key with it then fails.
     */
    KeyProtector(char[] password) {
        // Kept as a copy, so a caller that later clears or changes its own array does not change
        // the password held here.
        this.password = (password == null) ? null : password.clone();
    }

    /**
     * Encrypts a private key with the password and returns the encoding of
     * the EncryptedPrivateKeyInfo made. A PrivateKeyInfo is a private key
     * too.
     *
     * @exception KeyStoreException if there is no password, the key has no
     *            PKCS #8 encoding, or the encryption fails
     */
    byte[] protect(PrivateKey key) throws KeyStoreException {
        if (password == null) {
            throw new KeyStoreException("a password is needed to protect a key");
        }
        if (key == null) {
            throw new KeyStoreException("no key to protect");
        }
        byte[] encoded = key.getEncoded();
        // A key with no encoding, or one in another format such as X.509, cannot be placed where a
        // PrivateKeyInfo is expected.
        if (encoded == null || !"PKCS#8".equalsIgnoreCase(key.getFormat())) {
            throw new KeyStoreException("the " + key.getAlgorithm()
                + " private key has no PKCS #8 encoding to protect");
        }
        byte[] derived = null;
        try {
            // Parsed only to check that the bytes are a PrivateKeyInfo; a parse failure ends as a
            // KeyStoreException.
            new PrivateKeyInfo(encoded);
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(salt);
            RANDOM.nextBytes(iv);
            // 32 bytes make the AES-256 key.
            derived = pbkdf2("HmacSHA256", salt, ITERATIONS, 32);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derived, "AES"),
                new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(encoded);
            // The key length, 32, is written into the parameters so that readers derive a key of
            // the same size.
            AlgorithmId algid = new AlgorithmId(PKCSOID.PBES2_OID,
                encodePBES2Params(salt, ITERATIONS, derived.length, iv));
            return new EncryptedPrivateKeyInfo(algid, encrypted).encode();
        } catch (IOException | GeneralSecurityException e) {
            throw new KeyStoreException("cannot protect the " + key.getAlgorithm()
                + " private key: " + e.getMessage(), e);
        } finally {
            // The plaintext key bytes and the AES key are wiped whether or not the encryption
            // succeeded.
            Arrays.fill(encoded, (byte) 0);
            if (derived != null) {
                Arrays.fill(derived, (byte) 0);
            }
        }
    }

    /**
     * Decrypts a protected private key with the password and builds it with
     * the key factory of its algorithm.
     *
     * @exception UnrecoverableKeyException if there is no password, the
     *            password is wrong, or the key is damaged
     * @exception NoSuchAlgorithmException if no installed provider has the
     *            encryption scheme or a key factory for the key's algorithm
     */
    PrivateKey recover(EncryptedPrivateKeyInfo info)
            throws UnrecoverableKeyException, NoSuchAlgorithmException {
        if (password == null) {
            throw new UnrecoverableKeyException("a password is needed to recover a key");
        }
        AlgorithmId algid = info.getAlgorithmId();
        byte[] encoded = null;
        try {
            // decryptPBES2 returns null when the parameters are not exactly the form protect
            // writes; the general decrypt below then takes over.
            if (algid.getOID().equals(PKCSOID.PBES2_OID)) {
                encoded = decryptPBES2(algid.getEncodedParams(), info.getEncryptedData());
            }
            if (encoded == null) {
                encoded = info.decrypt(password);
            }
            // The key factory is chosen by the algorithm named inside the decrypted
            // PrivateKeyInfo.
            String algorithm = new PrivateKeyInfo(encoded).getAlgorithm();
            KeyFactory factory = KeyFactory.getInstance(algorithm);
            return factory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (IOException | GeneralSecurityException e) {
            // A wrong password and damaged data fail in the same way, usually at the padding
            // check, so one message covers both.
            UnrecoverableKeyException uke = new UnrecoverableKeyException(
                "cannot recover the key: the password is wrong or the key is damaged");
            uke.initCause(e);
            throw uke;
        } finally {
            if (encoded != null) {
                Arrays.fill(encoded, (byte) 0);
            }
        }
    }

    /**
     * Seals a key, usually a secret key, into a SealedObject under the
     * password.
     *
     * @exception KeyStoreException if there is no password, the password
     *            is not printable ASCII, or the key cannot be serialized
     */
    SealedObject seal(Key key) throws KeyStoreException {
        if (password == null) {
            throw new KeyStoreException("a password is needed to seal a key");
        }
        if (key == null) {
            throw new KeyStoreException("no key to seal");
        }
        // The spec holds its own copy of the password, which the finally block clears.
        PBEKeySpec spec = new PBEKeySpec(password);
        try {
            // This key factory accepts printable ASCII passwords only; any other character fails
            // here as a KeyStoreException.
            SecretKey pbeKey = SecretKeyFactory.getInstance(SEAL_ALGORITHM).generateSecret(spec);
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(salt);
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(SEAL_ALGORITHM);
            // The salt, count and IV go into the cipher's parameters, which the SealedObject
            // stores, so unseal needs only the password.
            cipher.init(Cipher.ENCRYPT_MODE, pbeKey,
                new PBEParameterSpec(salt, ITERATIONS, new IvParameterSpec(iv)), RANDOM);
            // The key is serialized here; a key that cannot be serialized throws an IOException.
            return new SealedObject(key, cipher);
        } catch (IOException | GeneralSecurityException e) {
            throw new KeyStoreException("cannot seal the " + key.getAlgorithm()
                + " key: " + e.getMessage(), e);
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * Unseals a key sealed under the password, with the password-based
     * cipher the sealed object names.
     *
     * @exception UnrecoverableKeyException if there is no password, the
     *            password is wrong, or the object is damaged or holds no key
     * @exception NoSuchAlgorithmException if no installed provider has the
     *            sealing cipher
     */
    Key unseal(SealedObject sealed)
            throws UnrecoverableKeyException, NoSuchAlgorithmException {
        if (password == null) {
            throw new UnrecoverableKeyException("a password is needed to unseal a key");
        }
        String algorithm = sealed.getAlgorithm();
        // The stored name may be a full transformation; the key factory takes only the part before
        // the first slash, for example "PBEWithHmacSHA256AndAES_256" from
        // "PBEWithHmacSHA256AndAES_256/CBC/PKCS5Padding".
        int slash = algorithm.indexOf('/');
        if (slash >= 0) {
            algorithm = algorithm.substring(0, slash);
        }
        PBEKeySpec spec = new PBEKeySpec(password);
        Object content;
        try {
            SecretKey pbeKey = SecretKeyFactory.getInstance(algorithm).generateSecret(spec);
            // getObject uses the parameters kept in the sealed object, so the salt, count and IV
            // do not have to be known here.
            content = sealed.getObject(pbeKey);
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (IOException | ClassNotFoundException | GeneralSecurityException e) {
            UnrecoverableKeyException uke = new UnrecoverableKeyException(
                "cannot unseal the key: the password is wrong or the key is damaged");
            uke.initCause(e);
            throw uke;
        } finally {
            spec.clearPassword();
        }
        // This also rejects a null content.
        if (!(content instanceof Key)) {
            throw new UnrecoverableKeyException("the sealed object holds no key");
        }
        return (Key) content;
    }

    /** Derives <code>length</code> bytes from the password with PBKDF2. */
    private byte[] pbkdf2(String hmac, byte[] salt, int iterations, int length)
            throws GeneralSecurityException {
        // The spec takes the key length in bits: 32 bytes become 256.
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, length * 8);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2With" + hmac);
            byte[] derived = factory.generateSecret(spec).getEncoded();
            // Any other length would yield a different AES key than the one the stored key length
            // describes.
            if (derived == null || derived.length != length) {
                throw new InvalidKeySpecException("PBKDF2With" + hmac
                    + " did not derive a key of " + length + " bytes");
            }
            return derived;
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * Encodes the PBES2-params of PBKDF2 with HMAC-SHA256 and AES-CBC:
     * <pre>
     * PBES2-params ::= SEQUENCE {
     *     keyDerivationFunc  AlgorithmIdentifier {{PBES2-KDFs}},
     *     encryptionScheme   AlgorithmIdentifier {{PBES2-Encs}} }
     * PBKDF2-params ::= SEQUENCE {
     *     salt            OCTET STRING,
     *     iterationCount  INTEGER,
     *     keyLength       INTEGER OPTIONAL,
     *     prf             AlgorithmIdentifier DEFAULT algid-hmacWithSHA1 }
     * </pre>
     */
    private static byte[] encodePBES2Params(byte[] salt, int iterations, int keyLength,
                                            byte[] iv) throws IOException {
        DerOutputStream kdfParams = new DerOutputStream();
        kdfParams.putOctetString(salt);
        kdfParams.putInteger(iterations);
        kdfParams.putInteger(keyLength);
        // The prf is written out because the DEFAULT would mean HMAC-SHA1.
        new AlgorithmId(HMAC_SHA256_OID, AlgorithmId.NULL_PARAMS).encode(kdfParams);
        DerOutputStream kdfSeq = new DerOutputStream();
        // Wraps salt, count, key length and prf into the PBKDF2-params SEQUENCE.
        kdfSeq.write(DerValue.tag_Sequence, kdfParams);

        DerOutputStream ivValue = new DerOutputStream();
        ivValue.putOctetString(iv);

        DerOutputStream params = new DerOutputStream();
        new AlgorithmId(PKCSOID.PBKDF2_OID, kdfSeq.toByteArray()).encode(params);
        // For AES-CBC the parameters are the IV as an OCTET STRING.
        new AlgorithmId(AES256_CBC_OID, ivValue.toByteArray()).encode(params);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, params);
        return out.toByteArray();
    }

    /**
     * Decrypts data encrypted as <code>protect</code> encrypts it, whose
     * PBES2-params are <code>encodedParams</code>: PBKDF2 with HMAC-SHA256
     * and AES-256-CBC. Returns null if the parameters are not of that form.
     *
     * @exception IOException if the iteration count is out of range
     * @exception GeneralSecurityException if the decryption fails
     */
    private byte[] decryptPBES2(byte[] encodedParams, byte[] encrypted)
            throws IOException, GeneralSecurityException {
        if (encodedParams == null) {
            return null;
        }
        byte[] salt;
        BigInteger count;
        byte[] iv;
        try {
            // The 2 only sizes the first read; the length check below still decides.
            DerValue[] schemes = new DerInputStream(encodedParams).getSequence(2);
            if (schemes.length != 2) {
                return null;
            }
            byte[] kdfParams = AlgorithmId.parse(schemes[0]).getEncodedParams();
            byte[] encParams = AlgorithmId.parse(schemes[1]).getEncodedParams();
            if (kdfParams == null || encParams == null) {
                return null;
            }
            DerValue[] pbkdf2 = new DerInputStream(kdfParams).getSequence(4);
            // Only the salt and count are needed to parse; keyLength and prf are checked by the
            // re-encoding below.
            if (pbkdf2.length < 2) {
                return null;
            }
            salt = pbkdf2[0].getOctetString();
            count = pbkdf2[1].getInteger();
            iv = new DerValue(encParams).getOctetString();
        } catch (IOException e) {
            return null;
        }
        // The count must fit a positive int: 2^31 has a bit length of 32 and is refused.
        if (count.signum() <= 0 || count.bitLength() > 31) {
            throw new IOException("PBKDF2 iteration count " + count + " is out of range");
        }
        // Re-encoding with HMAC-SHA256, AES-256-CBC and key length 32 and comparing every byte
        // accepts only the exact form protect writes; another prf, key length or cipher falls back
        // to the general decrypt.
        if (!Arrays.equals(encodedParams, encodePBES2Params(salt, count.intValue(), 32, iv))) {
            return null;
        }
        byte[] derived = pbkdf2("HmacSHA256", salt, count.intValue(), 32);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derived, "AES"),
                new IvParameterSpec(iv));
            return cipher.doFinal(encrypted);
        } finally {
            // The derived AES key is wiped even when the decryption fails.
            Arrays.fill(derived, (byte) 0);
        }
    }
}
