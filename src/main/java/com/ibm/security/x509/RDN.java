package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * One relative distinguished name (RFC 5280, 4.1.2.4):
 * <pre>
 * RelativeDistinguishedName ::= SET SIZE (1..MAX) OF AttributeTypeAndValue
 * </pre>
 * Most hold one attribute; a multi-valued one, written "CN=a+OU=b", holds
 * several.
 */
public class RDN {
	private final AVA[] avas;

	/**
	 * Reads a RelativeDistinguishedName.
	 *
	 * @param der the SET of attributes
	 * @throws IOException if <code>der</code> is not a SET of at least one attribute
	 */
	RDN(DerValue der) throws IOException {
		if (der.getTag() != DerValue.tag_Set) {
			throw new IOException("RelativeDistinguishedName is not a SET");
		}
		DerInputStream in = der.toDerInputStream();
		java.util.List<AVA> list = new java.util.ArrayList<AVA>();
		// Members are kept in the order read; only the written SET is sorted.
		while (in.available() > 0) {
			list.add(new AVA(in.getDerValue()));
		}
		// SIZE (1..MAX): an empty SET is rejected.
		if (list.isEmpty()) {
			throw new IOException("RelativeDistinguishedName holds no attribute");
		}
		avas = list.toArray(new AVA[0]);
	}

	/**
	 * @return the number of attributes
	 */
	public int size() {
		return avas.length;
	}

	/**
	 * @param index from 0 to <code>size() - 1</code>
	 * @return the attribute at <code>index</code>, in the order read or written
	 */
	public AVA getAVA(int index) {
		return avas[index];
	}

	/**
	 * Writes the SET; its members are sorted by their encodings, as DER asks.
	 *
	 * @param out the stream to write to
	 * @throws IOException if writing fails
	 */
	void encode(DerOutputStream out) throws IOException {
		DerValue[] members = new DerValue[avas.length];
		for (int i = 0; i < avas.length; i++) {
			// Each member is encoded on its own so that the SET can be ordered by the encodings.
			DerOutputStream ava = new DerOutputStream();
			avas[i].encode(ava);
			members[i] = new DerValue(ava.toByteArray());
		}
		out.putSet(members);
	}

	/**
	 * @return the comparison forms of the attributes, sorted, as a SET has no order
	 */
	String canonical() {
		String[] forms = new String[avas.length];
		for (int i = 0; i < avas.length; i++) {
			forms[i] = avas[i].canonical();
		}
		// Sorting makes the order of attributes irrelevant: "CN=a+OU=b" and "OU=b+CN=a" compare
		// equal.
		Arrays.sort(forms);
		return String.join("+", forms);
	}

	/**
	 * Two relative names are equal when they hold matching attributes, in any order.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		return o instanceof RDN && canonical().equals(((RDN) o).canonical());
	}

	@Override
	public int hashCode() {
		// Built from the same string as equals, so equal names hash alike.
		return canonical().hashCode();
	}
}
