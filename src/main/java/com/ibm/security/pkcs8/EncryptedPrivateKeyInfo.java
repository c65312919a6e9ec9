package com.ibm.security.pkcs8;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A PKCS #8 EncryptedPrivateKeyInfo (RFC 5208, section 6), a private key
 * encrypted, usually under a password:
 * <pre>
 * EncryptedPrivateKeyInfo ::= SEQUENCE {
 *     encryptionAlgorithm  AlgorithmIdentifier,
 *     encryptedData        OCTET STRING }
 * </pre>
 */
public class EncryptedPrivateKeyInfo {

    private final AlgorithmId algid;

    private final byte[] encryptedData;

    /** The DER encoding, made on first use or kept from decoding. */
    private byte[] encoded;

    /**
     * Decodes an EncryptedPrivateKeyInfo.
     *
     * @exception IOException if <code>encoded</code> is not a valid
     *            EncryptedPrivateKeyInfo
     */
    public EncryptedPrivateKeyInfo(byte[] encoded) throws IOException {
        if (encoded == null) {
            throw new IOException("no EncryptedPrivateKeyInfo to decode");
        }
        DerValue value = new DerValue(encoded);
        if (value.getTag() != DerValue.tag_Sequence) {
            throw new IOException("EncryptedPrivateKeyInfo is not a SEQUENCE");
        }
        DerInputStream in = value.toDerInputStream();
        this.algid = AlgorithmId.parse(in.getDerValue());
        this.encryptedData = in.getOctetString();
        if (in.available() != 0) {
            throw new IOException("EncryptedPrivateKeyInfo holds more than two values");
        }
        // Empty data is refused here as in the other constructor, so every instance holds at least
        // one byte.
        if (encryptedData.length == 0) {
            throw new IOException("EncryptedPrivateKeyInfo holds no encrypted data");
        }
        // Keeps the input as the encoding, so encode() gives back exactly the bytes read rather
        // than a rebuilt encoding.
        this.encoded = encoded.clone();
    }

    /**
     * Creates an EncryptedPrivateKeyInfo from the encryption algorithm and
     * the encrypted PrivateKeyInfo.
     *
     * @exception IllegalArgumentException if the encrypted data is empty
     */
    public EncryptedPrivateKeyInfo(AlgorithmId algid, byte[] encryptedData) {
        // Null input is a NullPointerException, while empty data is an IllegalArgumentException.
        if (algid == null || encryptedData == null) {
            throw new NullPointerException("algorithm or encrypted data is null");
        }
        if (encryptedData.length == 0) {
            throw new IllegalArgumentException("encrypted data is empty");
        }
        this.algid = algid;
        // Copied so later changes to the caller's array do not change this object.
        this.encryptedData = encryptedData.clone();
    }

    /** Returns the encryption algorithm and its parameters. */
    public AlgorithmId getAlgorithmId() {
        return algid;
    }

    /** Returns a copy of the encrypted data. */
    public byte[] getEncryptedData() {
        return encryptedData.clone();
    }

    /** Returns a copy of the DER encoding. */
    public byte[] encode() {
        // Built on the first call and kept; every later call returns a copy of the same bytes.
        if (encoded == null) {
            try {
                DerOutputStream info = new DerOutputStream();
                algid.encode(info);
                info.putOctetString(encryptedData);
                DerOutputStream out = new DerOutputStream();
                out.write(DerValue.tag_Sequence, info);
                encoded = out.toByteArray();
            } catch (IOException e) {
                // writing to memory does not fail
                throw new IllegalStateException(e);
            }
        }
        return encoded.clone();
    }

    /**
     * Decrypts the data with a key derived from <code>password</code> by the
     * password-based encryption scheme the algorithm names (PKCS #5 or
     * PKCS #12), using installed providers, and returns the PrivateKeyInfo
     * encoding it holds.
     *
     * @exception GeneralSecurityException if no provider has the scheme, or
     *            the password or data is wrong
     */
    public byte[] decrypt(char[] password) throws GeneralSecurityException {
        // The one name serves both the key factory and the cipher, so both must know the PBE
        // scheme by that name.
        String name = algid.getName();
        PBEKeySpec spec = new PBEKeySpec(password);
        try {
            SecretKey key = SecretKeyFactory.getInstance(name).generateSecret(spec);
            Cipher cipher = Cipher.getInstance(name);
            // Salt and iteration count come from the algorithm's parameters; the key spec carries
            // only the password.
            cipher.init(Cipher.DECRYPT_MODE, key, algid.getAlgParameters());
            return cipher.doFinal(encryptedData);
        } finally {
            // Clears the spec's own copy of the password whether decryption succeeds or throws;
            // the caller's array is left for the caller to clear.
            spec.clearPassword();
        }
    }

    /** Two are equal when their encodings are. */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Compares whole encodings, so objects built by either constructor from the same values
        // match.
        return other instanceof EncryptedPrivateKeyInfo
            && MessageDigest.isEqual(encode(), ((EncryptedPrivateKeyInfo) other).encode());
    }

    public int hashCode() {
        // Hashes the same encoding that equals compares, so equal objects hash alike.
        return Arrays.hashCode(encode());
    }
}
