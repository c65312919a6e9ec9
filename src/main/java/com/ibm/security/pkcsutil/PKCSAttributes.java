package com.ibm.security.pkcsutil;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of attributes, at most one of each type, such as the attributes of
 * a PKCS #10 certification request:
 * <pre>
 * Attributes ::= SET OF Attribute
 * </pre>
 */
public class PKCSAttributes {
	/**
	 * Keyed by type, so the map holds at most one attribute of each. Insertion order is kept for
	 * getAttributes and toString.
	 */
	private final Map<ObjectIdentifier, PKCSAttribute> attributes = new LinkedHashMap<ObjectIdentifier, PKCSAttribute>();

	/**
	 * Creates an empty set.
	 */
	public PKCSAttributes() {
	}

	/**
	 * Reads a SET OF Attribute, whatever its tag, so that an IMPLICIT [0] is read as well.
	 *
	 * @param der the constructed value that holds the attributes
	 * @throws IOException if <code>der</code> is primitive, an attribute cannot
	 *           be read, or two have the same type
	 */
	public PKCSAttributes(DerValue der) throws IOException {
		// The tag of der is not checked, so both a SET and an IMPLICIT [0] are read. Empty
		// contents give an empty set.
		DerInputStream in = der.toDerInputStream();
		while (in.available() > 0) {
			PKCSAttribute attribute = new PKCSAttribute(in.getDerValue());
			// put returns the attribute already held for that type, so a second one is refused.
			if (attributes.put(attribute.getAttributeId(), attribute) != null) {
				throw new IOException("attribute " + attribute.getAttributeId() + " appears more than once");
			}
		}
	}

	/**
	 * @param type the attribute type, e.g. {@link PKCSOID#EXTENSION_REQUEST_OID}
	 * @return the attribute of that type, or null if there is none
	 */
	public PKCSAttribute getAttribute(ObjectIdentifier type) {
		return attributes.get(type);
	}

	/**
	 * Adds an attribute, or replaces the one of its type.
	 *
	 * @param attribute the attribute
	 */
	public void setAttribute(PKCSAttribute attribute) {
		// Unlike the reading constructor, this replaces a duplicate type silently. The attribute
		// keeps the place in the order of the one it replaces.
		attributes.put(attribute.getAttributeId(), attribute);
	}

	/**
	 * @return the attributes in the order added or read; empty if there are none
	 */
	public PKCSAttribute[] getAttributes() {
		return attributes.values().toArray(new PKCSAttribute[0]);
	}

	/**
	 * Writes the SET OF Attribute with the given tag, its members sorted by
	 * their encodings as DER asks.
	 *
	 * @param tag the tag to write, e.g. DerValue.tag_Set, or 0xA0 for an IMPLICIT [0]
	 * @param out the stream to write to
	 * @throws IOException if an attribute cannot be encoded
	 */
	public void encode(byte tag, DerOutputStream out) throws IOException {
		DerValue[] members = new DerValue[attributes.size()];
		int i = 0;
		for (PKCSAttribute attribute : attributes.values()) {
			DerOutputStream one = new DerOutputStream();
			attribute.encode(one);
			members[i++] = new DerValue(one.toByteArray());
		}
		DerOutputStream set = new DerOutputStream();
		// putSet sorts the members, so the written order can differ from getAttributes.
		set.putSet(members);
		DerValue value = new DerValue(set.toByteArray());
		// Only the tag is replaced; the sorted contents stay the same.
		value.resetTag(tag);
		value.encode(out);
	}

	/**
	 * @return one line per attribute: its type and value
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (PKCSAttribute attribute : attributes.values()) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(attribute.getAttributeId()).append(": ").append(attribute);
		}
		return sb.toString();
	}
}
