package com.ibm.security.pkcsutil;

import com.ibm.security.util.ObjectIdentifier;

/**
 * Object identifiers of the PKCS standards: the password-based encryption
 * schemes of PKCS #5 and PKCS #12, the content types of PKCS #7, the
 * attributes of PKCS #9 and the bag types of PKCS #12.
 */
public final class PKCSOID {

    private PKCSOID() {
    }

    /** pbeWithMD2AndDES-CBC (PKCS #5). */
    public static final ObjectIdentifier PBEWITHMD2ANDDESCBC_OID =
        ObjectIdentifier.of("1.2.840.113549.1.5.1");

    /** pbeWithMD5AndDES-CBC (PKCS #5). */
    public static final ObjectIdentifier PBEWITHMD5ANDDESCBC_OID =
        ObjectIdentifier.of("1.2.840.113549.1.5.3");

    /** pbeWithSHA1AndDES-CBC (PKCS #5). */
    public static final ObjectIdentifier PBEWITHSHA1ANDDESCBC_OID =
        ObjectIdentifier.of("1.2.840.113549.1.5.10");

    /** id-PBKDF2 (PKCS #5 v2). */
    public static final ObjectIdentifier PBKDF2_OID =
        ObjectIdentifier.of("1.2.840.113549.1.5.12");

    /** id-PBES2 (PKCS #5 v2). */
    public static final ObjectIdentifier PBES2_OID =
        ObjectIdentifier.of("1.2.840.113549.1.5.13");

    /** pbeWithSHAAnd128BitRC4 (PKCS #12). */
    public static final ObjectIdentifier PBEWITHSHAAND128BITRC4_OID =
        ObjectIdentifier.of("1.2.840.113549.1.12.1.1");

    /** pbeWithSHAAnd40BitRC4 (PKCS #12). */
    public static final ObjectIdentifier PBEWITHSHAAND40BITRC4_OID =
        ObjectIdentifier.of("1.2.840.113549.1.12.1.2");

    /** pbeWithSHAAnd3-KeyTripleDES-CBC (PKCS #12). */
    public static final ObjectIdentifier PBEWITHSHAAND3KEYTRIPLEDESCBC_OID =
        ObjectIdentifier.of("1.2.840.113549.1.12.1.3");

    /** pbeWithSHAAnd2-KeyTripleDES-CBC (PKCS #12). */
    public static final ObjectIdentifier PBEWITHSHAAND2KEYTRIPLEDESCBC_OID =
        ObjectIdentifier.of("1.2.840.113549.1.12.1.4");

    /** pbeWithSHAAnd128BitRC2-CBC (PKCS #12). */
    public static final ObjectIdentifier PBEWITHSHAAND128BITRC2CBC_OID =
        ObjectIdentifier.of("1.2.840.113549.1.12.1.5");

    /** pbewithSHAAnd40BitRC2-CBC (PKCS #12). */
    public static final ObjectIdentifier PBEWITHSHAAND40BITRC2CBC_OID =
        ObjectIdentifier.of("1.2.840.113549.1.12.1.6");

    /** data (PKCS #7). */
    public static final ObjectIdentifier DATA_OID =
        ObjectIdentifier.of("1.2.840.113549.1.7.1");

    /** signedData (PKCS #7). */
    public static final ObjectIdentifier SIGNEDDATA_OID =
        ObjectIdentifier.of("1.2.840.113549.1.7.2");

    /** envelopedData (PKCS #7). */
    public static final ObjectIdentifier ENVELOPEDDATA_OID =
        ObjectIdentifier.of("1.2.840.113549.1.7.3");

    /** signedAndEnvelopedData (PKCS #7). */
    public static final ObjectIdentifier SIGNEDANDENVELOPEDDATA_OID =
        ObjectIdentifier.of("1.2.840.113549.1.7.4");

    /** digestedData (PKCS #7). */
    public static final ObjectIdentifier DIGESTEDDATA_OID =
        ObjectIdentifier.of("1.2.840.113549.1.7.5");

    /** encryptedData (PKCS #7). */
    public static final ObjectIdentifier ENCRYPTEDDATA_OID =
        ObjectIdentifier.of("1.2.840.113549.1.7.6");

    /** emailAddress (PKCS #9). */
    public static final ObjectIdentifier EMAILADDRESS_OID =
        ObjectIdentifier.of("1.2.840.113549.1.9.1");

    /** unstructuredName (PKCS #9). */
    public static final ObjectIdentifier UNSTRUCTUREDNAME_OID =
        ObjectIdentifier.of("1.2.840.113549.1.9.2");

    /** contentType (PKCS #9). */
    public static final ObjectIdentifier CONTENTTYPE_OID =
        ObjectIdentifier.of("1.2.840.113549.1.9.3");

    /** messageDigest (PKCS #9). */
    public static final ObjectIdentifier MESSAGEDIGEST_OID =
        ObjectIdentifier.of("1.2.840.113549.1.9.4");

    /** signingTime (PKCS #9). */
    public static final ObjectIdentifier SIGNINGTIME_OID =
        ObjectIdentifier.of("1.2.840.113549.1.9.5");

    /** challengePassword (PKCS #9). */
    public static final ObjectIdentifier CHALLENGEPASSWORD_OID =
        ObjectIdentifier.of("1.2.840.113549.1.9.7");

    /** unstructuredAddress (PKCS #9). */
    public static final ObjectIdentifier UNSTRUCTUREDADDRESS_OID =
        ObjectIdentifier.of("1.2.840.113549.1.9.8");

    /** extensionRequest (PKCS #9): the extensions a certificate request asks for. */
    public static final ObjectIdentifier EXTENSION_REQUEST_OID =
        ObjectIdentifier.of("1.2.840.113549.1.9.14");

    /** friendlyName (PKCS #9, used by PKCS #12). */
    public static final ObjectIdentifier FRIENDLYNAME_OID =
        ObjectIdentifier.of("1.2.840.113549.1.9.20");

    /** localKeyId (PKCS #9, used by PKCS #12). */
    public static final ObjectIdentifier LOCALKEYID_OID =
        ObjectIdentifier.of("1.2.840.113549.1.9.21");

    /** x509Certificate, a certificate type of a PKCS #12 CertBag. */
    public static final ObjectIdentifier X509CERTIFICATE_OID =
        ObjectIdentifier.of("1.2.840.113549.1.9.22.1");

    /** x509CRL, a CRL type of a PKCS #12 CRLBag. */
    public static final ObjectIdentifier X509CRL_OID =
        ObjectIdentifier.of("1.2.840.113549.1.9.23.1");

    /** keyBag (PKCS #12). */
    public static final ObjectIdentifier KEYBAG_OID =
        ObjectIdentifier.of("1.2.840.113549.1.12.10.1.1");

    /** pkcs8ShroudedKeyBag (PKCS #12). */
    public static final ObjectIdentifier PKCS8SHROUDEDKEYBAG_OID =
        ObjectIdentifier.of("1.2.840.113549.1.12.10.1.2");

    /** certBag (PKCS #12). */
    public static final ObjectIdentifier CERTBAG_OID =
        ObjectIdentifier.of("1.2.840.113549.1.12.10.1.3");

    /** crlBag (PKCS #12). */
    public static final ObjectIdentifier CRLBAG_OID =
        ObjectIdentifier.of("1.2.840.113549.1.12.10.1.4");

    /** secretBag (PKCS #12). */
    public static final ObjectIdentifier SECRETBAG_OID =
        ObjectIdentifier.of("1.2.840.113549.1.12.10.1.5");

    /** safeContentsBag (PKCS #12). */
    public static final ObjectIdentifier SAFECONTENTSBAG_OID =
        ObjectIdentifier.of("1.2.840.113549.1.12.10.1.6");
}
