package com.ibm.security.pkcs10;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * A signed PKCS #10 certification request (RFC 2986, 4.2):
 * <pre>
 * CertificationRequest ::= SEQUENCE {
 *     certificationRequestInfo CertificationRequestInfo,
 *     signatureAlgorithm       AlgorithmIdentifier,
 *     signature                BIT STRING }
 * </pre>
 * The request keeps the bytes that were signed: a later change to the
 * attributes of its request info does not change the encoding of the
 * request; a new request must be signed for that.
 */
public class CertificationRequest {
	/** The prefix of sha*WithRSAEncryption and the like (PKCS #1), whose parameters are NULL. */
	private static final String PKCS1_PREFIX = "1.2.840.113549.1.1.";

	/** id-RSASSA-PSS, whose parameters come from the signature. */
	private static final ObjectIdentifier RSASSA_PSS = ObjectIdentifier.of("1.2.840.113549.1.1.10");

	private final CertificationRequestInfo info;
	private final byte[] signedInfo;
	private final AlgorithmId signatureAlgorithm;
	private final byte[] signature;

	/**
	 * Reads a request from its DER encoding.
	 *
	 * @param encoded the DER encoding of the CertificationRequest
	 * @throws IOException if <code>encoded</code> is not a CertificationRequest
	 */
	public CertificationRequest(byte[] encoded) throws IOException {
		DerValue der = new DerValue(encoded);
		if (der.getTag() != DerValue.tag_Sequence) {
			throw new IOException("CertificationRequest is not a SEQUENCE");
		}
		DerInputStream in = der.toDerInputStream();
		DerValue infoValue = in.getDerValue();
		// Keeps the request info's bytes exactly as read. verify then checks what was signed, even
		// if the attributes change later.
		signedInfo = infoValue.toByteArray();
		info = new CertificationRequestInfo(infoValue);
		signatureAlgorithm = AlgorithmId.parse(in.getDerValue());
		signature = in.getBitString();
		// Anything after the signature is rejected.
		if (in.available() != 0) {
			throw new IOException("CertificationRequest holds more than three values");
		}
	}

	/**
	 * Signs a request info.
	 *
	 * @param info the request info, encoded as it is now
	 * @param key the private key that matches the public key of the request info
	 * @param algorithm the standard name of the signature algorithm, e.g. "SHA256withRSA"
	 * @param provider the provider of the signature, or null for the first that has it
	 * @throws GeneralSecurityException if the algorithm is not available or
	 *           not known by an identifier, or the key does not suit it
	 * @throws IOException if the request info cannot be encoded
	 */
	public CertificationRequest(CertificationRequestInfo info, PrivateKey key, String algorithm, Provider provider)
			throws GeneralSecurityException, IOException {
		this.info = info;
		// Encoded once. These same bytes are signed here and written by getEncoded.
		this.signedInfo = info.encode();
		Signature signer = provider == null ? Signature.getInstance(algorithm)
				: Signature.getInstance(algorithm, provider);
		signer.initSign(key);
		signer.update(signedInfo);
		this.signature = signer.sign();
		// The identifier is made after signing so that, for RSASSA-PSS, it holds the parameters
		// the signature actually used.
		this.signatureAlgorithm = algorithmId(algorithm, signer);
	}

	/**
	 * @return the identifier of a signature algorithm: NULL parameters for
	 *         the PKCS #1 RSA signatures, the parameters the signature used
	 *         for RSASSA-PSS, none for the others
	 */
	private static AlgorithmId algorithmId(String algorithm, Signature signer) throws GeneralSecurityException {
		// The identifier comes from the standard name, not from the provider's Signature object.
		ObjectIdentifier oid = AlgorithmId.get(algorithm).getOID();
		// This is tested before the PKCS #1 prefix, because the RSASSA-PSS identifier starts with
		// that prefix too and needs its own parameters.
		if (oid.equals(RSASSA_PSS)) {
			AlgorithmParameters parameters = signer.getParameters();
			if (parameters == null) {
				throw new GeneralSecurityException("RSASSA-PSS signature has no parameters");
			}
			try {
				return new AlgorithmId(oid, parameters.getEncoded());
			}
			catch (IOException e) {
				throw new GeneralSecurityException("cannot encode the RSASSA-PSS parameters", e);
			}
		}
		// The PKCS #1 RSA signature identifiers are written with explicit NULL parameters rather
		// than with none.
		if (oid.toString().startsWith(PKCS1_PREFIX)) {
			return new AlgorithmId(oid, AlgorithmId.NULL_PARAMS);
		}
		return new AlgorithmId(oid);
	}

	/**
	 * @return the request info; see the class description on changing it
	 */
	public CertificationRequestInfo getCertRequestInfo() {
		return info;
	}

	/**
	 * @return the algorithm the request is signed with
	 */
	public AlgorithmId getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	/**
	 * Checks the signature with the public key of the request info.
	 *
	 * @param provider the provider of the signature, or null for the first that has it
	 * @return whether the signature is valid
	 * @throws GeneralSecurityException if the algorithm is not available or the key does not suit it
	 */
	public boolean verify(Provider provider) throws GeneralSecurityException {
		String name = signatureAlgorithm.getName();
		Signature verifier = provider == null ? Signature.getInstance(name) : Signature.getInstance(name, provider);
		// PSS parameters must be set before initVerify. They are taken from the stored identifier,
		// because the algorithm name alone does not fix them.
		if (signatureAlgorithm.getOID().equals(RSASSA_PSS)) {
			AlgorithmParameters parameters = signatureAlgorithm.getAlgParameters();
			if (parameters == null) {
				throw new GeneralSecurityException("RSASSA-PSS signature algorithm has no parameters");
			}
			AlgorithmParameterSpec spec = parameters.getParameterSpec(PSSParameterSpec.class);
			verifier.setParameter(spec);
		}
		verifier.initVerify(info.getSubjectPublicKey());
		verifier.update(signedInfo);
		return verifier.verify(signature);
	}

	/**
	 * @return the DER encoding of the request, with the request info as signed
	 * @throws IOException if encoding fails
	 */
	public byte[] getEncoded() throws IOException {
		DerOutputStream seq = new DerOutputStream();
		// signedInfo is already a complete DER value, so it is copied as it is, not encoded again.
		seq.write(signedInfo, 0, signedInfo.length);
		signatureAlgorithm.encode(seq);
		seq.putBitString(signature);
		DerOutputStream out = new DerOutputStream();
		out.write(DerValue.tag_Sequence, seq);
		return out.toByteArray();
	}
}
