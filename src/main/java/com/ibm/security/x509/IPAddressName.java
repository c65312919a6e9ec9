package com.ibm.security.x509;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An IP address as a general name (RFC 5280, 4.2.1.6):
 * <code>iPAddress [7] OCTET STRING</code>, four bytes for IPv4 and sixteen
 * for IPv6, in network byte order.
 */
public class IPAddressName {
	private final byte[] address;

	/**
	 * @param address an IPv4 address in dotted decimal form, e.g. "192.0.2.1",
	 *          or an IPv6 address in the forms of RFC 4291, 2.2, e.g. "2001:db8::1";
	 *          host names are not looked up
	 * @throws IOException if <code>address</code> is neither
	 */
	public IPAddressName(String address) throws IOException {
		// Only IPv6 literals hold ':', so the colon alone picks the parser.
		if (address.indexOf(':') >= 0) {
			this.address = parseIPv6(address);
		}
		else {
			this.address = parseIPv4(address);
		}
	}

	/**
	 * Makes a name read from a certificate.
	 *
	 * @param address the contents of the OCTET STRING
	 * @throws IOException if it is not 4 or 16 bytes long
	 */
	IPAddressName(byte[] address) throws IOException {
		// A value of another length is rejected, so toString() only ever sees 4 or 16 bytes.
		if (address.length != 4 && address.length != 16) {
			throw new IOException("IP address of " + address.length + " bytes");
		}
		this.address = address.clone();
	}

	private static byte[] parseIPv4(String address) throws IOException {
		// The limit -1 keeps trailing empty parts, so "192.0.2." has four parts and fails on the
		// empty one.
		String[] parts = address.split("\\.", -1);
		if (parts.length != 4) {
			throw new IOException("\"" + address + "\" is not an IPv4 address of four numbers");
		}
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			String part = parts[i];
			// At most three digits keep the value below 1000, so it cannot overflow; leading zeros
			// are read as decimal, "010" being 10.
			if (part.isEmpty() || part.length() > 3) {
				throw new IOException("\"" + address + "\" is not an IPv4 address");
			}
			int value = 0;
			for (int j = 0; j < part.length(); j++) {
				char c = part.charAt(j);
				if (c < '0' || c > '9') {
					throw new IOException("\"" + address + "\" is not an IPv4 address");
				}
				value = value * 10 + (c - '0');
			}
			if (value > 255) {
				throw new IOException("\"" + address + "\" has a number above 255");
			}
			bytes[i] = (byte) value;
		}
		return bytes;
	}

	private static byte[] parseIPv6(String address) throws IOException {
		for (int i = 0; i < address.length(); i++) {
			char c = address.charAt(i);
			if (Character.digit(c, 16) < 0 && c != ':' && c != '.') {
				throw new IOException("\"" + address + "\" is not an IPv6 address");
			}
		}
		try {
			// Only hexadecimal digits, ':' and '.' reach here, so this parses a
			// literal and never looks up a host name.
			byte[] bytes = InetAddress.getByName(address).getAddress();
			if (bytes.length == 4) {
				// An IPv4-mapped IPv6 literal, which InetAddress returns as IPv4.
				byte[] mapped = new byte[16];
				mapped[10] = (byte) 0xFF;
				mapped[11] = (byte) 0xFF;
				System.arraycopy(bytes, 0, mapped, 12, 4);
				return mapped;
			}
			return bytes;
		}
		catch (UnknownHostException e) {
			throw new IOException("\"" + address + "\" is not an IPv6 address", e);
		}
	}

	/**
	 * @return a copy of the address bytes
	 */
	byte[] getBytes() {
		return address.clone();
	}

	/**
	 * @return the address in dotted decimal form for IPv4, or as eight groups of
	 *         hexadecimal digits separated by ':' for IPv6, the forms that
	 *         X509Certificate.getSubjectAlternativeNames() gives
	 */
	@Override
	public String toString() {
		if (address.length == 4) {
			return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i += 2) {
			if (i > 0) {
				sb.append(':');
			}
			// Each pair of bytes is one group without leading zeros and without "::" shortening,
			// e.g. "2001:db8::1" prints as "2001:db8:0:0:0:0:0:1".
			sb.append(Integer.toHexString(((address[i] & 0xFF) << 8) | (address[i + 1] & 0xFF)));
		}
		return sb.toString();
	}
}
