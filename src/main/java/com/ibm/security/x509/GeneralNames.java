package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of general names (RFC 5280, 4.2.1.6):
 * <pre>
 * GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName
 * </pre>
 */
public class GeneralNames {
	/**
	 * Order is kept, as encode writes the names in the order added.
	 */
	private final List<GeneralName> names = new ArrayList<GeneralName>();

	/**
	 * Creates an empty list.
	 */
	public GeneralNames() {
	}

	/**
	 * Reads a GeneralNames.
	 *
	 * @param der the SEQUENCE of names
	 * @throws IOException if <code>der</code> is not a SEQUENCE of at least one GeneralName
	 */
	GeneralNames(DerValue der) throws IOException {
		if (der.getTag() != DerValue.tag_Sequence) {
			throw new IOException("GeneralNames is not a SEQUENCE");
		}
		DerInputStream in = der.toDerInputStream();
		while (in.available() > 0) {
			// One name that cannot be read fails the whole list.
			names.add(new GeneralName(in.getDerValue()));
		}
		// SIZE (1..MAX): an empty SEQUENCE is rejected.
		if (names.isEmpty()) {
			throw new IOException("GeneralNames holds no name");
		}
	}

	/**
	 * Adds a name at the end of the list.
	 *
	 * @param name the name to add
	 */
	public void addElement(GeneralName name) {
		if (name == null) {
			throw new NullPointerException("general name is null");
		}
		names.add(name);
	}

	/**
	 * @return the number of names
	 */
	public int size() {
		return names.size();
	}

	/**
	 * Writes the SEQUENCE of the names, in the order added.
	 *
	 * @param out the stream to write to
	 * @throws IOException if writing fails
	 * @throws GeneralNamesException if the list is empty, which GeneralNames does not allow
	 */
	public void encode(DerOutputStream out) throws IOException, GeneralNamesException {
		// The public constructor makes an empty list, so the lower bound is checked here, before
		// anything is written.
		if (names.isEmpty()) {
			throw new GeneralNamesException("GeneralNames needs at least one name");
		}
		DerOutputStream seq = new DerOutputStream();
		for (GeneralName name : names) {
			name.encode(seq);
		}
		out.write(DerValue.tag_Sequence, seq);
	}

	/**
	 * @return the names separated by ", ", e.g. "RFC822Name: joe@example.com, DNSName: example.com"
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (GeneralName name : names) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(name);
		}
		return sb.toString();
	}
}
