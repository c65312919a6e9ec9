package com.ibm.security.pkcs7;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * PKCS #7 SignedData (RFC 2315, section 9.1), read for the certificates
 * and CRLs it carries, as a "certs-only" message does:
 * <pre>
 * SignedData ::= SEQUENCE {
 *     version           Version,
 *     digestAlgorithms  DigestAlgorithmIdentifiers,
 *     contentInfo       ContentInfo,
 *     certificates      [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *     crls              [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *     signerInfos       SignerInfos }
 * </pre>
 * The signer infos are checked to be a SET but not read. Certificates of a
 * type other than X.509 are passed over.
 */
public class SignedData implements Content {

    private final X509Certificate[] certificates;

    private final X509CRL[] crls;

    /**
     * Reads a SignedData from its DER encoding.
     *
     * @exception IOException if <code>encoding</code> is not a valid
     *            SignedData, or a certificate or CRL in it is not valid
     */
    public SignedData(byte[] encoding) throws IOException {
        DerValue value = new DerValue(encoding);
        if (value.getTag() != DerValue.tag_Sequence) {
            throw new IOException("SignedData is not a SEQUENCE");
        }
        DerInputStream in = value.toDerInputStream();
        // The version and digest algorithms are read only to step past them; their values are not
        // checked.
        in.getInteger();
        in.getSet(1);
        DerValue contentInfo = in.getDerValue();
        if (contentInfo.getTag() != DerValue.tag_Sequence) {
            throw new IOException("SignedData's ContentInfo is not a SEQUENCE");
        }
        // Only the content type of the inner ContentInfo is read; any content it carries is passed
        // over.
        contentInfo.toDerInputStream().getOID();
        List<X509Certificate> certs = new ArrayList<>();
        List<X509CRL> crlList = new ArrayList<>();
        try {
            // 0xA0 is the constructed, context-specific [0] of the certificates field. The
            // optional fields are only found in schema order: a [1] ahead of a [0] leaves the [0]
            // unread, and the signerInfos read below then fails.
            if (in.available() != 0 && in.peekByte() == 0xA0) {
                DerInputStream set = in.getDerValue().toDerInputStream();
                while (set.available() != 0) {
                    DerValue cert = set.getDerValue();
                    // Only SEQUENCE elements are taken as X.509 certificates; the other choices
                    // carry a context tag and are skipped.
                    if (cert.getTag() == DerValue.tag_Sequence) {
                        certs.add(new X509CertImpl(cert.toByteArray(), null));
                    }
                }
            }
            if (in.available() != 0 && in.peekByte() == 0xA1) {
                DerInputStream set = in.getDerValue().toDerInputStream();
                while (set.available() != 0) {
                    DerValue crl = set.getDerValue();
                    if (crl.getTag() == DerValue.tag_Sequence) {
                        crlList.add(new X509CRLImpl(crl.toByteArray()));
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
        // signerInfos must be present as a SET, even an empty one as in a certs-only message. Its
        // contents are not read.
        in.getSet(1);
        if (in.available() != 0) {
            throw new IOException("SignedData holds unexpected values");
        }
        certificates = certs.toArray(new X509Certificate[0]);
        crls = crlList.toArray(new X509CRL[0]);
    }

    /** Returns the X.509 certificates, in the order written; none gives an empty array. */
    public X509Certificate[] getCertificates() {
        // Returns a copy so callers cannot replace entries in the kept array.
        return certificates.clone();
    }

    /** Returns the CRLs, in the order written; none gives an empty array. */
    public X509CRL[] getCRLs() {
        return crls.clone();
    }
}
