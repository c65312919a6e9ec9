package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The extensions of a certificate or of a certificate request (RFC 5280,
 * 4.1; PKCS #9 extensionRequest):
 * <pre>
 * Extensions ::= SEQUENCE SIZE (1..MAX) OF Extension
 * </pre>
 * At most one extension of each type is held, in the order added or read.
 * An extension is named by the name of its type in RFC 5280 or by its object
 * identifier in dotted form: "SubjectDirectoryAttributes",
 * "SubjectKeyIdentifier", "KeyUsage", "PrivateKeyUsagePeriod",
 * "SubjectAlternativeName", "IssuerAlternativeName", "BasicConstraints",
 * "NameConstraints", "CRLDistributionPoints", "CertificatePolicies",
 * "PolicyMappings", "AuthorityKeyIdentifier", "PolicyConstraints",
 * "ExtKeyUsage", "InhibitAnyPolicy", "AuthorityInfoAccess",
 * "SubjectInfoAccess"; letter case is ignored.
 */
public class CertificateExtensions implements CertAttrSet<Extension> {
	/** The names of the extension types, upper case, to their identifiers. */
	private static final Map<String, ObjectIdentifier> NAMES = new HashMap<String, ObjectIdentifier>();

	static {
		// name() upper-cases the names, so no two of them may differ only in letter case.
		name("SubjectDirectoryAttributes", "2.5.29.9");
		name("SubjectKeyIdentifier", "2.5.29.14");
		name("KeyUsage", "2.5.29.15");
		name("PrivateKeyUsagePeriod", "2.5.29.16");
		// These two names come from the extension classes, so the name used here and the one those
		// classes document cannot drift apart.
		name(SubjectAlternativeNameExtension.NAME, "2.5.29.17");
		name("IssuerAlternativeName", "2.5.29.18");
		name("BasicConstraints", "2.5.29.19");
		name("NameConstraints", "2.5.29.30");
		name("CRLDistributionPoints", "2.5.29.31");
		name("CertificatePolicies", "2.5.29.32");
		name("PolicyMappings", "2.5.29.33");
		name("AuthorityKeyIdentifier", "2.5.29.35");
		name("PolicyConstraints", "2.5.29.36");
		name(ExtKeyUsageExtension.NAME, "2.5.29.37");
		name("InhibitAnyPolicy", "2.5.29.54");
		name("AuthorityInfoAccess", "1.3.6.1.5.5.7.1.1");
		name("SubjectInfoAccess", "1.3.6.1.5.5.7.1.11");
	}

	private static void name(String name, String oid) {
		NAMES.put(name.toUpperCase(Locale.ROOT), ObjectIdentifier.of(oid));
	}

	/**
	 * Insertion order decides the order of encode and toString. Putting a type that is already
	 * held keeps its first place.
	 */
	private final Map<ObjectIdentifier, Extension> extensions = new LinkedHashMap<ObjectIdentifier, Extension>();

	/**
	 * Creates an empty set.
	 */
	public CertificateExtensions() {
	}

	/**
	 * Reads an Extensions.
	 *
	 * @param der the SEQUENCE of extensions
	 * @throws IOException if <code>der</code> is not a SEQUENCE of extensions,
	 *           or holds two of one type
	 */
	public CertificateExtensions(DerValue der) throws IOException {
		if (der.getTag() != DerValue.tag_Sequence) {
			throw new IOException("Extensions is not a SEQUENCE");
		}
		DerInputStream in = der.toDerInputStream();
		// An empty SEQUENCE gives an empty set.
		while (in.available() > 0) {
			Extension extension = Extension.parse(in.getDerValue());
			// put returns the extension it replaced, so a type that appears twice is found here,
			// and the whole read fails.
			if (extensions.put(extension.getExtensionId(), extension) != null) {
				throw new IOException("Extensions holds " + extension.getExtensionId() + " more than once");
			}
		}
	}

	/**
	 * @param name a name of an extension type or an object identifier in dotted form
	 * @return the identifier it stands for
	 * @throws IOException if <code>name</code> is neither
	 */
	private static ObjectIdentifier resolve(String name) throws IOException {
		// A null name throws NullPointerException here. Known names are looked up first, before
		// any attempt at the dotted form.
		ObjectIdentifier oid = NAMES.get(name.toUpperCase(Locale.ROOT));
		if (oid != null) {
			return oid;
		}
		if (!name.isEmpty() && Character.isDigit(name.charAt(0))) {
			return new ObjectIdentifier(name);
		}
		throw new IOException("unknown extension name " + name);
	}

	/**
	 * @param name the name of the type, e.g. "ExtKeyUsage"
	 * @return the extension of that type, or null if there is none
	 * @throws IOException if <code>name</code> is not a known name or object identifier
	 */
	public Extension get(String name) throws IOException {
		return extensions.get(resolve(name));
	}

	/**
	 * Adds an extension, or replaces the one of its type, which keeps its place.
	 *
	 * @param name the name of the type, e.g. "ExtKeyUsage"
	 * @param value the extension, an {@link Extension}
	 * @throws IOException if <code>name</code> is unknown, <code>value</code> is
	 *           not an Extension, or its type is not the one named
	 */
	public void set(String name, Object value) throws IOException {
		ObjectIdentifier oid = resolve(name);
		if (!(value instanceof Extension)) {
			throw new IOException("extension " + name + " must be an Extension, not "
					+ (value == null ? "null" : value.getClass().getName()));
		}
		Extension extension = (Extension) value;
		// The type of the extension must be the named one, so the key under which an extension is
		// held always equals its own identifier.
		if (!extension.getExtensionId().equals(oid)) {
			throw new IOException("extension " + extension.getExtensionId() + " cannot be set as " + name);
		}
		extensions.put(oid, extension);
	}

	/**
	 * Removes the extension of a type, if there is one.
	 *
	 * @param name the name of the type, e.g. "ExtKeyUsage"
	 * @throws IOException if <code>name</code> is not a known name or object identifier
	 */
	public void delete(String name) throws IOException {
		extensions.remove(resolve(name));
	}

	/**
	 * @return the extensions in order, unmodifiable; empty if there are none
	 */
	public Collection<Extension> getAllExtensions() {
		// This is a read-only view, so later set and delete calls show through it.
		return Collections.unmodifiableCollection(extensions.values());
	}

	/**
	 * Writes the SEQUENCE of the extensions, in order.
	 *
	 * @param out the stream to write to
	 * @throws IOException if there is no extension, as Extensions needs one, or writing fails
	 */
	public void encode(OutputStream out) throws IOException {
		// Extensions is SIZE (1..MAX), so an empty set cannot be written.
		if (extensions.isEmpty()) {
			throw new IOException("Extensions needs at least one extension");
		}
		DerOutputStream seq = new DerOutputStream();
		for (Extension extension : extensions.values()) {
			extension.encode(seq);
		}
		DerOutputStream der = new DerOutputStream();
		der.write(DerValue.tag_Sequence, seq);
		der.writeTo(out);
	}

	/**
	 * @return one line per extension: its identifier, "critical" if it is, and its value
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Extension extension : extensions.values()) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(extension.getExtensionId());
			if (extension.isCritical()) {
				sb.append(" (critical)");
			}
			sb.append(": ").append(extension);
		}
		return sb.toString();
	}
}
