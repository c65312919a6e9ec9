package com.ibm.security.pkcs10;

import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;

/**
 * The signed part of a PKCS #10 certification request (RFC 2986, 4.1):
 * <pre>
 * CertificationRequestInfo ::= SEQUENCE {
 *     version       INTEGER { v1(0) },
 *     subject       Name,
 *     subjectPKInfo SubjectPublicKeyInfo,
 *     attributes    [0] IMPLICIT Attributes }
 * </pre>
 * The attributes are held as objects that can be changed; the encoding is
 * made from them each time.
 */
public class CertificationRequestInfo {
	private final BigInteger version;
	private final X500Name subject;
	private final PublicKey subjectPublicKey;
	private final PKCSAttributes attributes;

	/**
	 * Creates a version 1 request info.
	 *
	 * @param subject the name of the subject
	 * @param subjectPublicKey the key to certify
	 * @param attributes the attributes, e.g. an extension request; null for none
	 */
	public CertificationRequestInfo(X500Name subject, PublicKey subjectPublicKey, PKCSAttributes attributes) {
		if (subject == null || subjectPublicKey == null) {
			throw new NullPointerException("subject or public key is null");
		}
		// Only v1 (0) is ever made. The reading constructor also rejects every other version.
		this.version = BigInteger.ZERO;
		this.subject = subject;
		this.subjectPublicKey = subjectPublicKey;
		// A null argument becomes an empty set, so the attributes are never null and encode always
		// has a set to write.
		this.attributes = attributes != null ? attributes : new PKCSAttributes();
	}

	/**
	 * Reads a CertificationRequestInfo. Missing attributes, which some writers
	 * leave out, are read as none.
	 *
	 * @param der the SEQUENCE of the request info
	 * @throws IOException if <code>der</code> is not a version 1 CertificationRequestInfo
	 */
	public CertificationRequestInfo(DerValue der) throws IOException {
		if (der.getTag() != DerValue.tag_Sequence) {
			throw new IOException("CertificationRequestInfo is not a SEQUENCE");
		}
		DerInputStream in = der.toDerInputStream();
		version = in.getInteger();
		if (version.signum() != 0) {
			throw new IOException("certification request version " + version + " is not v1 (0)");
		}
		subject = new X500Name(in.getDerValue());
		subjectPublicKey = X509Key.parse(in.getDerValue());
		// Attributes are optional when reading. If they are missing, the request info is read with
		// an empty set.
		if (in.available() > 0) {
			DerValue tagged = in.getDerValue();
			// The attributes must be a constructed [0]. A primitive value or any other tag is
			// rejected.
			if (!tagged.isContextSpecific((byte) 0) || !tagged.isConstructed()) {
				throw new IOException("CertificationRequestInfo attributes are not an IMPLICIT [0] SET");
			}
			attributes = new PKCSAttributes(tagged);
		}
		else {
			attributes = new PKCSAttributes();
		}
		// Any value after the attributes is rejected.
		if (in.available() != 0) {
			throw new IOException("CertificationRequestInfo holds more than four values");
		}
	}

	/**
	 * @return the version, 0 for v1
	 */
	public BigInteger getVersion() {
		return version;
	}

	/**
	 * @return the name of the subject
	 */
	public X500Name getSubject() {
		return subject;
	}

	/**
	 * @return the key to certify
	 */
	public PublicKey getSubjectPublicKey() {
		return subjectPublicKey;
	}

	/**
	 * @return the attributes, the set held, so that a change to it changes the request info
	 */
	public PKCSAttributes getAttributes() {
		return attributes;
	}

	/**
	 * @return the DER encoding of the request info as it is now, the bytes that are signed
	 * @throws IOException if the public key or an attribute cannot be encoded
	 */
	public byte[] encode() throws IOException {
		// A key with no encoding gives null here. That is turned into an IOException rather than
		// failing later.
		byte[] key = subjectPublicKey.getEncoded();
		if (key == null) {
			throw new IOException("the public key cannot be encoded");
		}
		DerOutputStream info = new DerOutputStream();
		info.putInteger(version);
		subject.encode(info);
		// The key's encoding is wrapped as a DerValue and written in place as the
		// SubjectPublicKeyInfo.
		new DerValue(key).encode(info);
		// The IMPLICIT [0] constructed tag takes the place of the SET tag.
		attributes.encode(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), info);
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, info);
		return out.toByteArray();
	}
}
