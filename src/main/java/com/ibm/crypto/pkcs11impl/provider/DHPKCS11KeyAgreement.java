package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.Token;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The implementation of the DHPKCS11KeyAgreement class.
 */
public final class DHPKCS11KeyAgreement
extends KeyAgreementSpi {

	private SessionManager sessionManager = null;
	private Provider provider = null;
	private Config config = null;
	private BigInteger P = null;
	private BigInteger G = null;
	private BigInteger Y = null;
	private PKCS11Object p11ObjX = null;
	private int secretLen = 0;

	/**************************************************************************/
	/*                         KEY AGREEMENT METHODS                          */
	/**************************************************************************/

	/**
	 * Creates a new <code>KeyAgreement</code> object for Diffie-Hellman key
	 * agreement.
	 * 
	 * @param	provider	The <code>Provider</code> object that was used to
	 * 						construct this service.
	 * @param	algorithm	The algorithm name.
	 */
	public DHPKCS11KeyAgreement(Provider provider, String algorithm) {
		super();
		IBMPKCS11Impl.verifyJceJar();
		this.provider = provider;
		this.sessionManager = ((IBMPKCS11Impl)provider).getSessionManager();
		this.config = ((IBMPKCS11Impl)provider).getConfig();
	}

	/**
	 * Creates a new <code>KeyAgreement</code> object for Diffie-Hellman key
	 * agreement.
	 * 
	 * @param	provider	The <code>Provider</code> object that was used to
	 * 						construct this service.
	 */
	public DHPKCS11KeyAgreement(Provider provider) {
		this(provider, null);
	}

	/**************************************************************************/
	/*                        ESSENTIAL METHODS                               */
	/**************************************************************************/

	/**
	 * Initializes this <code>KeyAgreement</code> object for Diffie-Hellman key
	 * agreement.
	 * 
	 * @param	key			The Diffie-Hellman private key.
	 * @param	random		The source of randomness.
	 * 
	 * @exception	InvalidKeyException		If the <code>PrivateKey</code> is
	 * 										not a compatible key.
	 */
	protected void engineInit(Key key, SecureRandom random)
	throws InvalidKeyException {

		if (!(key instanceof DHPrivateKey)) {
			throw new InvalidKeyException("Only DH PrivateKeys expected.");
		}

		DHPKCS11KeyFactory factory =
			new DHPKCS11KeyFactory(this.provider);
		// The key is translated to this provider's own form so that its token object can be used
		// by the derive step; a key that cannot be translated fails here.
		DHPKCS11PrivateKey p11Private =
			(DHPKCS11PrivateKey)factory.engineTranslateKey(key);

		this.p11ObjX = p11Private.getObject();
		this.P = p11Private.getParams().getP();
		this.G = p11Private.getParams().getG();
	}

	/**
	 * Initializes this <code>KeyAgreement</code> object for Diffie-Hellman key
	 * agreement.
	 * 
	 * @param	key			The Diffie-Hellman private key.
	 * @param	params		The parameters for key agreement.
	 * @param	random		The source of randomness.
	 * 
	 * @exception	InvalidKeyException					If the <code>PrivateKey</code>
	 * 													is not a compatible key.
	 * @exception	InvalidAlgorithmParameterException	If the parameters for this
	 * 													key agreement are not
	 * 													compatible with this key
	 * 													agreement.
	 */
	protected void engineInit(Key key, AlgorithmParameterSpec params,
	SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException {

		// Only null parameters are accepted; P and G always come from the private key.
		if (params != null) {
			throw new InvalidAlgorithmParameterException("Parameters not " +
				"supported");
		}

		this.engineInit(key, random);
	}

	/**
	 * Do the next phase of this key agreement using the specified
	 * <code>Key</code>.
	 * 
	 * @param	key			The <code>Key</code> received from the other party
	 * 						for this phase of key agreement.
	 * @param	lastPhase	True if this is the last phase of the key
	 * 						agreement.
	 * 
	 * @exception	InvalidKeyException		If <code>key</code> is not of a
	 * 										compatible type.
	 * @exception	IllegalStateException	If this key was not initialized.
	 * 
	 * @return	Always null.
	 */
	protected Key engineDoPhase(Key key, boolean lastPhase)
	throws InvalidKeyException, IllegalStateException {

		if (!(key instanceof DHPublicKey)) {
			throw new InvalidKeyException("Diffie-Hellman public key expected");
		}

		DHPublicKey dhPubKey = (DHPublicKey)key;

		// P and G are set only by engineInit, so a null here means no private key was given yet.
		if (this.P == null || this.G == null) {
			throw new IllegalStateException("Not initialized");
		}

		BigInteger pub_p = dhPubKey.getParams().getP();
		BigInteger pub_g = dhPubKey.getParams().getG();

		// A null P or G in the peer's parameters is accepted and the values from our own private
		// key are used; only a present, differing value is rejected.
		if (pub_p != null && !this.P.equals(pub_p)) {
			throw new InvalidKeyException("Incompatible parameters");
		}
		if (pub_g != null && !this.G.equals(pub_g)) {
			throw new InvalidKeyException("Incompatible parameters");
		}

		this.Y = dhPubKey.getY();
		// Bytes needed to hold a value below P, rounded up: a 2048-bit P gives (2048 + 7) >> 3 =
		// 256, a 1023-bit P gives 128.
		this.secretLen = (this.P.bitLength() + 7) >> 3;

		return null;
	}

	/**************************************************************************/
	/*                          GENERATE METHODS                              */
	/**************************************************************************/

	/**
	 * Generates the shared secret and returns it in a new buffer.
	 * 
	 * @exception	IllegalStateException	If this KeyAgreement has not been
	 * 										completed yet.
	 * 
	 * @return	The new buffer with the shared secret.
	 */
	protected byte[] engineGenerateSecret()
	throws IllegalStateException {

		// Config or default secret key attributes.
		HashMap<Integer,Object> attributes = new HashMap<Integer,Object>();
		attributes.put(PKCS11Object.CLASS,
				PKCS11Object.SECRET_KEY);
		attributes.put(PKCS11Object.KEY_TYPE,
				PKCS11Object.GENERIC_SECRET);
		attributes.put(PKCS11Object.VALUE_LEN,
				this.secretLen);
		// Configured attributes are added after the defaults, so a configured entry with the same
		// key replaces the class, key type or length set above.
		if (this.config != null) {
			attributes.putAll(this.config.getAttributes("GENERATE",
					PKCS11Object.SECRET_KEY,
					PKCS11Object.GENERIC_SECRET));
		}

		// Transfer secret key attributes to arrays.
		int[] secretKeyTypes = new int[attributes.size()];
		Object[] secretKeyValues = new Object[attributes.size()];
		Iterator<Map.Entry<Integer, Object>> it = attributes.entrySet().iterator();
		// i is advanced only when a value is stored, keeping both arrays in the same order as the
		// map entries.
		for (int i=0; it.hasNext();) {
			Map.Entry<Integer, Object> entry = it.next();
			secretKeyTypes[i] = entry.getKey().intValue();
			secretKeyValues[i++] = entry.getValue();
		}

		// Generate shared secret.
		Session session = this.sessionManager.getOpSession();

		byte[] secret = null;
		try {
			// The secret is derived on the token from the peer's Y and our private key object; the
			// result is a token object, read back as a byte value and then destroyed.
			PKCS11Object p11ObjSecret = session.deriveKey(Token.DH_PKCS_DERIVE,
				this.Y, this.p11ObjX, secretKeyTypes, secretKeyValues);

			// Get the secret value from the session.
			secret = (byte[])session.getAttrValue(p11ObjSecret,
				PKCS11Object.VALUE);

			session.destroyObject(p11ObjSecret);

		} finally {
			// The session goes back to the manager even when derivation or the read fails, so a
			// failing call does not hold a session.
			this.sessionManager.releaseSession(session);
		}

		return secret;
	}

	/**
	 * Generates the shared secret and copies it into the provided buffer.
	 * 
	 * @param	sharedSecret	The buffer to copy in the shared secret.
	 * @param	offset			The offset inside <code>sharedSecret</code>
	 * 							where the shared secret is to be stored.
	 * 
	 * @exception	IllegalStateException	If this KeyAgreement has not been
	 * 										completed yet.
	 * @exception	ShortBufferException	If the <code>sharedSecret</code>
	 * 										buffer is not large enough.
	 * 
	 * @return	The number of bytes placed into <code>sharedSecret</code>.
	 */
	protected int engineGenerateSecret(byte[] sharedSecret, int offset)
	throws IllegalStateException, ShortBufferException {

		if (sharedSecret == null) {
			throw new ShortBufferException("No buffer provided for shared " +
				"secret");
		}

		byte[] secret = this.engineGenerateSecret();

		// The derived value is secretLen bytes, rounded up from the bit length of P; when the
		// token returns a longer value with a leading zero byte, that byte is dropped.
		// For a 1023-bit P, secretLen is 128, so all 128 bytes are copied.
		if (secret.length > this.secretLen && secret[0] == 0) {
			if (sharedSecret.length - offset < secret.length - 1) {
				throw new ShortBufferException("Buffer too short for " +
					"shared secret");
			}

			System.arraycopy(secret, 1, sharedSecret, offset,
				secret.length - 1);
			return (secret.length - 1);
		}

		if (sharedSecret.length - offset < secret.length) {
			throw new ShortBufferException("Buffer too short to hold " +
				"shared secret");
		}

		System.arraycopy(secret, 0, sharedSecret, offset, secret.length);

		return secret.length;
	}

	/**
	 * Creates the shared secret and returns it as a <code>SecretKey</code>
	 * object of the specified algorithm type.
	 * 
	 * @param	algorithm	The algorithm to be associated with the resulting
	 * 						<code>SecretKey</code> object.
	 * 
	 * @exception	IllegalStateException		If this KeyAgreement object has
	 * 											not been completed yet.
	 * @exception	NoSuchAlgorithmException	If the specified algorithm is not
	 * 											available.
	 * @exception	InvalidKeyException			If the shared secret cannot be
	 * 											used to  generate a
	 * 											<code>SecretKey</code> object of
	 * 											the requested algorithm type.
	 * 
	 * @return	The <code>SecretKey</code> object, or null if no algorithm
	 * 			is given.
	 */
	protected SecretKey engineGenerateSecret(String algorithm)
	throws IllegalStateException, InvalidKeyException,
	NoSuchAlgorithmException {

		// A null algorithm returns null without deriving anything.
		if (algorithm == null) {
			return null;
		}

		byte[] secret = this.engineGenerateSecret();

		int keyLen;
		if (algorithm.equalsIgnoreCase("DES")) {
			keyLen = 8;
		} else if (algorithm.equalsIgnoreCase("DESede")) {
			keyLen = 24;
		} else if (algorithm.equalsIgnoreCase("Blowfish")) {
			// Blowfish takes at most 56 bytes, fewer when the secret is shorter.
			keyLen = Math.min(56, secret.length);
		} else if (algorithm.equalsIgnoreCase("AES")) {
			// AES uses 32 bytes when the secret has at least that many, otherwise 16; a secret
			// shorter than 16 bytes is rejected below.
			keyLen = secret.length >= 32 ? 32 : 16;
		} else if (algorithm.equalsIgnoreCase("TlsPremasterSecret")) {
			keyLen = secret.length;
		} else {
			throw new NoSuchAlgorithmException("Unknown algorithm " +
				algorithm);
		}

		// DES needs 8 bytes and DESede 24; the key is always the leading keyLen bytes of the
		// secret.
		if (secret.length < keyLen) {
			throw new InvalidKeyException("Secret too short");
		}

		return new SecretKeySpec(secret, 0, keyLen, algorithm);
	}

}
