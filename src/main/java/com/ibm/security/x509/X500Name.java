package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
 * A string value is encoded as X500Principal encodes it: as an IA5String for
 * an e-mail address or a domain component, otherwise as a PrintableString if
 * every character allows it and no character was given as hexadecimal
 * escape, otherwise as a UTF8String; so the encoding of a name read from a
 * string equals <code>new X500Principal(string).getEncoded()</code>. (Where
 * X500Principal replaces characters, this class refuses the string instead:
 * a non-ASCII e-mail address or domain component, or hexadecimal escapes
 * that are not UTF-8.) The strings that X500Principal.getName() gives in
 * its RFC 2253 and RFC 1779 forms are read back to the same name.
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

	/** Keywords read, upper case, to their types. */
	private static final Map<String, ObjectIdentifier> KEYWORD_OIDS = new HashMap<String, ObjectIdentifier>();

	/** Types to the keywords written. */
	private static final Map<ObjectIdentifier, String> OID_KEYWORDS = new HashMap<ObjectIdentifier, String>();

	static {
		keyword(commonName_oid, "CN");
		keyword(countryName_oid, "C");
		keyword(localityName_oid, "L");
		keyword(stateName_oid, "ST", "S");
		keyword(orgName_oid, "O");
		keyword(orgUnitName_oid, "OU");
		keyword(title_oid, "T");
		keyword(ipAddress_oid, "IP");
		keyword(streetAddress_oid, "STREET");
		keyword(domainComponent_oid, "DC");
		keyword(dnQualifier_oid, "DNQ", "DNQUALIFIER");
		keyword(surName_oid, "SURNAME");
		keyword(givenName_oid, "GIVENNAME");
		keyword(initials_oid, "INITIALS");
		keyword(generationQualifier_oid, "GENERATION");
		keyword(emailAddress_oid, "EMAILADDRESS", "EMAIL");
		keyword(userid_oid, "UID");
		keyword(serialNumber_oid, "SERIALNUMBER");
		// Read, but written as OID.2.5.4.17, the form X500Principal reads back.
		KEYWORD_OIDS.put("POSTALCODE", postalCode_oid);
	}

	/**
	 * Registers a type; the first keyword is the one written.
	 */
	private static void keyword(ObjectIdentifier oid, String... keywords) {
		OID_KEYWORDS.put(oid, keywords[0]);
		for (String keyword : keywords) {
			KEYWORD_OIDS.put(keyword, oid);
		}
	}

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
		List<RDN> parsed = new Parser(dn).parse();
		Collections.reverse(parsed);
		rdns = Collections.unmodifiableList(parsed);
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
		while (in.available() > 0) {
			read.add(new RDN(in.getDerValue()));
		}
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
		return o instanceof X500Name && rdns.equals(((X500Name) o).rdns);
	}

	@Override
	public int hashCode() {
		return rdns.hashCode();
	}

	/**
	 * Returns the name as X500Principal.toString() writes it, which
	 * X500Principal and this class read back: the most significant relative
	 * name last, separated by ", ", e.g. "CN=Joe, O=Acme, C=US". Known types
	 * are written with their keywords, others as OID.n.n.n; values that hold
	 * separators are quoted; a value that is not a string is written as "#"
	 * and the hexadecimal digits of its encoding.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = rdns.size() - 1; i >= 0; i--) {
			sb.append(rdns.get(i));
			if (i > 0) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	/**
	 * @return the keyword written for <code>oid</code>, or OID.n.n.n
	 */
	static String keywordFor(ObjectIdentifier oid) {
		String keyword = OID_KEYWORDS.get(oid);
		return keyword != null ? keyword : "OID." + oid;
	}

	/**
	 * Reads the string form one attribute at a time.
	 */
	private static final class Parser {
		private final String s;
		private int pos;

		Parser(String s) {
			this.s = s;
		}

		/**
		 * @return the relative names in the order written
		 */
		List<RDN> parse() throws IOException {
			List<RDN> result = new ArrayList<RDN>();
			if (s.trim().isEmpty()) {
				return result;
			}
			List<AVA> avas = new ArrayList<AVA>();
			while (true) {
				avas.add(readAVA());
				if (pos >= s.length()) {
					result.add(new RDN(avas.toArray(new AVA[0])));
					return result;
				}
				char separator = s.charAt(pos++);
				if (separator != '+') {
					result.add(new RDN(avas.toArray(new AVA[0])));
					avas.clear();
				}
				if (pos >= s.length() || s.substring(pos).trim().isEmpty()) {
					throw error("ends with a separator");
				}
			}
		}

		/**
		 * Reads keyword=value and stops at the separator after it, or the end.
		 */
		private AVA readAVA() throws IOException {
			int equals = pos;
			while (equals < s.length() && s.charAt(equals) != '=') {
				if (",;+".indexOf(s.charAt(equals)) >= 0) {
					throw error("has a part without '='");
				}
				equals++;
			}
			if (equals >= s.length()) {
				throw error("has a part without '='");
			}
			ObjectIdentifier oid = typeOf(s.substring(pos, equals).trim());
			pos = equals + 1;
			skipSpaces();
			DerValue value;
			if (pos < s.length() && s.charAt(pos) == '#') {
				value = readHexValue();
			}
			else if (pos < s.length() && s.charAt(pos) == '"') {
				value = readQuotedValue(oid);
			}
			else {
				value = readValue(oid);
			}
			return new AVA(oid, value);
		}

		/**
		 * @return the type that a keyword, OID.n.n or n.n stands for
		 */
		private ObjectIdentifier typeOf(String keyword) throws IOException {
			if (keyword.isEmpty()) {
				throw error("has a part without a keyword");
			}
			ObjectIdentifier oid = KEYWORD_OIDS.get(keyword.toUpperCase(Locale.ROOT));
			if (oid != null) {
				return oid;
			}
			String dotted = keyword;
			if (dotted.regionMatches(true, 0, "OID.", 0, 4)) {
				dotted = dotted.substring(4);
			}
			if (!dotted.isEmpty() && Character.isDigit(dotted.charAt(0))) {
				try {
					return new ObjectIdentifier(dotted);
				}
				catch (IOException e) {
					throw error("has an invalid object identifier " + keyword);
				}
			}
			throw error("has an unknown keyword " + keyword);
		}

		/**
		 * Reads #hex: the encoding of one DER value.
		 */
		private DerValue readHexValue() throws IOException {
			pos++;
			int start = pos;
			while (pos < s.length() && Character.digit(s.charAt(pos), 16) >= 0) {
				pos++;
			}
			String digits = s.substring(start, pos);
			skipSpaces();
			if (pos < s.length() && !isSeparator(s.charAt(pos))) {
				throw error("has a character that is not a hexadecimal digit after #");
			}
			if (digits.isEmpty() || digits.length() % 2 != 0) {
				throw error("has an odd or empty number of hexadecimal digits after #");
			}
			byte[] bytes = new byte[digits.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
			}
			try {
				return new DerValue(bytes);
			}
			catch (IOException e) {
				throw error("has a value after # that is not one DER value");
			}
		}

		/**
		 * Reads "value"; the quotes are dropped and so is white space at both
		 * ends of what they hold.
		 */
		private DerValue readQuotedValue(ObjectIdentifier oid) throws IOException {
			pos++;
			ValueBuilder value = new ValueBuilder();
			while (true) {
				if (pos >= s.length()) {
					throw error("has a quote that is not closed");
				}
				char c = s.charAt(pos);
				if (c == '"') {
					pos++;
					break;
				}
				if (c == '\\') {
					readEscape(value);
				}
				else {
					value.append(c);
					pos++;
				}
			}
			skipSpaces();
			if (pos < s.length() && !isSeparator(s.charAt(pos))) {
				throw error("has characters after a closing quote");
			}
			return value.toDerValue(oid, value.text().trim());
		}

		/**
		 * Reads a value that is not quoted, up to the next separator that is not
		 * escaped; white space at its end is dropped unless escaped.
		 */
		private DerValue readValue(ObjectIdentifier oid) throws IOException {
			ValueBuilder value = new ValueBuilder();
			while (pos < s.length() && !isSeparator(s.charAt(pos))) {
				char c = s.charAt(pos);
				if (c == '\\') {
					readEscape(value);
					value.protect();
				}
				else if (c == '"' || c == '<' || c == '>') {
					throw error("has a character " + c + " that must be escaped or quoted");
				}
				else {
					value.append(c);
					pos++;
				}
			}
			String text = value.text();
			int end = text.length();
			while (end > value.protectedLength() && text.charAt(end - 1) == ' ') {
				end--;
			}
			return value.toDerValue(oid, text.substring(0, end));
		}

		/**
		 * Reads \c, where c is a special character, a space or '\', or \hh, a
		 * byte of UTF-8 in hexadecimal.
		 */
		private void readEscape(ValueBuilder value) throws IOException {
			if (pos + 1 >= s.length()) {
				throw error("ends with an escape character");
			}
			char c = s.charAt(pos + 1);
			if (",=+<>#;\"\\ ".indexOf(c) >= 0) {
				value.append(c);
				pos += 2;
				return;
			}
			if (pos + 2 < s.length() && Character.digit(c, 16) >= 0 && Character.digit(s.charAt(pos + 2), 16) >= 0) {
				value.appendByte(Character.digit(c, 16) * 16 + Character.digit(s.charAt(pos + 2), 16));
				pos += 3;
				return;
			}
			throw error("has an invalid escape \\" + c);
		}

		private void skipSpaces() {
			while (pos < s.length() && s.charAt(pos) == ' ') {
				pos++;
			}
		}

		private static boolean isSeparator(char c) {
			return c == ',' || c == ';' || c == '+';
		}

		private IOException error(String what) {
			return new IOException("distinguished name \"" + s + "\" " + what);
		}
	}

	/**
	 * Collects the characters of a value; bytes given as hexadecimal escapes
	 * are read as UTF-8.
	 */
	private static final class ValueBuilder {
		private final StringBuilder text = new StringBuilder();
		private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
		private boolean hexEscaped;
		/** The number of characters that an escape keeps from being trimmed. */
		private int keep;
		private boolean keepAfterFlush;

		void append(char c) throws IOException {
			flush();
			text.append(c);
		}

		void appendByte(int b) {
			pending.write(b);
			hexEscaped = true;
		}

		/**
		 * Keeps everything collected so far, escaped white space included, from
		 * being trimmed.
		 */
		void protect() {
			if (pending.size() > 0) {
				keepAfterFlush = true;
			}
			else {
				keep = text.length();
			}
		}

		int protectedLength() throws IOException {
			flush();
			return keep;
		}

		String text() throws IOException {
			flush();
			return text.toString();
		}

		private void flush() throws IOException {
			if (pending.size() > 0) {
				try {
					text.append(StandardCharsets.UTF_8.newDecoder()
							.onMalformedInput(CodingErrorAction.REPORT)
							.onUnmappableCharacter(CodingErrorAction.REPORT)
							.decode(ByteBuffer.wrap(pending.toByteArray())));
				}
				catch (CharacterCodingException e) {
					throw new IOException("hexadecimal escapes in a distinguished name are not valid UTF-8", e);
				}
				pending.reset();
				if (keepAfterFlush) {
					keep = text.length();
					keepAfterFlush = false;
				}
			}
		}

		/**
		 * @return <code>value</code> as the string type its attribute takes
		 */
		DerValue toDerValue(ObjectIdentifier oid, String value) throws IOException {
			DerOutputStream out = new DerOutputStream();
			if (oid.equals(emailAddress_oid) || oid.equals(domainComponent_oid)) {
				out.putIA5String(value);
			}
			else if (!hexEscaped && isPrintable(value)) {
				out.putPrintableString(value);
			}
			else {
				out.putUTF8String(value);
			}
			return new DerValue(out.toByteArray());
		}

		private static boolean isPrintable(String value) {
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				boolean printable = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
						|| " '()+,-./:=?".indexOf(c) >= 0;
				if (!printable) {
					return false;
				}
			}
			return true;
		}
	}
}
