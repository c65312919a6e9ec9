package com.ibm.security.x509;

/**
 * A part of a certificate that writes itself in DER, such as an extension,
 * kept in a {@link CertificateExtensions}.
 *
 * @param <T> the type of the elements the part holds
 */
public interface CertAttrSet<T> {
}
