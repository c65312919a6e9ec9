package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.time.ZoneOffset;
import java.util.Date;

/**
 * The signed part of an X.509 certificate (RFC 5280, 4.1):
 * <pre>
 * TBSCertificate ::= SEQUENCE {
 *     version         [0] EXPLICIT Version DEFAULT v1,
 *     serialNumber         CertificateSerialNumber,
 *     signature            AlgorithmIdentifier,
 *     issuer               Name,
 *     validity             Validity,
 *     subject              Name,
 *     subjectPublicKeyInfo SubjectPublicKeyInfo,
 *     issuerUniqueID  [1] IMPLICIT UniqueIdentifier OPTIONAL,
 *     subjectUniqueID [2] IMPLICIT UniqueIdentifier OPTIONAL,
 *     extensions      [3] EXPLICIT Extensions OPTIONAL }
 * </pre>
 * Its fields are read and set by name:
 * <table>
 * <caption>Fields</caption>
 * <tr><td>"version"</td><td>Integer: 0 for v1, 1 for v2, 2 for v3</td></tr>
 * <tr><td>"serialNumber"</td><td>BigInteger</td></tr>
 * <tr><td>"signature"</td><td>AlgorithmId, the algorithm the certificate is signed with</td></tr>
 * <tr><td>"issuer", "subject"</td><td>X500Name</td></tr>
 * <tr><td>"notBefore", "notAfter"</td><td>Date, the validity</td></tr>
 * <tr><td>"subjectPublicKeyInfo"</td><td>PublicKey</td></tr>
 * <tr><td>"issuerUniqueID", "subjectUniqueID"</td><td>boolean[], the bits</td></tr>
 * <tr><td>"extensions"</td><td>CertificateExtensions</td></tr>
 * </table>
 */
public class X509CertInfo {
	/**
	 * A TBSCertificate without the [0] version keeps this 0, which is v1, matching DEFAULT v1 in
	 * the schema.
	 */
	private Integer version = 0;
	private BigInteger serialNumber;
	private AlgorithmId signature;
	private X500Name issuer;
	private Date notBefore;
	private Date notAfter;
	private X500Name subject;
	private PublicKey subjectPublicKeyInfo;
	private boolean[] issuerUniqueID;
	private boolean[] subjectUniqueID;
	private CertificateExtensions extensions;

	/**
	 * Creates an empty v1 info, whose fields are then set.
	 */
	public X509CertInfo() {
	}

	/**
	 * Reads a TBSCertificate.
	 *
	 * @param der the SEQUENCE of the TBSCertificate
	 * @throws CertificateParsingException if <code>der</code> is not a TBSCertificate
	 */
	public X509CertInfo(DerValue der) throws CertificateParsingException {
		try {
			if (der.getTag() != DerValue.tag_Sequence) {
				throw new IOException("TBSCertificate is not a SEQUENCE");
			}
			DerInputStream in = der.toDerInputStream();
			DerValue next = in.getDerValue();
			// The version is optional, so when there is no constructed [0] the first value already
			// is the serial number and is read below without another getDerValue().
			if (next.isContextSpecific((byte) 0) && next.isConstructed()) {
				DerInputStream explicit = next.toDerInputStream();
				BigInteger v = explicit.getInteger();
				// The wrapper must hold exactly one INTEGER from 0 to 2. The range is checked on
				// the BigInteger before intValue(), so a huge value such as 2^32 + 1 cannot be
				// truncated into range.
				if (explicit.available() != 0 || v.signum() < 0 || v.compareTo(BigInteger.valueOf(2)) > 0) {
					throw new IOException("certificate version " + v + " is not v1, v2 or v3");
				}
				version = v.intValue();
				next = in.getDerValue();
			}
			serialNumber = next.getInteger();
			signature = AlgorithmId.parse(in.getDerValue());
			issuer = new X500Name(in.getDerValue());
			DerValue validity = in.getDerValue();
			if (validity.getTag() != DerValue.tag_Sequence) {
				throw new IOException("Validity is not a SEQUENCE");
			}
			DerInputStream times = validity.toDerInputStream();
			notBefore = times.getDerValue().getTime();
			notAfter = times.getDerValue().getTime();
			// Validity must hold exactly notBefore and notAfter; a third value is refused.
			if (times.available() != 0) {
				throw new IOException("Validity holds more than two times");
			}
			subject = new X500Name(in.getDerValue());
			subjectPublicKeyInfo = X509Key.parse(in.getDerValue());
			// The optional fields may come in any number up to three, but only in the order [1],
			// [2], [3] and each at most once. A field is accepted only while it and every later
			// field are still unset, so [2] followed by [1] is refused.
			while (in.available() > 0) {
				next = in.getDerValue();
				// IMPLICIT tags replace the BIT STRING tag, so [1] and [2] must be primitive; [3]
				// is EXPLICIT and therefore constructed.
				if (next.isContextSpecific((byte) 1) && !next.isConstructed() && issuerUniqueID == null
						&& subjectUniqueID == null && extensions == null) {
					issuerUniqueID = bits(next);
				}
				else if (next.isContextSpecific((byte) 2) && !next.isConstructed() && subjectUniqueID == null
						&& extensions == null) {
					subjectUniqueID = bits(next);
				}
				else if (next.isContextSpecific((byte) 3) && next.isConstructed() && extensions == null) {
					DerInputStream explicit = next.toDerInputStream();
					extensions = new CertificateExtensions(explicit.getDerValue());
					if (explicit.available() != 0) {
						throw new IOException("[3] holds more than the Extensions");
					}
				}
				else {
					// Masking shows the tag as one unsigned byte, e.g. a4 rather than ffffffa4.
					throw new IOException("TBSCertificate holds an unexpected value with tag 0x"
							+ Integer.toHexString(next.getTag() & 0xFF));
				}
			}
		}
		catch (IOException e) {
			// Every read failure leaves as the checked parsing exception, with the IOException
			// kept as its cause.
			CertificateParsingException failure = new CertificateParsingException("cannot read the certificate: "
					+ e.getMessage());
			failure.initCause(e);
			throw failure;
		}
	}

	/**
	 * @return the bits of an IMPLICIT [n] BIT STRING
	 */
	private static boolean[] bits(DerValue tagged) throws IOException {
		// This puts back the universal BIT STRING tag that the IMPLICIT [n] replaced, so the bit
		// string reader accepts the value. It changes the tag of the passed value itself.
		tagged.resetTag(DerValue.tag_BitString);
		return tagged.getUnalignedBitString();
	}

	/**
	 * @param name the name of a field, see the class description
	 * @return the value of the field, or null if it is not set; for
	 *         "extensions", null when the certificate has none
	 * @throws CertificateException if <code>name</code> is not the name of a field
	 */
	public Object get(String name) throws CertificateException {
		switch (name) {
		case "version":
			return version;
		case "serialNumber":
			return serialNumber;
		case "signature":
			return signature;
		case "issuer":
			return issuer;
		case "notBefore":
			return notBefore;
		case "notAfter":
			return notAfter;
		case "subject":
			return subject;
		case "subjectPublicKeyInfo":
			return subjectPublicKeyInfo;
		case "issuerUniqueID":
			// Unique identifiers are copied on the way out and on the way in, so a caller's array
			// never shares storage with this object.
			return issuerUniqueID == null ? null : issuerUniqueID.clone();
		case "subjectUniqueID":
			return subjectUniqueID == null ? null : subjectUniqueID.clone();
		case "extensions":
			return extensions;
		default:
			throw new CertificateException("no certificate field is called " + name);
		}
	}

	/**
	 * Sets a field; null clears it, and for "version" sets v1.
	 *
	 * @param name the name of a field, see the class description
	 * @param value the value, of the type the class description gives
	 * @throws CertificateException if <code>name</code> is not the name of a
	 *           field, <code>value</code> is of the wrong type, the version is
	 *           not 0, 1 or 2, or the serial number is negative
	 */
	public void set(String name, Object value) throws CertificateException {
		switch (name) {
		case "version":
			// Null sets v1 rather than clearing the field, so version is never null.
			Integer v = value == null ? Integer.valueOf(0) : cast(name, value, Integer.class);
			if (v < 0 || v > 2) {
				throw new CertificateException("certificate version must be 0 (v1), 1 (v2) or 2 (v3), not " + v);
			}
			version = v;
			break;
		case "serialNumber":
			BigInteger serial = cast(name, value, BigInteger.class);
			// Null clears the serial number; only a set value that is negative is refused.
			if (serial != null && serial.signum() < 0) {
				throw new CertificateException("serial number " + serial + " is negative");
			}
			serialNumber = serial;
			break;
		case "signature":
			signature = cast(name, value, AlgorithmId.class);
			break;
		case "issuer":
			issuer = cast(name, value, X500Name.class);
			break;
		case "notBefore":
			// A new Date with the same time is stored, so later changes to the caller's Date do
			// not reach this field.
			notBefore = value == null ? null : new Date(cast(name, value, Date.class).getTime());
			break;
		case "notAfter":
			notAfter = value == null ? null : new Date(cast(name, value, Date.class).getTime());
			break;
		case "subject":
			subject = cast(name, value, X500Name.class);
			break;
		case "subjectPublicKeyInfo":
			subjectPublicKeyInfo = cast(name, value, PublicKey.class);
			break;
		case "issuerUniqueID":
			issuerUniqueID = value == null ? null : cast(name, value, boolean[].class).clone();
			break;
		case "subjectUniqueID":
			subjectUniqueID = value == null ? null : cast(name, value, boolean[].class).clone();
			break;
		case "extensions":
			extensions = cast(name, value, CertificateExtensions.class);
			break;
		default:
			throw new CertificateException("no certificate field is called " + name);
		}
	}

	/**
	 * Null passes through, which lets every field except version be cleared. A value of the wrong
	 * type gives a CertificateException rather than a ClassCastException.
	 */
	private static <T> T cast(String name, Object value, Class<T> type) throws CertificateException {
		if (value != null && !type.isInstance(value)) {
			throw new CertificateException("certificate field " + name + " takes a " + type.getSimpleName()
					+ ", not a " + value.getClass().getName());
		}
		return type.cast(value);
	}

	/**
	 * Writes the TBSCertificate. The version is left out for v1, as DER asks
	 * for a DEFAULT value; the validity times are written as UTCTime up to
	 * 2049 and as GeneralizedTime from 2050 on (RFC 5280, 4.1.2.5); the
	 * extensions are left out when there are none.
	 *
	 * @param out the stream to write to
	 * @throws CertificateException if a field other than the unique
	 *           identifiers and the extensions is not set, the public key
	 *           cannot be encoded, unique identifiers are set in a v1
	 *           certificate, or extensions in one that is not v3
	 * @throws IOException if writing fails
	 */
	public void encode(DerOutputStream out) throws CertificateException, IOException {
		if (serialNumber == null || signature == null || issuer == null || notBefore == null || notAfter == null
				|| subject == null || subjectPublicKeyInfo == null) {
			throw new CertificateException("the serial number, signature algorithm, issuer, validity, subject "
					+ "and public key must all be set");
		}
		// An extensions object holding no extensions counts as none: it is not written and does
		// not require v3.
		boolean hasExtensions = extensions != null && !extensions.getAllExtensions().isEmpty();
		// Unique identifiers need v2 or v3, and extensions need v3. Everything is built in tbs and
		// written to out only at the end, so a refusal here or a failure while encoding leaves out
		// untouched.
		if (version == 0 && (issuerUniqueID != null || subjectUniqueID != null)) {
			throw new CertificateException("a v1 certificate cannot hold unique identifiers");
		}
		if (version != 2 && hasExtensions) {
			throw new CertificateException("only a v3 certificate can hold extensions");
		}
		byte[] key = subjectPublicKeyInfo.getEncoded();
		if (key == null) {
			throw new CertificateException("the public key cannot be encoded");
		}
		DerOutputStream tbs = new DerOutputStream();
		// DER omits a field that equals its DEFAULT, so v1 writes no [0].
		if (version != 0) {
			DerOutputStream v = new DerOutputStream();
			v.putInteger(version);
			tbs.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), v);
		}
		tbs.putInteger(serialNumber);
		signature.encode(tbs);
		issuer.encode(tbs);
		DerOutputStream validity = new DerOutputStream();
		putTime(validity, notBefore);
		putTime(validity, notAfter);
		tbs.write(DerValue.tag_Sequence, validity);
		subject.encode(tbs);
		// The key's encoding is the whole SubjectPublicKeyInfo SEQUENCE and is copied in as one
		// value.
		new DerValue(key).encode(tbs);
		if (issuerUniqueID != null) {
			putUniqueID(tbs, (byte) 1, issuerUniqueID);
		}
		if (subjectUniqueID != null) {
			putUniqueID(tbs, (byte) 2, subjectUniqueID);
		}
		if (hasExtensions) {
			DerOutputStream ext = new DerOutputStream();
			extensions.encode(ext);
			tbs.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3), ext);
		}
		out.write(DerValue.tag_Sequence, tbs);
	}

	private static void putTime(DerOutputStream out, Date time) throws IOException {
		int year = time.toInstant().atZone(ZoneOffset.UTC).getYear();
		// Only years 1950 to 2049 fit UTCTime's two-digit year; every other year, including those
		// before 1950, takes GeneralizedTime. The year is taken in UTC, so 2050-01-01T00:00Z is
		// written as GeneralizedTime even where the local date is still 2049.
		if (year >= 1950 && year <= 2049) {
			out.putUTCTime(time);
		}
		else {
			out.putGeneralizedTime(time);
		}
	}

	private static void putUniqueID(DerOutputStream out, byte number, boolean[] bits) throws IOException {
		DerOutputStream bitString = new DerOutputStream();
		bitString.putUnalignedBitString(bits);
		// The value is first encoded as a universal BIT STRING and then given the primitive
		// context tag [number]; the length and contents stay as they are.
		DerValue value = new DerValue(bitString.toByteArray());
		value.resetTag(DerValue.createTag(DerValue.TAG_CONTEXT, false, number));
		value.encode(out);
	}
}
