package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An X.509 AlgorithmIdentifier (RFC 5280, 4.1.1.2):
 * <pre>
 * AlgorithmIdentifier ::= SEQUENCE {
 *     algorithm   OBJECT IDENTIFIER,
 *     parameters  ANY DEFINED BY algorithm OPTIONAL }
 * </pre>
 * The parameters are kept as their DER encoding; absent parameters and a
 * NULL are told apart, and written back as they were.
 */
public class AlgorithmId {

    /** rsaEncryption (PKCS #1). */
    public static final ObjectIdentifier RSA_OID = ObjectIdentifier.of("1.2.840.113549.1.1.1");

    /** id-dsa (FIPS 186, RFC 3279). */
    public static final ObjectIdentifier DSA_OID = ObjectIdentifier.of("1.2.840.10040.4.1");

    /** dhKeyAgreement (PKCS #3). */
    public static final ObjectIdentifier DH_OID = ObjectIdentifier.of("1.2.840.113549.1.3.1");

    /** id-ecPublicKey (X9.62, RFC 5480). */
    public static final ObjectIdentifier EC_OID = ObjectIdentifier.of("1.2.840.10045.2.1");

    /** id-PBES2 (PKCS #5 v2). */
    public static final ObjectIdentifier PBES2_OID = ObjectIdentifier.of("1.2.840.113549.1.5.13");

    /** The encoding of a NULL, the parameters of many algorithms; not to be changed. */
    public static final byte[] NULL_PARAMS = {DerValue.tag_Null, 0};

    /**
     * Object identifiers to standard names; both maps are filled only by name() in the static
     * initializer and are only read afterwards.
     */
    private static final Map<ObjectIdentifier, String> NAMES = new HashMap<>();

    /**
     * Standard names, upper case, to object identifiers; get() looks names up here.
     */
    private static final Map<String, ObjectIdentifier> OIDS = new HashMap<>();

    static {
        // Each identifier and each name, with case ignored, must be listed once; a second entry
        // would replace the first in one of the maps.
        name("1.2.840.113549.1.1.1", "RSA");
        name("1.2.840.113549.1.1.2", "MD2withRSA");
        name("1.2.840.113549.1.1.4", "MD5withRSA");
        name("1.2.840.113549.1.1.5", "SHA1withRSA");
        name("1.2.840.113549.1.1.10", "RSASSA-PSS");
        name("1.2.840.113549.1.1.11", "SHA256withRSA");
        name("1.2.840.113549.1.1.12", "SHA384withRSA");
        name("1.2.840.113549.1.1.13", "SHA512withRSA");
        name("1.2.840.113549.1.1.14", "SHA224withRSA");
        name("1.2.840.10040.4.1", "DSA");
        name("1.2.840.10040.4.3", "SHA1withDSA");
        name("2.16.840.1.101.3.4.3.1", "SHA224withDSA");
        name("2.16.840.1.101.3.4.3.2", "SHA256withDSA");
        name("1.2.840.10045.2.1", "EC");
        name("1.2.840.10045.4.1", "SHA1withECDSA");
        name("1.2.840.10045.4.3.1", "SHA224withECDSA");
        name("1.2.840.10045.4.3.2", "SHA256withECDSA");
        name("1.2.840.10045.4.3.3", "SHA384withECDSA");
        name("1.2.840.10045.4.3.4", "SHA512withECDSA");
        name("1.2.840.113549.1.3.1", "DH");
        name("1.2.840.113549.2.2", "MD2");
        name("1.2.840.113549.2.5", "MD5");
        name("1.3.14.3.2.26", "SHA-1");
        name("2.16.840.1.101.3.4.2.4", "SHA-224");
        name("2.16.840.1.101.3.4.2.1", "SHA-256");
        name("2.16.840.1.101.3.4.2.2", "SHA-384");
        name("2.16.840.1.101.3.4.2.3", "SHA-512");
        name("1.2.840.113549.2.7", "HmacSHA1");
        name("1.2.840.113549.2.8", "HmacSHA224");
        name("1.2.840.113549.2.9", "HmacSHA256");
        name("1.2.840.113549.2.10", "HmacSHA384");
        name("1.2.840.113549.2.11", "HmacSHA512");
        name("1.2.840.113549.1.5.1", "PBEWithMD2AndDES");
        name("1.2.840.113549.1.5.3", "PBEWithMD5AndDES");
        name("1.2.840.113549.1.5.4", "PBEWithMD2AndRC2");
        name("1.2.840.113549.1.5.6", "PBEWithMD5AndRC2");
        name("1.2.840.113549.1.5.10", "PBEWithSHA1AndDES");
        name("1.2.840.113549.1.5.11", "PBEWithSHA1AndRC2");
        name("1.2.840.113549.1.5.12", "PBKDF2WithHmacSHA1");
        name("1.2.840.113549.1.5.13", "PBES2");
        name("1.2.840.113549.1.12.1.1", "PBEWithSHA1AndRC4_128");
        name("1.2.840.113549.1.12.1.2", "PBEWithSHA1AndRC4_40");
        name("1.2.840.113549.1.12.1.3", "PBEWithSHA1AndDESede");
        name("1.2.840.113549.1.12.1.5", "PBEWithSHA1AndRC2_128");
        name("1.2.840.113549.1.12.1.6", "PBEWithSHA1AndRC2_40");
    }

    private static void name(String oid, String name) {
        ObjectIdentifier id = ObjectIdentifier.of(oid);
        NAMES.put(id, name);
        // The key is upper-cased in Locale.ROOT, so get("sha256withrsa") finds "SHA256withRSA"
        // whatever the platform locale.
        OIDS.put(name.toUpperCase(Locale.ROOT), id);
    }

    private final ObjectIdentifier oid;

    /** The DER encoding of the parameters, or null if they are absent. */
    private byte[] params;

    /** The parameters decoded by a provider, made on first use. */
    private AlgorithmParameters algParams;

    /** Creates an identifier whose parameters are absent. */
    public AlgorithmId(ObjectIdentifier oid) {
        this(oid, null);
    }

    /**
     * Creates an identifier whose parameters are the DER value
     * <code>encodedParams</code> (e.g. from
     * <code>AlgorithmParameters.getEncoded()</code>), or absent if it is
     * null.
     */
    public AlgorithmId(ObjectIdentifier oid, byte[] encodedParams) {
        if (oid == null) {
            throw new NullPointerException("algorithm identifier is null");
        }
        this.oid = oid;
        // The caller's array is copied, so changing it later does not change this identifier or
        // its equality.
        this.params = encodedParams == null ? null : encodedParams.clone();
    }

    /**
     * Returns the identifier of the algorithm called <code>name</code>
     * (case ignored) or written as a dotted object identifier, with absent
     * parameters.
     *
     * @exception NoSuchAlgorithmException if the name is not known
     */
    public static AlgorithmId get(String name) throws NoSuchAlgorithmException {
        // A known name wins over the dotted form; a null name throws NullPointerException here.
        ObjectIdentifier id = OIDS.get(name.toUpperCase(Locale.ROOT));
        // Only text shaped like an identifier is parsed: the first arc is 0 to 2 and there are at
        // least two arcs, e.g. "1.2.3" is parsed, but "3.1" and "12" are not.
        if (id == null && name.matches("[0-2](\\.[0-9]+)+")) {
            try {
                id = new ObjectIdentifier(name);
            } catch (IOException e) {
                // An identifier that cannot be parsed is reported like an unknown name, as
                // NoSuchAlgorithmException.
                id = null;
            }
        }
        if (id == null) {
            throw new NoSuchAlgorithmException("no object identifier is known for " + name);
        }
        return new AlgorithmId(id);
    }

    /**
     * Decodes an AlgorithmIdentifier. A DSA identifier with its p, q and g
     * is returned as an {@link AlgIdDSA}, and an RSA one as an
     * {@link AlgIdRSA}.
     *
     * @exception IOException if <code>value</code> is not a SEQUENCE of an
     *            OBJECT IDENTIFIER and at most one more value
     */
    public static AlgorithmId parse(DerValue value) throws IOException {
        if (value.getTag() != DerValue.tag_Sequence) {
            throw new IOException("AlgorithmIdentifier is not a SEQUENCE");
        }
        DerInputStream in = value.toDerInputStream();
        ObjectIdentifier oid = in.getOID();
        byte[] params = null;
        // The parameters are optional; their absence is kept as null, which is not the same as a
        // NULL.
        if (in.available() != 0) {
            // The whole value, with its tag and length, is kept, so encode writes it back
            // unchanged.
            params = in.getDerValue().toByteArray();
        }
        if (in.available() != 0) {
            throw new IOException("AlgorithmIdentifier has more than two values");
        }
        // A DSA identifier with absent parameters is not turned into an AlgIdDSA but kept as a
        // plain AlgorithmId.
        if (oid.equals(DSA_OID) && params != null) {
            DerInputStream pqg = new DerValue(params).toDerInputStream();
            // Java evaluates arguments from left to right, so the three integers are read as p, q
            // and g in that order.
            AlgIdDSA dsa = new AlgIdDSA(pqg.getInteger(), pqg.getInteger(), pqg.getInteger());
            if (pqg.available() != 0) {
                throw new IOException("DSA parameters hold more than p, q and g");
            }
            return dsa;
        }
        // RSA parameters other than absent or a NULL keep the identifier a plain AlgorithmId.
        if (oid.equals(RSA_OID) && (params == null || Arrays.equals(params, NULL_PARAMS))) {
            return new AlgIdRSA(params);
        }
        return new AlgorithmId(oid, params);
    }

    /** Returns the object identifier of the algorithm. */
    public ObjectIdentifier getOID() {
        return oid;
    }

    /**
     * Returns the standard name of the algorithm, e.g. "RSA" or
     * "SHA1withDSA"; for PBES2 the name of the scheme its parameters
     * choose, as the provider that decodes them gives it; for an algorithm
     * not known here, the dotted form of its identifier.
     */
    public String getName() {
        String name = NAMES.get(oid);
        // The scheme is named only if a provider decodes the parameters; otherwise the table name
        // "PBES2" is returned.
        if (oid.equals(PBES2_OID)) {
            AlgorithmParameters decoded = getAlgParameters();
            if (decoded != null) {
                return decoded.toString();
            }
        }
        return name != null ? name : oid.toString();
    }

    /**
     * Returns the DER encoding of the parameters, or null if they are
     * absent.
     */
    public byte[] getEncodedParams() {
        byte[] encoded = encodeParams();
        // The copy keeps callers from changing the array this identifier holds, since the base
        // encodeParams returns the field itself.
        return encoded == null ? null : encoded.clone();
    }

    /**
     * Returns a copy of the DER encoding of the parameters, or null if they
     * are absent.
     *
     * @exception IOException if the parameters held are not one DER value
     */
    public byte[] getParameters() throws IOException {
        byte[] encoded = encodeParams();
        if (encoded == null) {
            return null;
        }
        // The value is built only to check that the bytes parse as DER; it throws IOException
        // otherwise, and the object is not used.
        new DerValue(encoded);
        return encoded.clone();
    }

    /**
     * Returns the parameters decoded by an installed provider, or null if
     * they are absent, a NULL, or no provider decodes them.
     */
    public AlgorithmParameters getAlgParameters() {
        // Only a successful decoding is cached; absent or NULL parameters, or a failed decoding,
        // are tried again on each call.
        if (algParams == null) {
            byte[] encoded = encodeParams();
            if (encoded == null || Arrays.equals(encoded, NULL_PARAMS)) {
                return null;
            }
            String name = NAMES.get(oid);
            try {
                AlgorithmParameters decoded =
                    AlgorithmParameters.getInstance(name != null ? name : oid.toString());
                decoded.init(encoded);
                algParams = decoded;
            } catch (NoSuchAlgorithmException | IOException e) {
                return null;
            }
        }
        return algParams;
    }

    /**
     * Returns the DER encoding of the parameters as this identifier holds
     * them, or null if they are absent; subclasses that keep their
     * parameters otherwise encode them here.
     */
    protected byte[] encodeParams() {
        return params;
    }

    /** Writes the AlgorithmIdentifier to <code>out</code>. */
    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream seq = new DerOutputStream();
        seq.putOID(oid);
        // encodeParams is called rather than reading params, so a subclass's own parameters, such
        // as the p, q and g of AlgIdDSA, are written. The bytes are already a full DER value and
        // are copied as they are.
        byte[] encoded = encodeParams();
        if (encoded != null) {
            seq.write(encoded, 0, encoded.length);
        }
        out.write(DerValue.tag_Sequence, seq);
    }

    /** Two identifiers are equal when their algorithms and parameters are. */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AlgorithmId)) {
            return false;
        }
        AlgorithmId that = (AlgorithmId) other;
        // Identifiers are compared by their encoded parameters, so an AlgIdDSA and a plain
        // AlgorithmId with the same identifier and bytes are equal, and hashCode agrees.
        return oid.equals(that.oid) && Arrays.equals(encodeParams(), that.encodeParams());
    }

    public int hashCode() {
        return 31 * oid.hashCode() + Arrays.hashCode(encodeParams());
    }

    /** Returns the name of the algorithm. */
    public String toString() {
        return getName();
    }
}
