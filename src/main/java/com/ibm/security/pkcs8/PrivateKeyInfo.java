package com.ibm.security.pkcs8;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyRep;
import java.security.PrivateKey;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * A private key in the PKCS #8 PrivateKeyInfo form (RFC 5208, RFC 5958):
 * <pre>
 * PrivateKeyInfo ::= SEQUENCE {
 *     version              INTEGER,        -- 0, or 1 with a public key
 *     privateKeyAlgorithm  AlgorithmIdentifier,
 *     privateKey           OCTET STRING,
 *     attributes       [0] IMPLICIT Attributes OPTIONAL,
 *     publicKey        [1] IMPLICIT BIT STRING OPTIONAL }
 * </pre>
 * A subclass for one algorithm sets <code>algid</code> and the key bits
 * <code>key</code> and calls <code>encode()</code>, or calls
 * <code>decode()</code>, which calls its <code>parseKeyBits()</code> to
 * read the key bits. Used directly, the class holds a key of any
 * algorithm, as read from its encoding.
 */
public class PrivateKeyInfo implements PrivateKey {

    private static final long serialVersionUID = 3213564730417416226L;

    /** The highest version read (RFC 5958's v2). */
    private static final int MAX_VERSION = 1;

    /** The algorithm of the key and its parameters. */
    protected AlgorithmId algid;

    /** The key bits: the contents of privateKey. */
    protected byte[] key;

    /** The encoding of the PrivateKeyInfo, once made or decoded. */
    private byte[] encodedKey;

    /** Creates an empty key, for a subclass to fill in. */
    public PrivateKeyInfo() {
    }

    /**
     * Creates a key from its PKCS #8 encoding.
     *
     * @exception IOException if <code>encoded</code> is not a valid
     *            PrivateKeyInfo
     */
    public PrivateKeyInfo(byte[] encoded) throws IOException {
        // decode() calls parseKeyBits(), so a subclass override runs before the subclass's own
        // field initializers.
        decode(encoded);
    }

    /** Returns the standard name of the key's algorithm, e.g. "RSA". */
    public String getAlgorithm() {
        return algid.getName();
    }

    /** Returns "PKCS#8", the name of the encoding format. */
    public String getFormat() {
        return "PKCS#8";
    }

    /**
     * Returns a copy of the PrivateKeyInfo encoding, or null if the key
     * cannot be encoded.
     */
    public byte[] getEncoded() {
        if (encodedKey == null) {
            try {
                encode();
            } catch (InvalidKeyException e) {
                // Returns null rather than throwing, as Key.getEncoded() does for a key that has
                // no encoding.
                return null;
            }
        }
        return encodedKey.clone();
    }

    /**
     * Builds the PrivateKeyInfo encoding (version 0, no attributes) from
     * <code>algid</code> and <code>key</code>, keeps it for
     * <code>getEncoded()</code> and returns a copy.
     *
     * @exception InvalidKeyException if the algorithm or key bits are missing
     *            or cannot be encoded
     */
    public byte[] encode() throws InvalidKeyException {
        if (algid == null || key == null) {
            throw new InvalidKeyException("key has no algorithm or no key bits to encode");
        }
        try {
            DerOutputStream info = new DerOutputStream();
            // Always writes version 0 with no attributes or public key. Calling encode() after
            // decode() replaces the kept encoding with this form and drops those fields.
            info.putInteger(BigInteger.ZERO);
            algid.encode(info);
            info.putOctetString(key);
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, info);
            encodedKey = out.toByteArray();
        } catch (IOException e) {
            throw new InvalidKeyException("cannot encode the key: " + e.getMessage(), e);
        }
        return encodedKey.clone();
    }

    /**
     * Reads the key from its PKCS #8 encoding, then calls
     * <code>parseKeyBits()</code>. Attributes and a public key, if present,
     * are kept in the encoding but not read.
     *
     * @exception IOException if <code>encoded</code> is not a valid
     *            PrivateKeyInfo or its key bits are not valid
     */
    public void decode(byte[] encoded) throws IOException {
        DerValue value = new DerValue(encoded);
        if (value.getTag() != DerValue.tag_Sequence) {
            throw new IOException("PrivateKeyInfo is not a SEQUENCE");
        }
        DerInputStream in = value.toDerInputStream();
        BigInteger version = in.getInteger();
        // Only versions 0 and 1 are accepted; for example, 2 or -1 is refused.
        if (version.signum() < 0 || version.compareTo(BigInteger.valueOf(MAX_VERSION)) > 0) {
            throw new IOException("PrivateKeyInfo version " + version + " is not supported");
        }
        algid = AlgorithmId.parse(in.getDerValue());
        key = in.getOctetString();
        // & 0xFF makes the tag the unsigned value peekByte returns. The 0x20 constructed bit
        // matches the [0] attributes, a SET, which is skipped unread.
        if (in.available() != 0 && in.peekByte() == (DerValue.TAG_CONTEXT & 0xFF | 0x20)) {
            in.getDerValue();
        }
        // A primitive [1] is the public key BIT STRING. It is only found after the attributes, in
        // schema order.
        if (in.available() != 0 && in.peekByte() == (DerValue.TAG_CONTEXT & 0xFF | 0x01)) {
            // Only version 1 may carry a public key.
            if (version.signum() == 0) {
                throw new IOException("a version 0 PrivateKeyInfo holds no public key");
            }
            in.getDerValue();
        }
        if (in.available() != 0) {
            throw new IOException("PrivateKeyInfo holds unexpected values after the key");
        }
        // Stored before parseKeyBits() runs, so an override can already use getEncoded().
        encodedKey = encoded.clone();
        try {
            parseKeyBits();
        } catch (InvalidKeyException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Reads the algorithm's values from <code>key</code>; a subclass does so
     * for its algorithm. This class, knowing no algorithm, checks that the
     * key bits hold one DER value, as the private keys of every algorithm
     * do.
     *
     * @exception IOException if the key bits are not valid
     * @exception InvalidKeyException if the key bits are not a valid key
     */
    protected void parseKeyBits() throws IOException, InvalidKeyException {
        // Parsed only to check the bytes; the value is discarded.
        new DerValue(key);
    }

    /** Two private keys are equal when their encodings are. */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any PrivateKey is compared by its encoding, not only instances of this class.
        if (!(other instanceof PrivateKey)) {
            return false;
        }
        byte[] mine = getEncoded();
        byte[] theirs = ((PrivateKey) other).getEncoded();
        // A key with no encoding equals nothing but itself.
        return mine != null && theirs != null && MessageDigest.isEqual(mine, theirs);
    }

    public int hashCode() {
        byte[] mine = getEncoded();
        // Gives 0 when there is no encoding, in line with equals.
        return mine == null ? 0 : Arrays.hashCode(mine);
    }

    /** Returns the algorithm only: the key bits stay out of logs. */
    public String toString() {
        return "PKCS#8 private key, algorithm = " + algid;
    }

    /** Serializes the key as its encoding, which a key factory reads back. */
    protected Object writeReplace() throws ObjectStreamException {
        // KeyRep rebuilds the key on reading through a KeyFactory for the algorithm, from the
        // PKCS#8 encoding.
        return new KeyRep(KeyRep.Type.PRIVATE, getAlgorithm(), getFormat(), getEncoded());
    }
}
