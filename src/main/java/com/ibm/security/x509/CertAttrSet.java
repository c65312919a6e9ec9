package com.ibm.security.x509;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * A named part of a certificate that writes itself in DER, such as an
 * extension: the name is the one under which the part is kept in a
 * {@link CertificateExtensions}, so that <code>exts.set(part.getName(), part)</code>
 * adds it.
 *
 * @param <T> the type of the elements the part holds
 */
public interface CertAttrSet<T> {

	/**
	 * @return the name under which this part is kept, e.g. "SubjectAlternativeName"
	 */
	public String getName();

	/**
	 * Writes the DER encoding of this part to <code>out</code>.
	 *
	 * @param out the stream to write to
	 * @throws IOException if the part cannot be encoded or written
	 */
	public void encode(OutputStream out) throws IOException;

	/**
	 * @return the elements of this part, in the order they are encoded
	 */
	public Enumeration<T> getElements();
}
