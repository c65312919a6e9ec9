package com.ibm.security.pkcs7;

/**
 * The content of a PKCS #7 ContentInfo (RFC 2315, section 7), one type of
 * content per implementing class.
 */
public interface Content {
}
