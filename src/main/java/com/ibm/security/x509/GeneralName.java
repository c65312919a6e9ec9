package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * One general name (RFC 5280, 4.2.1.6):
 * <pre>
 * GeneralName ::= CHOICE {
 *     otherName                 [0] OtherName,
 *     rfc822Name                [1] IA5String,
 *     dNSName                   [2] IA5String,
 *     x400Address               [3] ORAddress,
 *     directoryName             [4] Name,
 *     ediPartyName              [5] EDIPartyName,
 *     uniformResourceIdentifier [6] IA5String,
 *     iPAddress                 [7] OCTET STRING,
 *     registeredID              [8] OBJECT IDENTIFIER }
 * </pre>
 * The tags are IMPLICIT, except that of directoryName, a CHOICE, which is
 * explicit. Names are made here from e-mail addresses, domain names and IP
 * addresses; names of the other choices are read and kept as encoded.
 */
public class GeneralName {
	private static final int RFC822 = 1;
	private static final int DNS = 2;
	private static final int DIRECTORY = 4;
	private static final int URI = 6;
	private static final int IP = 7;

	/** The choice, the number of the context tag. */
	private final int type;

	/** The name made or read: an RFC822Name, DNSName, IPAddressName or X500Name, else null. */
	private final Object name;

	/** The encoding of a name of another choice, tag included. */
	private final DerValue other;

	/**
	 * @param name an e-mail address, written as rfc822Name
	 */
	public GeneralName(RFC822Name name) {
		this(RFC822, name);
	}

	/**
	 * @param name a domain name, written as dNSName
	 */
	public GeneralName(DNSName name) {
		this(DNS, name);
	}

	/**
	 * @param name an IP address, written as iPAddress
	 */
	public GeneralName(IPAddressName name) {
		this(IP, name);
	}

	private GeneralName(int type, Object name) {
		if (name == null) {
			throw new NullPointerException("general name is null");
		}
		this.type = type;
		this.name = name;
		this.other = null;
	}

	/**
	 * Reads a GeneralName.
	 *
	 * @param der the tagged value
	 * @throws IOException if <code>der</code> is not a context-tagged value, or
	 *           a name of the choices 1, 2, 4, 6 or 7 cannot be read
	 */
	GeneralName(DerValue der) throws IOException {
		if (!der.isContextSpecific()) {
			throw new IOException("GeneralName does not have a context-specific tag");
		}
		// The low five bits of the identifier octet are the tag number, e.g. 0xA4 gives 4 and 0x82
		// gives 2; the class and constructed bits are dropped.
		type = der.getTag() & 0x1F;
		// With IMPLICIT tags these are the contents of the underlying type; those of directoryName
		// hold a whole Name encoding.
		byte[] contents = contents(der);
		switch (type) {
		case RFC822:
		case DNS:
		case URI:
			// An IA5String is primitive, so a constructed encoding is rejected.
			if (der.isConstructed()) {
				throw new IOException("GeneralName [" + type + "] is not a primitive IA5String");
			}
			// The context tag replaced the universal one, so it is put back to read the string.
			String text = new DerValue(DerValue.tag_IA5String, contents).getIA5String();
			// The decoded constructors skip the checks of the public ones, so names in
			// certificates stay readable; a URI stays a plain String.
			name = type == RFC822 ? new RFC822Name(text, true) : type == DNS ? new DNSName(text, true) : text;
			other = null;
			break;
		case IP:
			if (der.isConstructed()) {
				throw new IOException("GeneralName [7] is not a primitive OCTET STRING");
			}
			name = new IPAddressName(contents);
			other = null;
			break;
		case DIRECTORY:
			if (!der.isConstructed()) {
				throw new IOException("GeneralName [4] is not constructed");
			}
			// The tag is explicit, so the contents are a complete Name with its own SEQUENCE tag.
			DerValue inner = new DerValue(contents);
			name = new X500Name(inner);
			other = null;
			break;
		default:
			// Kept whole, tag included, so encode writes it back byte for byte.
			name = null;
			other = der;
		}
	}

	/**
	 * @return the contents octets of <code>der</code>, whatever its tag
	 */
	private static byte[] contents(DerValue der) throws IOException {
		// The contents are the last length() bytes, after the tag and length octets; e.g. 82 03 61
		// 62 63 gives 61 62 63.
		byte[] encoding = der.toByteArray();
		byte[] contents = new byte[der.length()];
		System.arraycopy(encoding, encoding.length - contents.length, contents, 0, contents.length);
		return contents;
	}

	/**
	 * Writes the GeneralName with its context tag.
	 *
	 * @param out the stream to write to
	 * @throws IOException if writing fails
	 */
	void encode(DerOutputStream out) throws IOException {
		switch (type) {
		case RFC822:
		case DNS:
		case URI:
			// A primitive context tag with the choice number; toString() gives the text for each
			// of these three types.
			out.write(DerValue.createTag(DerValue.TAG_CONTEXT, false, (byte) type),
					name.toString().getBytes(StandardCharsets.US_ASCII));
			break;
		case IP:
			out.write(DerValue.createTag(DerValue.TAG_CONTEXT, false, (byte) IP), ((IPAddressName) name).getBytes());
			break;
		case DIRECTORY:
			DerOutputStream inner = new DerOutputStream();
			((X500Name) name).encode(inner);
			// Constructed, since the explicit tag wraps the Name's own SEQUENCE.
			out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) DIRECTORY), inner);
			break;
		default:
			out.putDerValue(other);
		}
	}

	/**
	 * @return the choice and the name, e.g. "RFC822Name: joe@example.com",
	 *         "DNSName: www.example.com", "IPAddress: 192.0.2.1",
	 *         "DirectoryName: CN=Joe", "URIName: http://example.com/"; a name
	 *         of another choice as its tag number and encoding in hexadecimal
	 */
	@Override
	public String toString() {
		switch (type) {
		case RFC822:
			return "RFC822Name: " + name;
		case DNS:
			return "DNSName: " + name;
		case IP:
			return "IPAddress: " + name;
		case DIRECTORY:
			return "DirectoryName: " + name;
		case URI:
			return "URIName: " + name;
		default:
			String hex = "";
			try {
				hex = HexFormat.of().formatHex(other.toByteArray());
			}
			catch (IOException e) {
				// A DerValue in memory is always encodable.
			}
			return "[" + type + "]: " + hex;
		}
	}
}
