package com.ibm.security.pkcsutil;

import com.ibm.security.util.ObjectIdentifier;

/**
 * Object identifiers of the PKCS standards: the password-based encryption
 * schemes of PKCS #5 and PKCS #12, the signedData content type of PKCS #7
 * and the attributes of PKCS #9.
 */
public final class PKCSOID {

    /**
     * There are no instances; the class only holds constants. PKCSAttribute.valueClass compares
     * types with these by equals to choose the Java class of a value. An identifier added here but
     * not there is read and written as a DerValue[] of its encoded values. The PKCS #5, #7 and #12
     * identifiers are not attribute types and take that path too.
     */
    private PKCSOID() {
    }

    /** id-PBKDF2 (PKCS #5 v2). */
    public static final ObjectIdentifier PBKDF2_OID =
        ObjectIdentifier.of("1.2.840.113549.1.5.12");

    /** id-PBES2 (PKCS #5 v2). */
    public static final ObjectIdentifier PBES2_OID =
        ObjectIdentifier.of("1.2.840.113549.1.5.13");

    /** pbeWithSHAAnd3-KeyTripleDES-CBC (PKCS #12). */
    public static final ObjectIdentifier PBEWITHSHAAND3KEYTRIPLEDESCBC_OID =
        ObjectIdentifier.of("1.2.840.113549.1.12.1.3");

    /** signedData (PKCS #7). */
    public static final ObjectIdentifier SIGNEDDATA_OID =
        ObjectIdentifier.of("1.2.840.113549.1.7.2");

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
}
