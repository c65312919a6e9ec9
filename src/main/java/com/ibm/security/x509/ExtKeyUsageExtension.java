package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The extended key usage extension (RFC 5280, 4.2.1.12):
 * <pre>
 * id-ce-extKeyUsage OBJECT IDENTIFIER ::= { id-ce 37 }
 * ExtKeyUsageSyntax ::= SEQUENCE SIZE (1..MAX) OF KeyPurposeId
 * KeyPurposeId ::= OBJECT IDENTIFIER
 * </pre>
 * It is kept in a {@link CertificateExtensions} under the name "ExtKeyUsage".
 */
public class ExtKeyUsageExtension extends Extension implements CertAttrSet<String> {
	/** id-ce-extKeyUsage, 2.5.29.37. */
	static final ObjectIdentifier OID = ObjectIdentifier.of("2.5.29.37");

	/** The name of the extension in a CertificateExtensions. */
	static final String NAME = "ExtKeyUsage";

	/** The names of the key purposes of RFC 5280, 4.2.1.12. */
	private static final Map<ObjectIdentifier, String> PURPOSE_NAMES = new HashMap<ObjectIdentifier, String>();

	static {
		PURPOSE_NAMES.put(ObjectIdentifier.of("2.5.29.37.0"), "anyExtendedKeyUsage");
		PURPOSE_NAMES.put(ObjectIdentifier.of("1.3.6.1.5.5.7.3.1"), "serverAuth");
		PURPOSE_NAMES.put(ObjectIdentifier.of("1.3.6.1.5.5.7.3.2"), "clientAuth");
		PURPOSE_NAMES.put(ObjectIdentifier.of("1.3.6.1.5.5.7.3.3"), "codeSigning");
		PURPOSE_NAMES.put(ObjectIdentifier.of("1.3.6.1.5.5.7.3.4"), "emailProtection");
		PURPOSE_NAMES.put(ObjectIdentifier.of("1.3.6.1.5.5.7.3.8"), "timeStamping");
		PURPOSE_NAMES.put(ObjectIdentifier.of("1.3.6.1.5.5.7.3.9"), "OCSPSigning");
	}

	/** The key purposes in the order encoded. */
	private final List<ObjectIdentifier> usages;

	/**
	 * Creates a non-critical extension.
	 *
	 * @param usages the key purposes, at least one, in the order to encode them
	 * @throws IOException if <code>usages</code> is empty
	 */
	public ExtKeyUsageExtension(Vector<ObjectIdentifier> usages) throws IOException {
		// An extension built here is always non-critical.
		super(OID, false);
		if (usages.isEmpty()) {
			throw new IOException("extended key usage needs at least one key purpose");
		}
		// The caller's Vector is copied, so changing it later does not change the purposes or
		// leave them out of step with the encoded value.
		this.usages = new ArrayList<ObjectIdentifier>(usages);
		DerOutputStream list = new DerOutputStream();
		for (ObjectIdentifier usage : this.usages) {
			list.putOID(usage);
		}
		DerOutputStream seq = new DerOutputStream();
		seq.write(DerValue.tag_Sequence, list);
		// The value is encoded once, here; getters read the list, and writing uses these bytes.
		extensionValue = seq.toByteArray();
	}

	/**
	 * Reads the extension from its value.
	 *
	 * @param critical whether the extension is critical
	 * @param value the DER encoding of ExtKeyUsageSyntax
	 * @throws IOException if <code>value</code> is not a SEQUENCE of at least one OBJECT IDENTIFIER
	 */
	ExtKeyUsageExtension(boolean critical, byte[] value) throws IOException {
		super(OID, critical);
		DerValue der = new DerValue(value);
		if (der.getTag() != DerValue.tag_Sequence) {
			throw new IOException("ExtKeyUsageSyntax is not a SEQUENCE");
		}
		DerInputStream in = der.toDerInputStream();
		List<ObjectIdentifier> read = new ArrayList<ObjectIdentifier>();
		while (in.available() > 0) {
			read.add(in.getOID());
		}
		// ExtKeyUsageSyntax is SIZE (1..MAX), so an empty SEQUENCE is refused.
		if (read.isEmpty()) {
			throw new IOException("ExtKeyUsageSyntax holds no key purpose");
		}
		usages = read;
		// The bytes as read are kept, copied, so the extension is written back exactly as it was
		// read, not encoded again.
		extensionValue = value.clone();
	}

	/**
	 * @return the key purposes in dotted form, e.g. "1.3.6.1.5.5.7.3.1", in the order encoded
	 */
	public List<String> getExtendedKeyUsage() {
		// A new list is built on each call, so changes to it do not reach the extension.
		List<String> result = new ArrayList<String>();
		for (ObjectIdentifier usage : usages) {
			result.add(usage.toString());
		}
		return result;
	}

	/**
	 * @return the key purposes, those of RFC 5280 with their names, e.g.
	 *         "serverAuth (1.3.6.1.5.5.7.3.1), 1.2.3.4"
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (ObjectIdentifier usage : usages) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			String name = PURPOSE_NAMES.get(usage);
			sb.append(name != null ? name + " (" + usage + ")" : usage.toString());
		}
		return sb.toString();
	}
}
