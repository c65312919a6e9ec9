package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.util.HexFormat;
import java.util.Locale;

/**
 * One attribute of a distinguished name (RFC 5280, 4.1.2.4):
 * <pre>
 * AttributeTypeAndValue ::= SEQUENCE {
 *     type     AttributeType,
 *     value    AttributeValue }
 * </pre>
 * The value is kept as the DER value it was read or built as, so that it is
 * written back unchanged.
 */
public class AVA {
	/** The tags of the ASN.1 string types, read as text. */
	private static final byte[] STRING_TAGS = {
		DerValue.tag_UTF8String, DerValue.tag_PrintableString, DerValue.tag_T61String,
		DerValue.tag_IA5String, DerValue.tag_BMPString, DerValue.tag_UniversalString,
		DerValue.tag_GeneralString, DerValue.tag_VisibleString, DerValue.tag_NumericString };

	private final ObjectIdentifier oid;
	private final DerValue value;

	/**
	 * Reads an AttributeTypeAndValue.
	 *
	 * @param der the SEQUENCE of the type and the value
	 * @throws IOException if <code>der</code> is not such a SEQUENCE
	 */
	AVA(DerValue der) throws IOException {
		// The tag is checked before the contents are read, so a value of any other type is refused
		// rather than read as type and value.
		if (der.getTag() != DerValue.tag_Sequence) {
			throw new IOException("AttributeTypeAndValue is not a SEQUENCE");
		}
		DerInputStream in = der.toDerInputStream();
		oid = in.getOID();
		value = in.getDerValue();
		// Exactly one type and one value are allowed; any trailing value is refused instead of
		// being dropped, which would change what encode writes back.
		if (in.available() != 0) {
			throw new IOException("AttributeTypeAndValue holds more than a type and a value");
		}
	}

	/**
	 * @return the attribute type, e.g. {@link X500Name#commonName_oid}
	 */
	public ObjectIdentifier getOID() {
		return oid;
	}

	/**
	 * Returns the value as text: the characters of a string value, or for any
	 * other value "#" followed by the hexadecimal digits of its DER encoding, as
	 * RFC 2253 writes it.
	 *
	 * @return the value as text
	 */
	public String getValue() {
		String text = getString();
		// A value that is not a string, or whose string cannot be read, shows as its encoding,
		// e.g. an OCTET STRING of AB CD shows as "#0402abcd".
		return text != null ? text : "#" + hex();
	}

	/**
	 * @return the characters of a string value, or null if the value is not a
	 *         readable string
	 */
	String getString() {
		for (byte tag : STRING_TAGS) {
			if (value.getTag() == tag) {
				try {
					return value.getAsString();
				}
				catch (IOException e) {
					// A string value that cannot be read is treated like any other value, so
					// getValue and canonical fall back to its hexadecimal encoding.
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * @return the hexadecimal digits, lower case, of the DER encoding of the value
	 */
	String hex() {
		try {
			return HexFormat.of().formatHex(value.toByteArray());
		}
		catch (IOException e) {
			// A DerValue in memory is always encodable; nothing is returned otherwise.
			return "";
		}
	}

	/**
	 * Writes the AttributeTypeAndValue.
	 *
	 * @param out the stream to write to
	 * @throws IOException if writing fails
	 */
	void encode(DerOutputStream out) throws IOException {
		DerOutputStream seq = new DerOutputStream();
		seq.putOID(oid);
		seq.putDerValue(value);
		out.write(DerValue.tag_Sequence, seq);
	}

	/**
	 * The form that decides equality, after RFC 5280, 7.1: a string value is
	 * compared without regard to case, with leading and trailing white space
	 * removed and inner runs of white space taken as one space; any other value
	 * is compared by its encoding.
	 *
	 * @return the comparison form
	 */
	String canonical() {
		String text = getString();
		String shown;
		if (text == null) {
			shown = "#" + hex();
		}
		else {
			// Case is folded through upper and then lower case in Locale.ROOT, so letters that
			// differ only in lower case (e.g. 'ſ' and 's') compare equal, and the platform locale
			// does not change the result.
			shown = text.trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT);
		}
		// The type is part of the form, so equal values of different types are never equal.
		return oid + "=" + shown;
	}

	/**
	 * Two attributes are equal when their types are and their values match as
	 * described for RFC 5280 name comparison.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		return o instanceof AVA && canonical().equals(((AVA) o).canonical());
	}

	@Override
	public int hashCode() {
		// hashCode and equals both use canonical(), so attributes that are equal always hash
		// alike; the form is built anew on each call.
		return canonical().hashCode();
	}
}
