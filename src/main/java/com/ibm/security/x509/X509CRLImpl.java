package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate revocation list (RFC 5280, section 5) read from its
 * DER encoding:
 * <pre>
 * CertificateList ::= SEQUENCE {
 *     tbsCertList          TBSCertList,
 *     signatureAlgorithm   AlgorithmIdentifier,
 *     signatureValue       BIT STRING }
 * </pre>
 * Every field is read and checked when the CRL is made. The certificate
 * issuer extension of an indirect CRL's entries is honoured: an entry
 * revokes a certificate of the issuer it names, and the entries after it
 * until another names one.
 */
public class X509CRLImpl extends X509CRL {

    /** certificateIssuer, a CRL entry extension (RFC 5280, 5.3.3). */
    private static final String CERTIFICATE_ISSUER_OID = "2.5.29.29";

    /** The critical CRL entry extensions this class interprets. */
    private static final Set<String> SUPPORTED_ENTRY_CRITICAL = Set.of(CERTIFICATE_ISSUER_OID);

    private final byte[] encoded;

    private final byte[] tbsCertList;

    private final int version;

    private final AlgorithmId sigAlg;

    private final X500Principal issuer;

    private final Date thisUpdate;

    /** The next update, or null if the CRL gives none. */
    private final Date nextUpdate;

    /** The revoked certificates by issuer and serial number, in the order written. */
    private final Map<List<Object>, Entry> revoked = new LinkedHashMap<>();

    /** The extensions, or null if the CRL has none. */
    private final X509CertImpl.Extensions extensions;

    private final byte[] signature;

    /**
     * Reads a CRL from its DER encoding.
     *
     * @exception CRLException if <code>encoding</code> is not exactly one
     *            valid CRL
     */
    public X509CRLImpl(byte[] encoding) throws CRLException {
        // A null array is rejected in decode with a CRLException rather than a
        // NullPointerException.
        this(decode(encoding));
    }

    /**
     * Reads one CRL in DER from <code>in</code>, leaving the bytes after it
     * unread.
     *
     * @exception CRLException if the stream does not start with a valid CRL
     */
    public X509CRLImpl(InputStream in) throws CRLException {
        this(read(in));
    }

    /**
     * Both public constructors end here, so a byte array and a stream are checked by the same
     * rules.
     */
    private X509CRLImpl(DerValue crl) throws CRLException {
        try {
            // The whole CertificateList is kept as read, so getEncoded returns the exact input
            // bytes and not a re-encoding.
            encoded = crl.toByteArray();
            DerInputStream in = X509CertImpl.sequence(crl, "CertificateList");
            DerValue tbs = in.getDerValue();
            sigAlg = AlgorithmId.parse(in.getDerValue());
            signature = in.getBitString();
            // A fourth value after the signature makes the whole CRL invalid.
            if (in.available() != 0) {
                throw new IOException("CertificateList holds more than three values");
            }
            // The signature covers these exact TBSCertList bytes, so verify checks them as read
            // and never re-encodes the fields.
            tbsCertList = tbs.toByteArray();

            in = X509CertImpl.sequence(tbs, "TBSCertList");
            // The version is an optional INTEGER whose only accepted value is 1, which means
            // version 2. An absent version means version 1, and INTEGER 0 is rejected like any
            // other value.
            if (in.peekByte() == DerValue.tag_Integer) {
                BigInteger v = in.getInteger();
                if (!v.equals(BigInteger.ONE)) {
                    throw new IOException("CRL version " + v + " is not known");
                }
                version = 2;
            } else {
                version = 1;
            }
            // The algorithm inside TBSCertList must equal the outer one, so the algorithm used to
            // verify matches the one that was signed.
            if (!AlgorithmId.parse(in.getDerValue()).equals(sigAlg)) {
                throw new IOException("the two signature algorithms of the CRL differ");
            }
            issuer = X509CertImpl.name(in.getDerValue());
            thisUpdate = in.getDerValue().getTime();
            Date next = null;
            // nextUpdate is optional and is told apart only by its time tag. The available check
            // comes first so peekByte is never called on an empty stream.
            if (in.available() != 0 && (in.peekByte() == DerValue.tag_UtcTime
                    || in.peekByte() == DerValue.tag_GeneralizedTime)) {
                next = in.getDerValue().getTime();
            }
            nextUpdate = next;
            // revokedCertificates is optional. When it is present but empty, the loop runs zero
            // times and revoked stays empty.
            if (in.available() != 0 && in.peekByte() == DerValue.tag_Sequence) {
                DerInputStream entries = in.getDerValue().toDerInputStream();
                // Each entry takes the issuer of the entry before it unless its own certificate
                // issuer extension names another, so the walk must keep the written order. The
                // first entry starts from the CRL's issuer.
                X500Principal entryIssuer = issuer;
                while (entries.available() != 0) {
                    Entry entry = new Entry(entries.getDerValue(), entryIssuer, issuer);
                    // Entry stores null for the CRL's own issuer, so null is mapped back to that
                    // issuer before it becomes part of the key.
                    entryIssuer = entry.certIssuer != null ? entry.certIssuer : issuer;
                    // The key is (issuer, serial). A later entry with the same key replaces the
                    // earlier one, and the map keeps the earlier position.
                    revoked.put(List.of(entryIssuer, entry.serialNumber), entry);
                }
            }
            X509CertImpl.Extensions exts = null;
            // 0xA0 is the constructed context tag [0] that explicitly wraps crlExtensions.
            if (in.available() != 0 && in.peekByte() == 0xA0) {
                exts = X509CertImpl.Extensions.parse(X509CertImpl.explicit(in.getDerValue()));
            }
            // A field that is out of order or unknown is left unread by the optional checks above
            // and fails here.
            if (in.available() != 0) {
                throw new IOException("TBSCertList holds unexpected values");
            }
            // This must run after the entries are read, because hasEntryExtensions looks at them.
            // Version 1 allows neither CRL nor entry extensions.
            if (version == 1 && (exts != null || hasEntryExtensions())) {
                throw new IOException("a version 1 CRL has extensions");
            }
            extensions = exts;
        } catch (IOException | RuntimeException e) {
            throw new CRLException("not a valid X.509 CRL: " + e.getMessage(), e);
        }
    }

    private static DerValue decode(byte[] encoding) throws CRLException {
        if (encoding == null) {
            throw new CRLException("no CRL encoding");
        }
        try {
            return new DerValue(encoding);
        } catch (IOException e) {
            throw new CRLException("not a DER encoding: " + e.getMessage(), e);
        }
    }

    private static DerValue read(InputStream in) throws CRLException {
        if (in == null) {
            throw new CRLException("no CRL stream");
        }
        try {
            return new DerValue(in);
        } catch (IOException e) {
            throw new CRLException("cannot read a DER value: " + e.getMessage(), e);
        }
    }

    private boolean hasEntryExtensions() {
        for (Entry entry : revoked.values()) {
            if (entry.extensions != null) {
                return true;
            }
        }
        return false;
    }

    public byte[] getEncoded() throws CRLException {
        // The array is cloned so a caller cannot change the stored encoding.
        return encoded.clone();
    }

    /**
     * Checks the signature with <code>key</code>, using the signature
     * engine of any installed provider.
     */
    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        verify(key, (String) null);
    }

    /**
     * Checks the signature with <code>key</code>, using the signature
     * engine of the named provider, or of any installed provider if the
     * name is null or empty.
     */
    public void verify(PublicKey key, String sigProvider) throws CRLException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
            SignatureException {
        // The signature engine is obtained before verifySignature runs, so a missing algorithm or
        // provider fails before any key is used.
        X509CertImpl.verifySignature(sigAlg, tbsCertList, signature, key,
            X509CertImpl.signature(sigAlg.getName(), sigProvider));
    }

    public int getVersion() {
        return version;
    }

    public Principal getIssuerDN() {
        return issuer;
    }

    public X500Principal getIssuerX500Principal() {
        return issuer;
    }

    public Date getThisUpdate() {
        // Date is mutable, so a copy is returned to keep the stored time fixed.
        return new Date(thisUpdate.getTime());
    }

    public Date getNextUpdate() {
        return nextUpdate == null ? null : new Date(nextUpdate.getTime());
    }

    /** Returns the entry of a certificate of the CRL's own issuer. */
    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
        // Only entries under the CRL's own issuer are found this way. An entry that an indirect
        // CRL files under another issuer needs the certificate overload.
        return revoked.get(List.of(issuer, serialNumber));
    }

    public X509CRLEntry getRevokedCertificate(X509Certificate certificate) {
        // The issuer and serial must both equal the key written for the entry. The issuer is
        // compared with X500Principal equality.
        return revoked.get(List.of(certificate.getIssuerX500Principal(),
            certificate.getSerialNumber()));
    }

    /** Returns the entries, or null if the CRL has none. */
    public Set<? extends X509CRLEntry> getRevokedCertificates() {
        // An empty CRL gives null, not an empty set.
        if (revoked.isEmpty()) {
            return null;
        }
        return Collections.unmodifiableSet(new LinkedHashSet<>(revoked.values()));
    }

    public byte[] getTBSCertList() throws CRLException {
        return tbsCertList.clone();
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
        return X509CertImpl.sigAlgParams(sigAlg);
    }

    /** Tells whether <code>cert</code> is an X.509 certificate this CRL revokes. */
    public boolean isRevoked(Certificate cert) {
        // Anything that is not an X509Certificate is never reported as revoked.
        return cert instanceof X509Certificate
            && getRevokedCertificate((X509Certificate) cert) != null;
    }

    /** No CRL extension is interpreted here, so any critical one is unsupported. */
    public boolean hasUnsupportedCriticalExtension() {
        // The supported set is empty, so a single critical CRL extension is enough to return true.
        return extensions != null && extensions.hasUnsupportedCritical(Set.of());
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
        StringBuilder out = new StringBuilder("X.509 CRL, version ").append(version)
            .append("\n  issuer:      ").append(issuer)
            .append("\n  this update: ").append(thisUpdate)
            .append("\n  next update: ").append(nextUpdate)
            .append("\n  signature:   ").append(sigAlg.getName())
            .append(" (").append(sigAlg.getOID()).append(')')
            .append("\n  revoked:     ").append(revoked.size()).append(" certificates");
        if (extensions != null) {
            out.append(extensions);
        }
        for (Entry entry : revoked.values()) {
            out.append("\n  ").append(entry);
        }
        return out.append('\n').toString();
    }

    /**
     * One revoked certificate:
     * <pre>
     * SEQUENCE {
     *     userCertificate     CertificateSerialNumber,
     *     revocationDate      Time,
     *     crlEntryExtensions  Extensions OPTIONAL }
     * </pre>
     */
    static final class Entry extends X509CRLEntry {

        private final byte[] encoded;

        private final BigInteger serialNumber;

        private final Date revocationDate;

        /** The extensions, or null if the entry has none. */
        private final X509CertImpl.Extensions extensions;

        /**
         * The issuer of the revoked certificate if it is not the CRL's, as
         * the certificate issuer extension of this entry or of an entry
         * before it names it; otherwise null.
         */
        private final X500Principal certIssuer;

        /**
         * Reads an entry. <code>previousIssuer</code> is the issuer of the
         * entry before it, which this one keeps unless it names another,
         * and <code>crlIssuer</code> the issuer of the CRL.
         */
        Entry(DerValue value, X500Principal previousIssuer, X500Principal crlIssuer)
                throws IOException {
            // The entry's own DER bytes are kept for getEncoded.
            encoded = value.toByteArray();
            DerInputStream in = X509CertImpl.sequence(value, "revoked certificate");
            serialNumber = in.getInteger();
            revocationDate = in.getDerValue().getTime();
            // crlEntryExtensions is optional. If anything else follows the date, Extensions.parse
            // rejects it.
            extensions = in.available() != 0
                ? X509CertImpl.Extensions.parse(in.getDerValue()) : null;
            if (in.available() != 0) {
                throw new IOException("revoked certificate holds unexpected values");
            }
            // For certificateIssuer, the extnValue octets are a DER GeneralNames.
            byte[] names = extensions == null ? null : extensions.getValue(CERTIFICATE_ISSUER_OID);
            // Without the extension, the entry keeps the issuer of the entry before it.
            X500Principal certificateIssuer = names == null ? previousIssuer : directoryName(names);
            // The CRL's own issuer is stored as null. For example, a first entry with no extension
            // gets previousIssuer equal to crlIssuer, so getCertificateIssuer returns null.
            certIssuer = certificateIssuer.equals(crlIssuer) ? null : certificateIssuer;
        }

        /** Returns the first directoryName of GeneralNames. */
        private static X500Principal directoryName(byte[] generalNames) throws IOException {
            // Only the first directoryName counts. Other name forms are skipped, and if none is
            // found the CRL is invalid.
            DerInputStream in = X509CertImpl.sequence(new DerValue(generalNames), "GeneralNames");
            while (in.available() != 0) {
                DerValue name = in.getDerValue();
                // directoryName is the constructed tag [4]. Name is a CHOICE, so the tag is
                // explicit and the Name lies inside it.
                if (name.isContextSpecific((byte) 4) && name.isConstructed()) {
                    return X509CertImpl.name(X509CertImpl.explicit(name));
                }
            }
            throw new IOException("certificate issuer extension names no directory name");
        }

        public byte[] getEncoded() throws CRLException {
            return encoded.clone();
        }

        public BigInteger getSerialNumber() {
            return serialNumber;
        }

        public Date getRevocationDate() {
            return new Date(revocationDate.getTime());
        }

        public X500Principal getCertificateIssuer() {
            return certIssuer;
        }

        public boolean hasExtensions() {
            return extensions != null;
        }

        public boolean hasUnsupportedCriticalExtension() {
            // certificateIssuer is the only critical entry extension accepted, because this class
            // interprets it.
            return extensions != null && extensions.hasUnsupportedCritical(SUPPORTED_ENTRY_CRITICAL);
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
            // The serial is shown in hex. Extension lines are indented two more spaces so they
            // nest under the entry line.
            return "serial " + serialNumber.toString(16) + " revoked on " + revocationDate
                + (certIssuer == null ? "" : " (issuer " + certIssuer + ")")
                + (extensions == null ? "" : extensions.toString().replace("\n", "\n  "));
        }
    }
}
