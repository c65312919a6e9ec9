package com.ibm.security.x509;

import java.io.IOException;

/**
 * An e-mail address as a general name (RFC 5280, 4.2.1.6):
 * <code>rfc822Name [1] IA5String</code>, a mailbox "local-part@domain".
 */
public class RFC822Name {
	private final String address;

	/**
	 * @param address an e-mail address such as "joe@example.com"
	 * @throws IOException if <code>address</code> is not a local part of
	 *           printable ASCII characters without white space, an '@' and a
	 *           domain name or an address literal in brackets
	 */
	public RFC822Name(String address) throws IOException {
		// The last '@' splits the address, so a local part may itself hold '@'.
		int at = address.lastIndexOf('@');
		// Rejects a missing '@' (-1), an empty local part (0) and an empty domain.
		if (at <= 0 || at == address.length() - 1) {
			throw new IOException("e-mail address \"" + address + "\" is not local-part@domain");
		}
		for (int i = 0; i < at; i++) {
			char c = address.charAt(i);
			// Rejects space, control characters, DEL and anything above ASCII.
			if (c <= ' ' || c >= 0x7F) {
				throw new IOException("e-mail address \"" + address + "\" has white space or a character that is not printable ASCII");
			}
		}
		String domain = address.substring(at + 1);
		// A domain in brackets is an address literal; its characters are checked, not its form as
		// an address.
		if (!(domain.startsWith("[") && domain.endsWith("]"))) {
			DNSName.check(domain, false);
		}
		else {
			for (int i = 1; i < domain.length() - 1; i++) {
				char c = domain.charAt(i);
				if (c <= ' ' || c >= 0x7F || c == '[' || c == ']' || c == '\\') {
					throw new IOException("e-mail address \"" + address + "\" has an invalid address literal");
				}
			}
		}
		this.address = address;
	}

	/**
	 * Makes a name read from a certificate, which is not checked further.
	 *
	 * @param address the characters of the IA5String
	 * @param decoded marks this constructor
	 */
	RFC822Name(String address, boolean decoded) {
		this.address = address;
	}

	/**
	 * @return the e-mail address
	 */
	@Override
	public String toString() {
		return address;
	}
}
