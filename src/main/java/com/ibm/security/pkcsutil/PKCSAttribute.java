package com.ibm.security.pkcsutil;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.CertificateExtensions;

import java.io.IOException;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

/**
 * An attribute (X.501, as used by PKCS #9 and PKCS #10):
 * <pre>
 * Attribute ::= SEQUENCE {
 *     type    OBJECT IDENTIFIER,
 *     values  SET SIZE (1..MAX) OF ANY DEFINED BY type }
 * </pre>
 * The value of an attribute of PKCS #9 is held as a Java object:
 * <table>
 * <caption>Values</caption>
 * <tr><td>extensionRequest</td><td>CertificateExtensions</td></tr>
 * <tr><td>emailAddress, unstructuredName, unstructuredAddress</td><td>String[], one string per value</td></tr>
 * <tr><td>challengePassword, friendlyName</td><td>String</td></tr>
 * <tr><td>contentType</td><td>ObjectIdentifier</td></tr>
 * <tr><td>messageDigest, localKeyId</td><td>byte[]</td></tr>
 * <tr><td>signingTime</td><td>Date</td></tr>
 * </table>
 * The value of any other attribute is a DerValue[] of its values as encoded.
 * The value object is the one held, not a copy: a change to a
 * CertificateExtensions value changes the attribute.
 */
public class PKCSAttribute {
	private final ObjectIdentifier type;
	private final Object value;

	/**
	 * @param type the attribute type, e.g. {@link PKCSOID#EXTENSION_REQUEST_OID}
	 * @param value the value, of the class the class description gives for the type
	 * @throws IOException if <code>value</code> is not of that class, or a
	 *           list of values is empty
	 */
	public PKCSAttribute(ObjectIdentifier type, Object value) throws IOException {
		// Both are checked first: valueClass calls type.equals, and the message below calls
		// value.getClass.
		if (type == null || value == null) {
			throw new NullPointerException("attribute type or value is null");
		}
		Class<?> expected = valueClass(type);
		// The check is by class, so a subclass of the expected class is accepted. Any type that
		// valueClass does not list takes a DerValue[].
		if (!expected.isInstance(value)) {
			throw new IOException("attribute " + type + " takes a " + expected.getSimpleName() + ", not a "
					+ value.getClass().getName());
		}
		// Only the array classes can hold a list of values. SET SIZE (1..MAX) forbids zero values,
		// and encode would otherwise write an empty SET.
		if (value instanceof Object[] && ((Object[]) value).length == 0) {
			throw new IOException("attribute " + type + " needs at least one value");
		}
		this.type = type;
		this.value = value;
	}

	/**
	 * Reads an Attribute.
	 *
	 * @param der the SEQUENCE of the attribute
	 * @throws IOException if <code>der</code> is not an Attribute, has no value,
	 *           has more than one value for a single-valued type, or a value
	 *           of a PKCS #9 type cannot be read
	 */
	public PKCSAttribute(DerValue der) throws IOException {
		if (der.getTag() != DerValue.tag_Sequence) {
			throw new IOException("Attribute is not a SEQUENCE");
		}
		DerInputStream in = der.toDerInputStream();
		type = in.getOID();
		// The argument only sizes the list; the SET may hold any number of values.
		DerValue[] values = in.getSet(1);
		// Bytes after the SET are refused rather than dropped.
		if (in.available() != 0) {
			throw new IOException("Attribute " + type + " holds more than a type and its values");
		}
		if (values.length == 0) {
			throw new IOException("Attribute " + type + " has no value");
		}
		Class<?> expected = valueClass(type);
		// Multi-valued string types keep every value in the order read, one string per SET member.
		if (expected == String[].class) {
			String[] strings = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				strings[i] = values[i].getAsString();
			}
			value = strings;
			return;
		}
		if (expected == DerValue[].class) {
			// Types not known here keep their values as read. encode writes them back as they are,
			// though putSet may reorder them.
			value = values;
			return;
		}
		// A single-valued type with two or more values is refused rather than keeping only the
		// first.
		if (values.length != 1) {
			throw new IOException("Attribute " + type + " takes one value, not " + values.length);
		}
		DerValue single = values[0];
		if (expected == CertificateExtensions.class) {
			value = new CertificateExtensions(single);
		}
		else if (expected == String.class) {
			value = single.getAsString();
		}
		else if (expected == ObjectIdentifier.class) {
			value = single.getOID();
		}
		else if (expected == byte[].class) {
			value = single.getOctetString();
		}
		else {
			// valueClass returns no other class, so the value here is a signingTime.
			value = single.getTime();
		}
	}

	/**
	 * @return the class that holds the value of an attribute of <code>type</code>
	 */
	private static Class<?> valueClass(ObjectIdentifier type) {
		// Each identifier matches at most one branch. A type added here also needs a branch in the
		// reading constructor and in encode.
		if (type.equals(PKCSOID.EXTENSION_REQUEST_OID)) {
			return CertificateExtensions.class;
		}
		if (type.equals(PKCSOID.EMAILADDRESS_OID) || type.equals(PKCSOID.UNSTRUCTUREDNAME_OID)
				|| type.equals(PKCSOID.UNSTRUCTUREDADDRESS_OID)) {
			return String[].class;
		}
		if (type.equals(PKCSOID.CHALLENGEPASSWORD_OID) || type.equals(PKCSOID.FRIENDLYNAME_OID)) {
			return String.class;
		}
		if (type.equals(PKCSOID.CONTENTTYPE_OID)) {
			return ObjectIdentifier.class;
		}
		if (type.equals(PKCSOID.MESSAGEDIGEST_OID) || type.equals(PKCSOID.LOCALKEYID_OID)) {
			return byte[].class;
		}
		if (type.equals(PKCSOID.SIGNINGTIME_OID)) {
			return Date.class;
		}
		return DerValue[].class;
	}

	/**
	 * @return the attribute type
	 */
	public ObjectIdentifier getAttributeId() {
		return type;
	}

	/**
	 * @return the value, of the class the class description gives for the type
	 */
	public Object getAttributeValue() {
		return value;
	}

	/**
	 * Writes the Attribute, with the value as it is now.
	 *
	 * @param out the stream to write to
	 * @throws IOException if the value cannot be encoded, e.g. an empty
	 *           CertificateExtensions or an e-mail address that is not ASCII
	 */
	public void encode(DerOutputStream out) throws IOException {
		// putSet sorts these by encoding, so several strings may be written in another order than
		// they are held.
		List<DerValue> values = new ArrayList<DerValue>();
		if (value instanceof DerValue[]) {
			for (DerValue v : (DerValue[]) value) {
				values.add(v);
			}
		}
		else if (value instanceof String[]) {
			for (String s : (String[]) value) {
				values.add(encodeString(s));
			}
		}
		else {
			// Only the non-string single values are written to single. The String branch adds its
			// value directly and leaves single empty.
			DerOutputStream single = new DerOutputStream();
			if (value instanceof CertificateExtensions) {
				((CertificateExtensions) value).encode(single);
			}
			else if (value instanceof String) {
				values.add(encodeString((String) value));
			}
			else if (value instanceof ObjectIdentifier) {
				single.putOID((ObjectIdentifier) value);
			}
			else if (value instanceof byte[]) {
				single.putOctetString((byte[]) value);
			}
			else {
				Date time = (Date) value;
				int year = time.toInstant().atZone(ZoneOffset.UTC).getYear();
				// This is the same range that putUTCTime accepts. Outside it, e.g. year 2050, the
				// time is written as a GeneralizedTime, 20500101000000Z.
				if (year >= 1950 && year <= 2049) {
					single.putUTCTime(time);
				}
				else {
					single.putGeneralizedTime(time);
				}
			}
			// This is skipped when the String branch has already added the value.
			if (single.size() > 0) {
				values.add(new DerValue(single.toByteArray()));
			}
		}
		DerOutputStream seq = new DerOutputStream();
		seq.putOID(type);
		seq.putSet(values.toArray(new DerValue[0]));
		out.write(DerValue.tag_Sequence, seq);
	}

	/**
	 * Encodes one string value as its type asks: emailAddress as IA5String,
	 * unstructuredName as IA5String if it is ASCII, friendlyName as BMPString,
	 * the others as a DirectoryString, PrintableString where every character
	 * allows it, UTF8String otherwise.
	 */
	private DerValue encodeString(String s) throws IOException {
		DerOutputStream out = new DerOutputStream();
		if (type.equals(PKCSOID.EMAILADDRESS_OID)) {
			out.putIA5String(s);
		}
		else if (type.equals(PKCSOID.FRIENDLYNAME_OID)) {
			out.putBMPString(s);
		}
		else if (type.equals(PKCSOID.UNSTRUCTUREDNAME_OID) && s.chars().allMatch(c -> c < 0x80)) {
			out.putIA5String(s);
		}
		else {
			try {
				// PrintableString is tried first, and UTF8String is used only when a character is
				// refused.
				out.putPrintableString(s);
			}
			catch (IOException e) {
				// Clears anything already in out, so the UTF8String is its only value.
				out.reset();
				out.putUTF8String(s);
			}
		}
		return new DerValue(out.toByteArray());
	}

	/**
	 * @return the value for display: the lines of the extensions, strings
	 *         separated by ", ", the dotted identifier, the time, or bytes and
	 *         encoded values in hexadecimal
	 */
	@Override
	public String toString() {
		// A CertificateExtensions, String, ObjectIdentifier or Date value falls through to its own
		// toString.
		if (value instanceof String[]) {
			return String.join(", ", (String[]) value);
		}
		if (value instanceof byte[]) {
			return hex((byte[]) value);
		}
		if (value instanceof DerValue[]) {
			StringBuilder sb = new StringBuilder();
			for (DerValue v : (DerValue[]) value) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				// toByteArray declares IOException; when it fails, the value's own text is shown
				// instead.
				try {
					sb.append(hex(v.toByteArray()));
				}
				catch (IOException e) {
					sb.append(v);
				}
			}
			return sb.toString();
		}
		return value.toString();
	}

	private static String hex(byte[] bytes) {
		// For example, the bytes 0x0A 0xFF give "0A:FF".
		return HexFormat.ofDelimiter(":").withUpperCase().formatHex(bytes);
	}
}
