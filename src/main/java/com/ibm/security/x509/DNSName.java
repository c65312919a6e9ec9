package com.ibm.security.x509;

import java.io.IOException;

/**
 * A domain name as a general name (RFC 5280, 4.2.1.6):
 * <code>dNSName [2] IA5String</code>, in the preferred name syntax of
 * RFC 1034 as relaxed by RFC 1123 (a label may start with a digit); the
 * leftmost label may be the wildcard "*".
 */
public class DNSName {
	private final String name;

	/**
	 * @param name a domain name such as "www.example.com" or "*.example.com"
	 * @throws IOException if <code>name</code> is not a domain name: empty, an
	 *           empty label, a label longer than 63 characters, a label that
	 *           does not start and end with a letter or digit or holds anything
	 *           but letters, digits and hyphens, or a name longer than 253 characters
	 */
	public DNSName(String name) throws IOException {
		check(name, true);
		this.name = name;
	}

	/**
	 * Makes a name read from a certificate, which is not checked further.
	 *
	 * @param name the characters of the IA5String
	 * @param decoded marks this constructor
	 */
	DNSName(String name, boolean decoded) {
		// No syntax check is made, so this name may hold any string read from a certificate.
		this.name = name;
	}

	/**
	 * Checks the syntax of a domain name.
	 *
	 * @param name the name
	 * @param wildcard whether the leftmost label may be "*"
	 * @throws IOException if the name is not valid
	 */
	static void check(String name, boolean wildcard) throws IOException {
		// The limit counts the whole name, dots and any wildcard label included.
		if (name.isEmpty() || name.length() > 253) {
			throw new IOException("domain name \"" + name + "\" is empty or longer than 253 characters");
		}
		// The limit of -1 keeps trailing empty strings, so "example.com." and "a..b" yield an
		// empty label and are refused.
		String[] labels = name.split("\\.", -1);
		for (int i = 0; i < labels.length; i++) {
			String label = labels[i];
			// "*" is passed over only as the first of two or more labels. "*" alone, "a.*.com" and
			// "*x.example.com" fail the checks below.
			if (wildcard && i == 0 && label.equals("*") && labels.length > 1) {
				continue;
			}
			if (label.isEmpty() || label.length() > 63) {
				throw new IOException("domain name \"" + name + "\" has an empty label or one longer than 63 characters");
			}
			if (!isLetterOrDigit(label.charAt(0)) || !isLetterOrDigit(label.charAt(label.length() - 1))) {
				throw new IOException("domain name \"" + name + "\" has a label that does not start and end with a letter or digit");
			}
			// The ends were checked above, so only inner characters are checked here; a label of
			// one or two characters has none.
			for (int j = 1; j < label.length() - 1; j++) {
				char c = label.charAt(j);
				if (!isLetterOrDigit(c) && c != '-') {
					throw new IOException("domain name \"" + name + "\" has a character '" + c + "' other than a letter, digit or hyphen");
				}
			}
		}
	}

	private static boolean isLetterOrDigit(char c) {
		// Only ASCII letters and digits count; Character.isLetterOrDigit would also accept letters
		// of other scripts.
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
	}

	/**
	 * @return the domain name
	 */
	@Override
	public String toString() {
		return name;
	}
}
