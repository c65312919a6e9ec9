package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.util.HexFormat;

/**
 * A certificate extension (RFC 5280, 4.1):
 * <pre>
 * Extension ::= SEQUENCE {
 *     extnID      OBJECT IDENTIFIER,
 *     critical    BOOLEAN DEFAULT FALSE,
 *     extnValue   OCTET STRING }
 * </pre>
 * This class holds an extension of any type with its value as encoded;
 * subclasses hold the types that they decode.
 */
public class Extension {
	/** The type of the extension. */
	protected final ObjectIdentifier extensionId;

	/** Whether a user of the certificate must understand the extension. */
	protected final boolean critical;

	/** The contents of extnValue: the DER encoding of the extension value. */
	protected byte[] extensionValue;

	/**
	 * Creates an extension of any type.
	 *
	 * @param extensionId the type of the extension
	 * @param critical whether the extension is critical
	 * @param extensionValue the DER encoding of the extension value; it is copied
	 * @throws IOException if <code>extensionValue</code> is not one DER value
	 */
	public Extension(ObjectIdentifier extensionId, boolean critical, byte[] extensionValue) throws IOException {
		// The identifier is checked for null first, so a null identifier fails before the value is
		// looked at.
		this(extensionId, critical);
		// Only checks that the bytes read as a DER value; the result is dropped and nothing is
		// kept from it.
		new DerValue(extensionValue);
		// Copied, so later changes to the caller's array do not alter this extension.
		this.extensionValue = extensionValue.clone();
	}

	/**
	 * For subclasses, which set <code>extensionValue</code>.
	 *
	 * @param extensionId the type of the extension
	 * @param critical whether the extension is critical
	 */
	protected Extension(ObjectIdentifier extensionId, boolean critical) {
		if (extensionId == null) {
			throw new NullPointerException("extension identifier is null");
		}
		this.extensionId = extensionId;
		this.critical = critical;
	}

	/**
	 * Reads an Extension. Subject alternative names and extended key usage are
	 * returned as {@link SubjectAlternativeNameExtension} and
	 * {@link ExtKeyUsageExtension}; if their values cannot be read as such,
	 * and for all other types, a plain Extension is returned.
	 *
	 * @param der the SEQUENCE of the extension
	 * @return the extension
	 * @throws IOException if <code>der</code> is not an Extension
	 */
	static Extension parse(DerValue der) throws IOException {
		if (der.getTag() != DerValue.tag_Sequence) {
			throw new IOException("Extension is not a SEQUENCE");
		}
		DerInputStream in = der.toDerInputStream();
		ObjectIdentifier id = in.getOID();
		boolean critical = false;
		// critical is DEFAULT FALSE and may be absent; available() is checked first, as peekByte
		// needs a byte left.
		if (in.available() > 0 && in.peekByte() == DerValue.tag_Boolean) {
			critical = in.getDerValue().getBoolean();
		}
		byte[] value = in.getOctetString();
		// Anything after extnValue makes the whole extension unreadable.
		if (in.available() != 0) {
			throw new IOException("Extension " + id + " holds more than its three values");
		}
		// A value that the subclass cannot read falls through to a plain Extension below instead
		// of failing the certificate.
		try {
			if (id.equals(SubjectAlternativeNameExtension.OID)) {
				return new SubjectAlternativeNameExtension(critical, value);
			}
			if (id.equals(ExtKeyUsageExtension.OID)) {
				return new ExtKeyUsageExtension(critical, value);
			}
		}
		catch (IOException e) {
			// The value is kept as it is, so that the rest of the certificate stays readable.
		}
		// This still throws if extnValue does not hold one DER value.
		return new Extension(id, critical, value);
	}

	/**
	 * @return the type of the extension
	 */
	public ObjectIdentifier getExtensionId() {
		return extensionId;
	}

	/**
	 * @return whether the extension is critical
	 */
	public boolean isCritical() {
		return critical;
	}

	/**
	 * @return a copy of the DER encoding of the extension value, the contents of extnValue
	 */
	public byte[] getExtensionValue() {
		// A copy, so callers cannot change the kept encoding.
		return extensionValue.clone();
	}

	/**
	 * Writes the Extension; a critical flag of false is left out, as DER asks
	 * for a DEFAULT value.
	 *
	 * @param out the stream to write to
	 * @throws IOException if writing fails
	 */
	public void encode(DerOutputStream out) throws IOException {
		DerOutputStream seq = new DerOutputStream();
		seq.putOID(extensionId);
		// False is the DEFAULT and is left out in DER, so a FALSE read explicitly is not written
		// back.
		if (critical) {
			seq.putBoolean(true);
		}
		seq.putOctetString(extensionValue);
		out.write(DerValue.tag_Sequence, seq);
	}

	/**
	 * @return the extension value: here the bytes of its encoding in
	 *         hexadecimal, pairs separated by ':'; subclasses show what they decode
	 */
	@Override
	public String toString() {
		// E.g. the bytes 0x04, 0x01, 0xAB give "04:01:AB".
		return HexFormat.ofDelimiter(":").withUpperCase().formatHex(extensionValue);
	}
}
