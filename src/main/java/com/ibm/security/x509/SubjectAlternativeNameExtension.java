package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

/**
 * The subject alternative name extension (RFC 5280, 4.2.1.6):
 * <pre>
 * id-ce-subjectAltName OBJECT IDENTIFIER ::= { id-ce 17 }
 * SubjectAltName ::= GeneralNames
 * </pre>
 * It is kept in a {@link CertificateExtensions} under the name
 * "SubjectAlternativeName".
 */
public class SubjectAlternativeNameExtension extends Extension implements CertAttrSet<GeneralName> {
	/** id-ce-subjectAltName, 2.5.29.17. */
	static final ObjectIdentifier OID = ObjectIdentifier.of("2.5.29.17");

	/** The name of the extension in a CertificateExtensions. */
	static final String NAME = "SubjectAlternativeName";

	private final GeneralNames names;

	/**
	 * @param critical whether the extension is critical; RFC 5280 asks for
	 *          critical when the subject name is empty
	 * @param value the DER encoding of the GeneralNames, as
	 *          {@link GeneralNames#encode(DerOutputStream)} writes it
	 * @throws IOException if <code>value</code> is not a GeneralNames of at least one name
	 */
	public SubjectAlternativeNameExtension(boolean critical, byte[] value) throws IOException {
		super(OID, critical);
		// Reading first means a bad value throws before anything is kept; Extension.parse then
		// falls back to a plain Extension.
		names = new GeneralNames(new DerValue(value));
		// Copied, so later changes to the caller's array do not alter the stored encoding.
		extensionValue = value.clone();
	}

	/**
	 * @return the names, e.g. "RFC822Name: joe@example.com, DNSName: example.com"
	 */
	@Override
	public String toString() {
		return names.toString();
	}
}
