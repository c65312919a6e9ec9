package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name (RFC 5280, 4.1.2.4):
 * <pre>
 * Name ::= CHOICE { rdnSequence RDNSequence }
 * RDNSequence ::= SEQUENCE OF RelativeDistinguishedName
 * </pre>
 * A name is read from its DER encoding or from a string such as
 * "CN=Joe, O=Acme, C=US" (RFC 2253 and RFC 1779: the most significant part
 * last, parts separated by ',' or ';', the attributes of a multi-valued part
 * by '+', values quoted or escaped with '\', "#" and hexadecimal digits for
 * an encoded value, "OID.2.5.4.3" or "2.5.4.3" for a type without keyword).
 * The string is read by X500Principal, so the encoding of a name read from a
 * string equals <code>new X500Principal(string).getEncoded()</code>, and the
 * strings that X500Principal.getName() gives in its RFC 2253 and RFC 1779
 * forms are read back to the same name.
 * <p>
 * The keywords read are CN, C, L, S and ST, O, OU, T (title), IP, STREET, DC,
 * DNQ and DNQUALIFIER, SURNAME, GIVENNAME, INITIALS, GENERATION, EMAIL and
 * EMAILADDRESS, UID, SERIALNUMBER and POSTALCODE, in any letter case.
 * <p>
 * The relative names are numbered in the order of the encoding, the most
 * significant (e.g. C) first: <code>getRDN(0)</code> of "CN=Joe, O=Acme, C=US"
 * is C=US. A name does not change once made.
 */
public class X500Name {
	/** commonName, CN. */
	public static final ObjectIdentifier commonName_oid = ObjectIdentifier.of("2.5.4.3");
	/** surname, SURNAME. */
	public static final ObjectIdentifier surName_oid = ObjectIdentifier.of("2.5.4.4");
	/** serialNumber, SERIALNUMBER. */
	public static final ObjectIdentifier serialNumber_oid = ObjectIdentifier.of("2.5.4.5");
	/** countryName, C. */
	public static final ObjectIdentifier countryName_oid = ObjectIdentifier.of("2.5.4.6");
	/** localityName, L. */
	public static final ObjectIdentifier localityName_oid = ObjectIdentifier.of("2.5.4.7");
	/** stateOrProvinceName, ST. */
	public static final ObjectIdentifier stateName_oid = ObjectIdentifier.of("2.5.4.8");
	/** streetAddress, STREET. */
	public static final ObjectIdentifier streetAddress_oid = ObjectIdentifier.of("2.5.4.9");
	/** organizationName, O. */
	public static final ObjectIdentifier orgName_oid = ObjectIdentifier.of("2.5.4.10");
	/** organizationalUnitName, OU. */
	public static final ObjectIdentifier orgUnitName_oid = ObjectIdentifier.of("2.5.4.11");
	/** title, T. */
	public static final ObjectIdentifier title_oid = ObjectIdentifier.of("2.5.4.12");
	/** postalCode, POSTALCODE. */
	public static final ObjectIdentifier postalCode_oid = ObjectIdentifier.of("2.5.4.17");
	/** givenName, GIVENNAME. */
	public static final ObjectIdentifier givenName_oid = ObjectIdentifier.of("2.5.4.42");
	/** initials, INITIALS. */
	public static final ObjectIdentifier initials_oid = ObjectIdentifier.of("2.5.4.43");
	/** generationQualifier, GENERATION. */
	public static final ObjectIdentifier generationQualifier_oid = ObjectIdentifier.of("2.5.4.44");
	/** dnQualifier, DNQ. */
	public static final ObjectIdentifier dnQualifier_oid = ObjectIdentifier.of("2.5.4.46");
	/** emailAddress (PKCS #9), EMAILADDRESS. */
	public static final ObjectIdentifier emailAddress_oid = ObjectIdentifier.of("1.2.840.113549.1.9.1");
	/** domainComponent (RFC 4519), DC. */
	public static final ObjectIdentifier domainComponent_oid = ObjectIdentifier.of("0.9.2342.19200300.100.1.25");
	/** userid (RFC 4519), UID. */
	public static final ObjectIdentifier userid_oid = ObjectIdentifier.of("0.9.2342.19200300.100.1.1");
	/** The IP address attribute that X500Principal calls IP. */
	public static final ObjectIdentifier ipAddress_oid = ObjectIdentifier.of("1.3.6.1.4.1.42.2.11.2.1");

	/** The keywords read that X500Principal does not know, to their types. */
	private static final Map<String, String> EXTRA_KEYWORDS = Collections.singletonMap("POSTALCODE", "2.5.4.17");

	/** The relative names in the order of the encoding. */
	private final List<RDN> rdns;

	/**
	 * Reads a name from its string form.
	 *
	 * @param dn e.g. "CN=Joe, O=Acme, C=US" or "cn=\"Joe\",o=\"Acme, Inc\",c=\"US\"";
	 *          an empty or blank string is the empty name
	 * @throws IOException if <code>dn</code> is not a valid name: an unknown
	 *           keyword, a missing '=', an empty part, unbalanced quotes, a bad
	 *           escape, a special character that is not escaped, or a value
	 *           that its type cannot hold
	 */
	public X500Name(String dn) throws IOException {
		// Strings go through X500Principal and then the DER reader, so both constructors build the
		// name the same way and a string name re-encodes to X500Principal's bytes.
		this(new DerValue(principalEncoding(dn)));
	}

	/**
	 * @return the encoding that X500Principal gives <code>dn</code>
	 */
	private static byte[] principalEncoding(String dn) throws IOException {
		try {
			// A blank string becomes "", which X500Principal reads as the empty name;
			// EXTRA_KEYWORDS adds POSTALCODE to the keywords it knows.
			return new X500Principal(dn.trim().isEmpty() ? "" : dn, EXTRA_KEYWORDS).getEncoded();
		}
		catch (IllegalArgumentException e) {
			throw new IOException("distinguished name \"" + dn + "\" is not valid: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads a name from its DER encoding.
	 *
	 * @param der the RDNSequence
	 * @throws IOException if <code>der</code> is not a SEQUENCE of relative names
	 */
	public X500Name(DerValue der) throws IOException {
		if (der.getTag() != DerValue.tag_Sequence) {
			throw new IOException("Name is not a SEQUENCE");
		}
		DerInputStream in = der.toDerInputStream();
		List<RDN> read = new ArrayList<RDN>();
		// An empty SEQUENCE is allowed and gives a name with no relative names, e.g. the encoding
		// 30 00 from a blank string.
		while (in.available() > 0) {
			read.add(new RDN(in.getDerValue()));
		}
		// Unmodifiable, so the list of relative names cannot change after construction.
		rdns = Collections.unmodifiableList(read);
	}

	/**
	 * @return the number of relative names
	 */
	public int size() {
		return rdns.size();
	}

	/**
	 * @param index from 0, the most significant relative name, to <code>size() - 1</code>
	 * @return the relative name at <code>index</code>
	 */
	public RDN getRDN(int index) {
		return rdns.get(index);
	}

	/**
	 * Writes the RDNSequence.
	 *
	 * @param out the stream to write to
	 * @throws IOException if writing fails
	 */
	public void encode(DerOutputStream out) throws IOException {
		DerOutputStream seq = new DerOutputStream();
		// Written in the stored order, most significant first, so a name read and written keeps
		// the order of its relative names.
		for (RDN rdn : rdns) {
			rdn.encode(seq);
		}
		out.write(DerValue.tag_Sequence, seq);
	}

	/**
	 * @return the DER encoding of the name
	 * @throws IOException if encoding fails
	 */
	public byte[] getEncoded() throws IOException {
		DerOutputStream out = new DerOutputStream();
		encode(out);
		return out.toByteArray();
	}

	/**
	 * Two names are equal when they have the same number of relative names and
	 * these match one by one (RFC 5280, 7.1: string values without regard to
	 * case and to extra white space).
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// List.equals compares in order, so the same relative names in another order differ; only
		// within one RDN is order ignored.
		return o instanceof X500Name && rdns.equals(((X500Name) o).rdns);
	}

	@Override
	public int hashCode() {
		// List.hashCode combines the RDN hashes in order, matching equals.
		return rdns.hashCode();
	}

	/**
	 * Returns the name as X500Principal.toString() writes it, which
	 * X500Principal and this class read back: the most significant relative
	 * name last, separated by ", ", e.g. "CN=Joe, O=Acme, C=US".
	 */
	@Override
	public String toString() {
		try {
			// Re-encoded so that X500Principal formats it; it reverses the order, so the encoding
			// C, O, CN prints as "CN=Joe, O=Acme, C=US".
			return new X500Principal(getEncoded()).toString();
		}
		catch (IOException e) {
			// A name in memory is always encodable.
			throw new IllegalStateException(e);
		}
	}
}
