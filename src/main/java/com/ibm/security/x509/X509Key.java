package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyRep;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * A public key in the X.509 SubjectPublicKeyInfo form (RFC 5280, 4.1.2.7):
 * <pre>
 * SubjectPublicKeyInfo ::= SEQUENCE {
 *     algorithm         AlgorithmIdentifier,
 *     subjectPublicKey  BIT STRING }
 * </pre>
 * A subclass for one algorithm sets <code>algid</code> and the key bits
 * <code>key</code> and calls <code>encode()</code>, or calls
 * <code>decode()</code>, which calls its <code>parseKeyBits()</code> to
 * read the key bits. Used directly, the class holds a key of an algorithm
 * that no subclass knows.
 */
public class X509Key implements PublicKey {

    private static final long serialVersionUID = -5359250853002055002L;

    /** The algorithm of the key and its parameters. */
    protected AlgorithmId algid;

    /** The key bits: the contents of subjectPublicKey. */
    protected byte[] key;

    /** The encoding of the SubjectPublicKeyInfo, once made or decoded. */
    private byte[] encodedKey;

    /** Creates an empty key, for a subclass to fill in. */
    public X509Key() {
    }

    /**
     * Returns the public key of the SubjectPublicKeyInfo <code>value</code>:
     * the key that an installed provider makes from it if one does,
     * otherwise an <code>X509Key</code> that holds it.
     *
     * @exception IOException if <code>value</code> is not a valid
     *            SubjectPublicKeyInfo
     */
    public static PublicKey parse(DerValue value) throws IOException {
        // The whole encoding is kept, because it is both decoded here and handed to a key factory.
        byte[] encoded = value.toByteArray();
        X509Key generic = new X509Key();
        try {
            // The generic decode comes first, to learn the algorithm name and to refuse malformed
            // input before any provider is asked.
            generic.decode(encoded);
        } catch (InvalidKeyException e) {
            throw new IOException(e.getMessage(), e);
        }
        try {
            KeyFactory factory = KeyFactory.getInstance(generic.getAlgorithm());
            return factory.generatePublic(new X509EncodedKeySpec(encoded));
        } catch (java.security.GeneralSecurityException e) {
            return generic;
        }
    }

    /** Returns the standard name of the key's algorithm, e.g. "RSA". */
    public String getAlgorithm() {
        return algid.getName();
    }

    /** Returns "X.509", the name of the encoding format. */
    public String getFormat() {
        return "X.509";
    }

    /**
     * Returns a copy of the SubjectPublicKeyInfo encoding, or null if the
     * key cannot be encoded.
     */
    public byte[] getEncoded() {
        // The encoding is built on first use and cached. When it cannot be built, this returns
        // null instead of throwing, and the next call tries again.
        if (encodedKey == null) {
            try {
                encode();
            } catch (InvalidKeyException e) {
                return null;
            }
        }
        return encodedKey.clone();
    }

    /**
     * Builds the SubjectPublicKeyInfo encoding from <code>algid</code> and
     * <code>key</code>, keeps it for <code>getEncoded()</code> and returns a
     * copy.
     *
     * @exception InvalidKeyException if the algorithm or key bits are missing
     *            or cannot be encoded
     */
    public byte[] encode() throws InvalidKeyException {
        if (algid == null || key == null) {
            throw new InvalidKeyException("key has no algorithm or no key bits to encode");
        }
        try {
            DerOutputStream out = new DerOutputStream();
            encode(out);
            // Each call replaces the cache, so after changing algid or key, encode() must be
            // called again or getEncoded() keeps returning the old encoding.
            encodedKey = out.toByteArray();
        } catch (IOException e) {
            throw new InvalidKeyException("cannot encode the key: " + e.getMessage(), e);
        }
        return encodedKey.clone();
    }

    /** Writes the SubjectPublicKeyInfo to <code>out</code>. */
    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream info = new DerOutputStream();
        algid.encode(info);
        info.putBitString(key);
        out.write(DerValue.tag_Sequence, info);
    }

    /**
     * Reads the key from its SubjectPublicKeyInfo encoding, then calls
     * <code>parseKeyBits()</code>.
     *
     * @exception InvalidKeyException if <code>encoded</code> is not a valid
     *            SubjectPublicKeyInfo or its key bits are not valid
     */
    public void decode(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue value = new DerValue(encoded);
            if (value.getTag() != DerValue.tag_Sequence) {
                throw new InvalidKeyException("SubjectPublicKeyInfo is not a SEQUENCE");
            }
            DerInputStream in = value.toDerInputStream();
            algid = AlgorithmId.parse(in.getDerValue());
            key = in.getBitString();
            if (in.available() != 0) {
                throw new InvalidKeyException("SubjectPublicKeyInfo holds more than two values");
            }
            // The input is cached before parseKeyBits(). This class's parseKeyBits() replaces it
            // with a rebuilt encoding, while a subclass that does not call encode() keeps the
            // bytes as given.
            encodedKey = encoded.clone();
            parseKeyBits();
        } catch (IOException e) {
            throw new InvalidKeyException("cannot decode the public key: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the algorithm's values from <code>key</code>; a subclass does so
     * for its algorithm. This class, knowing no algorithm, rebuilds the
     * encoding from the parts it read, so that <code>getEncoded()</code>
     * returns it in DER.
     *
     * @exception IOException if the key bits cannot be read
     * @exception InvalidKeyException if the key bits are not a valid key
     */
    protected void parseKeyBits() throws IOException, InvalidKeyException {
        encode();
    }

    /** Two public keys are equal when their encodings are. */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PublicKey)) {
            return false;
        }
        // Comparing encodings lets a generic X509Key equal a provider's key for the same
        // SubjectPublicKeyInfo. A key that cannot be encoded is equal only to itself.
        byte[] mine = getEncoded();
        return mine != null && Arrays.equals(mine, ((PublicKey) other).getEncoded());
    }

    public int hashCode() {
        byte[] mine = getEncoded();
        // Keys that cannot be encoded all hash to 0, which keeps hashCode consistent with equals.
        return mine == null ? 0 : Arrays.hashCode(mine);
    }

    /** Returns the algorithm and the key bits in hexadecimal. */
    public String toString() {
        StringBuilder out = new StringBuilder("algorithm = ").append(algid)
            .append(", key bits (").append(key == null ? 0 : key.length).append(" bytes) = ");
        if (key != null) {
            out.append(HexFormat.of().formatHex(key));
        }
        return out.toString();
    }

    /** Serializes the key as its encoding, which a key factory reads back. */
    protected Object writeReplace() throws ObjectStreamException {
        // On deserialization KeyRep rebuilds the key through a KeyFactory for the algorithm from
        // the X.509 encoding, so no subclass state is serialized.
        return new KeyRep(KeyRep.Type.PUBLIC, getAlgorithm(), getFormat(), getEncoded());
    }
}
