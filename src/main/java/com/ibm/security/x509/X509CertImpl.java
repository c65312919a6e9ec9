package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate (RFC 5280, section 4) read from its DER encoding:
 * <pre>
 * Certificate ::= SEQUENCE {
 *     tbsCertificate       TBSCertificate,
 *     signatureAlgorithm   AlgorithmIdentifier,
 *     signatureValue       BIT STRING }
 * </pre>
 * Every field is read and checked when the certificate is made, so an
 * instance is immutable. The extensions it interprets are key usage and
 * basic constraints; the others are available through
 * <code>getExtensionValue</code>, from which <code>X509Certificate</code>
 * reads the extended key usage and the alternative names.
 */
public class X509CertImpl extends X509Certificate {

    private static final long serialVersionUID = -3457612960190864406L;

    /** keyUsage (RFC 5280, 4.2.1.3). */
    private static final String KEY_USAGE_OID = "2.5.29.15";

    /** basicConstraints (RFC 5280, 4.2.1.9). */
    private static final String BASIC_CONSTRAINTS_OID = "2.5.29.19";

    /**
     * The critical extensions interpreted here or, from
     * <code>getExtensionValue</code>, by <code>X509Certificate</code>:
     * key usage, basic constraints, extended key usage and the subject
     * and issuer alternative names.
     */
    private static final Set<String> SUPPORTED_CRITICAL =
        Set.of(KEY_USAGE_OID, BASIC_CONSTRAINTS_OID, "2.5.29.37", "2.5.29.17", "2.5.29.18");

    /** The bits of KeyUsage, digitalSignature to decipherOnly. */
    private static final int KEY_USAGE_BITS = 9;

    private final byte[] encoded;

    private final byte[] tbsCertificate;

    private final int version;

    private final BigInteger serialNumber;

    private final AlgorithmId sigAlg;

    private final X500Principal issuer;

    private final Date notBefore;

    private final Date notAfter;

    private final X500Principal subject;

    private final PublicKey publicKey;

    private final boolean[] issuerUniqueId;

    private final boolean[] subjectUniqueId;

    /** The extensions, or null if the certificate has none. */
    private final Extensions extensions;

    private final byte[] signature;

    /** The key usage bits, or null without the extension. */
    private final boolean[] keyUsage;

    /** What <code>getBasicConstraints()</code> returns. */
    private final int pathLength;

    /**
     * Reads a certificate from its DER encoding.
     *
     * @param encoding the DER encoding, exactly one certificate
     * @param provider the name of the provider whose key factory makes the
     *        subject's public key; if it is null or empty, or that provider
     *        has no key factory for the key's algorithm, any installed
     *        provider's is used, and a key no provider knows is kept as an
     *        {@link X509Key}
     *
     * @exception CertificateException if <code>encoding</code> is not a
     *            valid certificate
     */
    public X509CertImpl(byte[] encoding, String provider) throws CertificateException {
        // A null array is rejected in decode with a CertificateParsingException.
        this(decode(encoding), provider);
    }

    /**
     * Reads one certificate in DER from <code>in</code>, leaving the bytes
     * after it unread.
     *
     * @param provider as for {@link #X509CertImpl(byte[], String)}
     *
     * @exception CertificateException if the stream does not start with a
     *            valid certificate
     */
    public X509CertImpl(InputStream in, String provider) throws CertificateException {
        this(read(in), provider);
    }

    private X509CertImpl(DerValue cert, String provider) throws CertificateException {
        try {
            // The outer tag is checked before anything is read, so a non-SEQUENCE fails with a
            // clear message.
            if (cert.getTag() != DerValue.tag_Sequence) {
                throw new IOException("certificate is not a SEQUENCE");
            }
            // The exact input bytes are kept, so getEncoded and getEncodedInternal return them
            // unchanged.
            encoded = cert.toByteArray();
            DerInputStream in = cert.toDerInputStream();
            DerValue tbs = in.getDerValue();
            sigAlg = AlgorithmId.parse(in.getDerValue());
            signature = in.getBitString();
            if (in.available() != 0) {
                throw new IOException("certificate holds more than three values");
            }
            if (tbs.getTag() != DerValue.tag_Sequence) {
                throw new IOException("TBSCertificate is not a SEQUENCE");
            }
            // The signature covers these exact TBSCertificate bytes, and verify checks them as
            // read.
            tbsCertificate = tbs.toByteArray();

            in = tbs.toDerInputStream();
            DerValue value = in.getDerValue();
            // version is an optional INTEGER 0 to 2 in explicit tag [0]. It is stored plus one, so
            // INTEGER 2 gives version 3, and an absent version gives 1.
            if (value.isContextSpecific((byte) 0) && value.isConstructed()) {
                BigInteger v = explicit(value).getInteger();
                if (v.signum() < 0 || v.compareTo(BigInteger.TWO) > 0) {
                    throw new IOException("certificate version " + v + " is not known");
                }
                version = v.intValue() + 1;
                // The version took the first value, so the serial is the next one. Without a
                // version, the value already read is the serial.
                value = in.getDerValue();
            } else {
                version = 1;
            }
            serialNumber = value.getInteger();
            // The inner and outer signature algorithms must be equal, so the algorithm used to
            // verify matches the one that was signed.
            if (!AlgorithmId.parse(in.getDerValue()).equals(sigAlg)) {
                throw new IOException("the two signature algorithms of the certificate differ");
            }
            issuer = name(in.getDerValue());
            // Validity must hold exactly notBefore and then notAfter.
            DerInputStream validity = sequence(in.getDerValue(), "Validity");
            notBefore = validity.getDerValue().getTime();
            notAfter = validity.getDerValue().getTime();
            if (validity.available() != 0) {
                throw new IOException("Validity holds more than two times");
            }
            subject = name(in.getDerValue());
            publicKey = parseKey(in.getDerValue(), provider);

            boolean[] issuerId = null;
            boolean[] subjectId = null;
            Extensions exts = null;
            // 0x81 and 0x82 are the primitive implicit tags [1] and [2] of the unique identifiers.
            // The checks run in written order, so a subject ID placed before an issuer ID is left
            // over and fails below.
            if (in.available() != 0 && in.peekByte() == 0x81) {
                issuerId = uniqueId(in.getDerValue());
            }
            if (in.available() != 0 && in.peekByte() == 0x82) {
                subjectId = uniqueId(in.getDerValue());
            }
            // 0xA3 is the constructed tag [3] that explicitly wraps the extensions, which only
            // version 3 allows.
            if (in.available() != 0 && in.peekByte() == 0xA3) {
                if (version < 3) {
                    throw new IOException("a version " + version + " certificate has extensions");
                }
                exts = Extensions.parse(explicit(in.getDerValue()));
            }
            if (in.available() != 0) {
                throw new IOException("TBSCertificate holds unexpected values");
            }
            // Unique identifiers need version 2 or 3, and extensions were already limited to 3.
            if (version == 1 && (issuerId != null || subjectId != null)) {
                throw new IOException("a version 1 certificate has unique identifiers");
            }
            issuerUniqueId = issuerId;
            subjectUniqueId = subjectId;
            extensions = exts;
            // Both are derived once here. A malformed key usage or basic constraints value makes
            // the whole certificate invalid.
            keyUsage = parseKeyUsage(exts);
            pathLength = parseBasicConstraints(exts);
        } catch (IOException | RuntimeException e) {
            // Every parse failure, runtime ones included, surfaces as a
            // CertificateParsingException with the cause kept.
            throw new CertificateParsingException("not a valid X.509 certificate: " + e.getMessage(), e);
        }
    }

    private static DerValue decode(byte[] encoding) throws CertificateException {
        if (encoding == null) {
            throw new CertificateParsingException("no certificate encoding");
        }
        try {
            return new DerValue(encoding);
        } catch (IOException e) {
            throw new CertificateParsingException("not a DER encoding: " + e.getMessage(), e);
        }
    }

    private static DerValue read(InputStream in) throws CertificateException {
        if (in == null) {
            throw new CertificateParsingException("no certificate stream");
        }
        try {
            return new DerValue(in);
        } catch (IOException e) {
            throw new CertificateParsingException("cannot read a DER value: " + e.getMessage(), e);
        }
    }

    /** Returns the one value inside an EXPLICIT tag. */
    static DerValue explicit(DerValue tagged) throws IOException {
        // An explicit tag must wrap exactly one value. A second value is an error, not ignored.
        DerInputStream in = tagged.toDerInputStream();
        DerValue inner = in.getDerValue();
        if (in.available() != 0) {
            throw new IOException("explicitly tagged value holds more than one value");
        }
        return inner;
    }

    /** Returns the stream of a SEQUENCE's values. */
    static DerInputStream sequence(DerValue value, String name) throws IOException {
        if (value.getTag() != DerValue.tag_Sequence) {
            throw new IOException(name + " is not a SEQUENCE");
        }
        return value.toDerInputStream();
    }

    /** Reads a Name. */
    static X500Principal name(DerValue value) throws IOException {
        if (value.getTag() != DerValue.tag_Sequence) {
            throw new IOException("Name is not a SEQUENCE");
        }
        try {
            // IllegalArgumentException is converted so that a bad Name fails like any other parse
            // error.
            return new X500Principal(value.toByteArray());
        } catch (IllegalArgumentException e) {
            throw new IOException("not a valid Name: " + e.getMessage(), e);
        }
    }

    private static boolean[] uniqueId(DerValue value) throws IOException {
        // The implicit tag replaced the BIT STRING tag, so it is restored before the bits are read
        // as a BIT STRING.
        value.resetTag(DerValue.tag_BitString);
        return value.getUnalignedBitString();
    }

    /**
     * Makes the public key of a SubjectPublicKeyInfo, with the named
     * provider's key factory first if there is one.
     */
    private static PublicKey parseKey(DerValue spki, String provider) throws IOException {
        if (provider != null && !provider.isEmpty()) {
            // The key is decoded as an X509Key first only to learn its algorithm name, which picks
            // the provider's KeyFactory.
            byte[] encoding = spki.toByteArray();
            X509Key key = new X509Key();
            try {
                key.decode(encoding);
                return KeyFactory.getInstance(key.getAlgorithm(), provider)
                    .generatePublic(new X509EncodedKeySpec(encoding));
            } catch (InvalidKeyException e) {
                throw new IOException(e.getMessage(), e);
            } catch (GeneralSecurityException e) {
                // the provider has no key factory for it: try the others
            }
        }
        // Without a usable named provider, X509Key.parse makes the key from any provider, or keeps
        // an X509Key.
        return X509Key.parse(spki);
    }

    private static boolean[] parseKeyUsage(Extensions exts) throws IOException {
        byte[] value = exts == null ? null : exts.getValue(KEY_USAGE_OID);
        if (value == null) {
            return null;
        }
        // Short bit strings are padded with false to nine bits, so every named bit can be read.
        // For example, five bits become nine with the last four false. Longer ones are kept as
        // they are.
        boolean[] bits = new DerValue(value).getUnalignedBitString();
        return bits.length < KEY_USAGE_BITS ? Arrays.copyOf(bits, KEY_USAGE_BITS) : bits;
    }

    private static int parseBasicConstraints(Extensions exts) throws IOException {
        byte[] value = exts == null ? null : exts.getValue(BASIC_CONSTRAINTS_OID);
        if (value == null) {
            // -1 means no basic constraints, as for a certificate that is not a CA.
            return -1;
        }
        DerInputStream in = sequence(new DerValue(value), "BasicConstraints");
        boolean ca = false;
        // cA is BOOLEAN DEFAULT FALSE, so an absent value means not a CA.
        if (in.available() != 0 && in.peekByte() == DerValue.tag_Boolean) {
            ca = in.getDerValue().getBoolean();
        }
        BigInteger limit = null;
        if (in.available() != 0) {
            limit = in.getInteger();
            // A negative limit is rejected even when cA is false.
            if (limit.signum() < 0) {
                throw new IOException("negative pathLenConstraint");
            }
        }
        if (in.available() != 0) {
            throw new IOException("BasicConstraints holds unexpected values");
        }
        if (!ca) {
            return -1;
        }
        // A CA with no limit, or a limit too large for an int, gets Integer.MAX_VALUE. For
        // example, 2^31 has bitLength 32 and gives MAX_VALUE, while pathLen 0 gives 0.
        return limit == null || limit.bitLength() > 31 ? Integer.MAX_VALUE : limit.intValue();
    }

    /**
     * Checks <code>sig</code> over <code>data</code> with <code>key</code>
     * and <code>verifier</code>, an engine of the algorithm
     * <code>alg</code> names; RSASSA-PSS gets the parameters of
     * <code>alg</code>.
     *
     * @exception SignatureException if the signature does not match
     */
    static void verifySignature(AlgorithmId alg, byte[] data, byte[] sig, PublicKey key,
            Signature verifier) throws InvalidKeyException, SignatureException {
        // The PSS parameters are set after initVerify and before any data is passed in.
        verifier.initVerify(key);
        // Only RSASSA-PSS gets parameters from the AlgorithmId. Other algorithms use the engine's
        // own defaults.
        if (alg.getName().equalsIgnoreCase("RSASSA-PSS")) {
            AlgorithmParameters params = alg.getAlgParameters();
            if (params == null) {
                throw new SignatureException("RSASSA-PSS signature has no parameters");
            }
            try {
                verifier.setParameter(params.getParameterSpec(PSSParameterSpec.class));
            } catch (GeneralSecurityException e) {
                throw new SignatureException("cannot use the RSASSA-PSS parameters", e);
            }
        }
        verifier.update(data);
        // A mismatch is reported by an exception, so a caller that returns normally knows the
        // signature matched.
        if (!verifier.verify(sig)) {
            throw new SignatureException("signature does not match");
        }
    }

    /** Returns a signature engine of <code>name</code>, from the named provider if one is given. */
    static Signature signature(String name, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        if (provider == null || provider.isEmpty()) {
            return Signature.getInstance(name);
        }
        return Signature.getInstance(name, provider);
    }

    /** Returns the encoding itself, not a copy: callers must not change it. */
    public byte[] getEncodedInternal() {
        // The stored array itself is returned, so a change by the caller would alter getEncoded
        // and everything that relies on it.
        return encoded;
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        return encoded.clone();
    }

    /**
     * Checks the signature with <code>key</code>, using the signature
     * engine of any installed provider.
     */
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        verify(key, (String) null);
    }

    /**
     * Checks the signature with <code>key</code>, using the signature
     * engine of the named provider, or of any installed provider if the
     * name is null or empty.
     */
    public void verify(PublicKey key, String sigProvider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
            SignatureException {
        verifySignature(sigAlg, tbsCertificate, signature, key,
            signature(sigAlg.getName(), sigProvider));
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        checkValidity(new Date());
    }

    public void checkValidity(Date date)
            throws CertificateExpiredException, CertificateNotYetValidException {
        // Both bounds are inclusive: a date equal to notBefore or notAfter passes.
        if (date.before(notBefore)) {
            throw new CertificateNotYetValidException("certificate is valid from " + notBefore);
        }
        if (date.after(notAfter)) {
            throw new CertificateExpiredException("certificate expired on " + notAfter);
        }
    }

    public int getVersion() {
        return version;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public Principal getIssuerDN() {
        return issuer;
    }

    public X500Principal getIssuerX500Principal() {
        return issuer;
    }

    public Principal getSubjectDN() {
        return subject;
    }

    public X500Principal getSubjectX500Principal() {
        return subject;
    }

    public Date getNotBefore() {
        return new Date(notBefore.getTime());
    }

    public Date getNotAfter() {
        return new Date(notAfter.getTime());
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return tbsCertificate.clone();
    }

    public byte[] getSignature() {
        return signature.clone();
    }

    public String getSigAlgName() {
        return sigAlg.getName();
    }

    public String getSigAlgOID() {
        return sigAlg.getOID().toString();
    }

    /** Returns the encoded signature parameters, or null if they are absent or a NULL. */
    public byte[] getSigAlgParams() {
        return sigAlgParams(sigAlg);
    }

    /** Returns the encoded parameters of <code>alg</code>, or null if they are absent or a NULL. */
    static byte[] sigAlgParams(AlgorithmId alg) {
        byte[] params = alg.getEncodedParams();
        // Explicit NULL parameters are treated as absent, so both cases return null.
        if (params == null || Arrays.equals(params, AlgorithmId.NULL_PARAMS)) {
            return null;
        }
        return params;
    }

    public boolean[] getIssuerUniqueID() {
        // The boolean arrays are cloned so callers cannot change the stored bits.
        return issuerUniqueId == null ? null : issuerUniqueId.clone();
    }

    public boolean[] getSubjectUniqueID() {
        return subjectUniqueId == null ? null : subjectUniqueId.clone();
    }

    public boolean[] getKeyUsage() {
        return keyUsage == null ? null : keyUsage.clone();
    }

    public int getBasicConstraints() {
        return pathLength;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public boolean hasUnsupportedCriticalExtension() {
        return extensions != null && extensions.hasUnsupportedCritical(SUPPORTED_CRITICAL);
    }

    public Set<String> getCriticalExtensionOIDs() {
        return extensions == null ? null : extensions.getOIDs(true);
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return extensions == null ? null : extensions.getOIDs(false);
    }

    public byte[] getExtensionValue(String oid) {
        return extensions == null ? null : extensions.getEncodedValue(oid);
    }

    public String toString() {
        StringBuilder out = new StringBuilder("X.509 certificate, version ").append(version)
            .append("\n  subject:    ").append(subject)
            .append("\n  issuer:     ").append(issuer)
            .append("\n  serial:     ").append(serialNumber.toString(16))
            .append("\n  valid from: ").append(notBefore)
            .append("\n  valid to:   ").append(notAfter)
            .append("\n  public key: ").append(publicKey.getAlgorithm())
            .append("\n  signature:  ").append(sigAlg.getName())
            .append(" (").append(sigAlg.getOID()).append(')');
        if (extensions != null) {
            out.append(extensions);
        }
        return out.append('\n').toString();
    }

    /**
     * The Extensions of a certificate, CRL or CRL entry (RFC 5280,
     * 4.1.2.9), by object identifier, in the order written:
     * <pre>
     * Extension ::= SEQUENCE {
     *     extnID     OBJECT IDENTIFIER,
     *     critical   BOOLEAN DEFAULT FALSE,
     *     extnValue  OCTET STRING }
     * </pre>
     */
    static final class Extensions {

        /** The extnValue octets by identifier. */
        private final Map<String, byte[]> values = new LinkedHashMap<>();

        private final Set<String> critical = new LinkedHashSet<>();

        private Extensions() {
        }

        /**
         * Reads a SEQUENCE OF Extension.
         *
         * @exception IOException if it is empty, malformed or names an
         *            extension twice
         */
        static Extensions parse(DerValue value) throws IOException {
            // An empty Extensions SEQUENCE is rejected. RFC 5280 writes it as SIZE (1..MAX).
            DerInputStream in = sequence(value, "Extensions");
            if (in.available() == 0) {
                throw new IOException("Extensions is empty");
            }
            Extensions exts = new Extensions();
            while (in.available() != 0) {
                DerInputStream ext = sequence(in.getDerValue(), "Extension");
                String oid = ext.getOID().toString();
                boolean isCritical = false;
                // An absent critical BOOLEAN means non-critical.
                if (ext.available() != 0 && ext.peekByte() == DerValue.tag_Boolean) {
                    isCritical = ext.getDerValue().getBoolean();
                }
                byte[] octets = ext.getOctetString();
                if (ext.available() != 0) {
                    throw new IOException("extension " + oid + " holds unexpected values");
                }
                // The duplicate is detected after put. The map then holds the second value, but
                // exts is thrown away with the exception.
                if (exts.values.put(oid, octets) != null) {
                    throw new IOException("extension " + oid + " appears twice");
                }
                if (isCritical) {
                    exts.critical.add(oid);
                }
            }
            return exts;
        }

        /** Returns the extnValue octets of an extension, or null. */
        byte[] getValue(String oid) {
            return values.get(oid);
        }

        /** Returns the DER OCTET STRING of an extension's extnValue, or null. */
        byte[] getEncodedValue(String oid) {
            byte[] octets = values.get(oid);
            if (octets == null) {
                return null;
            }
            try {
                // Six extra bytes cover the tag and the longest length field. For example, 300
                // octets need 1 tag byte and 3 length bytes, so 304 in total.
                DerOutputStream out = new DerOutputStream(octets.length + 6);
                out.putOctetString(octets);
                return out.toByteArray();
            } catch (IOException e) {
                // writing to memory does not fail
                throw new IllegalStateException(e);
            }
        }

        /** Returns the identifiers of the critical, or non-critical, extensions. */
        Set<String> getOIDs(boolean isCritical) {
            Set<String> oids = new LinkedHashSet<>();
            for (String oid : values.keySet()) {
                // Each identifier lands in exactly one of the two sets, in written order.
                if (critical.contains(oid) == isCritical) {
                    oids.add(oid);
                }
            }
            // A fresh unmodifiable set is returned, so callers cannot change the stored critical
            // set.
            return Collections.unmodifiableSet(oids);
        }

        boolean hasUnsupportedCritical(Set<String> supported) {
            // With no critical extensions this is always false.
            return !supported.containsAll(critical);
        }

        public String toString() {
            StringBuilder out = new StringBuilder();
            for (Map.Entry<String, byte[]> e : values.entrySet()) {
                out.append("\n  extension:  ").append(e.getKey())
                    .append(critical.contains(e.getKey()) ? " (critical), " : ", ")
                    .append(e.getValue().length).append(" bytes");
            }
            return out.toString();
        }
    }
}
