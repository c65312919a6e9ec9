package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.misc.Debug;
import com.ibm.pkcs11.CK_ECDH1_DERIVE_PARAMS;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.Token;
import com.ibm.security.util.DerValue;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * The implementation of the ECDHPKCS11KeyAgreement class.
 */
public class ECDHPKCS11KeyAgreement
extends KeyAgreementSpi {

    private SessionManager sessionManager = null;
    private Provider provider = null;
    private Config config = null;

    /* representation of our own private key */
    private PKCS11ECPrivateKey privateKey;
    /* Encoded ECPoint from the peer */
    private byte[] publicValue;
    /* length of the secret to be derived */
    private int secretLen;
    public static final int CKD_NULL = 0x00000001;

    private static Debug debug = Debug.getInstance("pkcs11impl");

    /**************************************************************************/
	/*                         KEY AGREEMENT METHODS                          */
	/**************************************************************************/

	/**
	 * Creates a new <code>KeyAgreement</code> object for Elliptic Curve Diffie-Hellman key
	 * agreement.
	 * 
	 * @param	provider	The <code>Provider</code> object that was used to
	 * 						construct this service.
	 * @param	algorithm	The algorithm name.
	 */
	public ECDHPKCS11KeyAgreement(Provider provider, String algorithm) {
		super();
		IBMPKCS11Impl.verifyJceJar();
		this.provider = provider;
		this.sessionManager = ((IBMPKCS11Impl)provider).getSessionManager();
		this.config = ((IBMPKCS11Impl)provider).getConfig();
	}

	/**
	 * Creates a new <code>KeyAgreement</code> object for Elliptic Curve Diffie-Hellman key
	 * agreement.
	 * 
	 * @param	provider	The <code>Provider</code> object that was used to
	 * 						construct this service.
	 */
	public ECDHPKCS11KeyAgreement(Provider provider) {
		this(provider, null);
	}

	/**************************************************************************/
	/*                        ESSENTIAL METHODS                               */
	/**************************************************************************/

	/**
	 * Initializes this <code>KeyAgreement</code> object for Elliptic Curve Diffie-Hellman key
	 * agreement.
	 * 
	 * @param	key			The EC private key.
	 * @param	random		The source of randomness.
	 * 
	 * @exception	InvalidKeyException		If the <code>PrivateKey</code> is
	 * 										not a compatible key.
	 */
    protected void engineInit(Key key,
			      SecureRandom random)
	throws InvalidKeyException
    {
	if (key == null) {
            throw new InvalidKeyException("Key must not be null");
        }
	if (!(key instanceof PrivateKey)) {
	    throw new InvalidKeyException("Key must be instance of PrivateKey");
	}
	/* we need an object we can access implementation details of */
	privateKey =
	    (PKCS11ECPrivateKey)(new PKCS11ECKeyFactory(provider)).
	    implTranslatePrivateKey((PrivateKey)key);
	publicValue = null;
    }


    /**
     * Initializes this key agreement with the given key and parameters.
     * The given key is required to contain all the algorithm parameters
     * required for this key agreement. Thus, the parameters argument
     * should be null.
     *
     * @param key the party's private key for this key agreement
     * @param params must be null
     * @param random the source of randomness
     *
     * @exception InvalidKeyException if the given key is inappropriate for
     * this key agreement, e.g., is of the wrong type or does not contain
     * appropriate algorithm parameters.
     * @exception InvalidAlgorithmParameterException if the given parameters
     * are inappropriate for this key agreement.
     */
    protected void engineInit(Key key,
			      AlgorithmParameterSpec params,
			      SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	if (params != null) {
	    throw new InvalidAlgorithmParameterException("Parameters not " +
							 "supported");
	}
	engineInit(key, random);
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
	throws InvalidKeyException, IllegalStateException
    {
	if (key == null) {
	    throw new InvalidKeyException("Key must not be null");
	}
	if ((privateKey == null)) {
	    throw new IllegalStateException("Not initialized");
	}
	// Only one phase is allowed per init; engineInit clears publicValue so a new agreement can
	// start.
	if (publicValue != null) {
	    throw new IllegalStateException("Phase already executed");
	}
	// Only two-party agreement is done, so the single phase has to be the last one.
	if (!lastPhase) {
	    throw new IllegalStateException("Only two party agreement " +
					    "supported, lastPhase must be " +
					    "true");
	}
	if (!(key instanceof ECPublicKey)) {
	    throw new InvalidKeyException("Key must be a PublicKey with " +
					  "algorithm EC");
	}
	// A key of this provider already holds its encoded point in the form the derive step takes;
	// any other EC key is encoded here and then wrapped as a DER OCTET STRING (tag 4) to match.
	if (key instanceof PKCS11ECPublicKey) {
	    PKCS11ECPublicKey ecKey = (PKCS11ECPublicKey)key;
	    publicValue = ecKey.getEncodedW();
	} else {
	    try {
		ECPublicKey ecKey = (ECPublicKey)key;
		publicValue = PKCS11ECKeyFactory.getEncodedPublicValue(ecKey);
		// wrap the encoded point in a DER OCTET STRING
		DerValue der = new DerValue((byte) 4,
					    publicValue);
		publicValue = der.toByteArray();
	    } catch (Exception e) {
		// Any encoding failure is reported as an invalid key with the same message.
		throw new InvalidKeyException(e.getMessage());
	    }
	}

        int keyLenBits = (((ECPublicKey)key).getParams().getCurve().
			  getField().getFieldSize());
	// The derivable secret length is the field size in bytes, rounded up: a 521-bit field gives
	// (521 + 7) >> 3 = 66 bytes.
	secretLen = (keyLenBits + 7) >> 3;
	if (debug != null)
	    debug.text(16384L, "ECDHPKCS11KeyAgreement",
		       "engineDoPhase","secret len = " + secretLen);
	return null;
    }

	/**
	 * Generates the shared secret and returns it in a new buffer.
	 * 
	 * @exception	IllegalStateException	If this KeyAgreement has not been
	 * 										completed yet.
	 * 
	 * @return	The new buffer with the shared secret.
	 */
    protected byte[] engineGenerateSecret()
	throws IllegalStateException
    {
	Session session = null;
	try {
	    session = sessionManager.getOpSession();
	    SecretKey skey = generateSecret(session, "Generic");
	    // The derived key object is read as a byte value and destroyed before the session is
	    // released, so no derived object stays on the token.
	    byte[] secret = (byte[])session.getAttrValue(((GeneralKey)skey).getObject(),PKCS11Object.VALUE);
	    session.destroyObject(((GeneralKey)skey).getObject());
            sessionManager.releaseSession(session);
	    return secret;
	} catch (Exception ex) {
    	    // The session is released on failure too; every failure comes back as
    	    // IllegalStateException with the cause attached.
    	    sessionManager.releaseSession(session);
	    throw new IllegalStateException(ex);
        }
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
	throws IllegalStateException, ShortBufferException
    {
	Session session = null;
	SecretKey skey;
	byte[] secret;
	try {
	    session = sessionManager.getOpSession();
	    skey = generateSecret(session, "Generic");
	    secret = (byte[])session.getAttrValue(((GeneralKey)skey).getObject(),PKCS11Object.VALUE);
	} catch (Exception ex) {
    	    sessionManager.releaseSession(session);
	    throw new IllegalStateException(ex);
        }
	// The derived object is destroyed and the session released before the buffer is checked, so a
	// short buffer does not leave the object on the token.
	session.destroyObject(((GeneralKey)skey).getObject());
	sessionManager.releaseSession(session);
	// copy the shared secret
	if (offset + secret.length > sharedSecret.length) {
	    throw new ShortBufferException("Need " + secret.length + 
					    " bytes, only " +
					    (sharedSecret.length - offset) + 
					    " available");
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
	 * @return	The <code>SecretKey</code> object.
	 */
    protected SecretKey engineGenerateSecret(String algorithm)
	throws IllegalStateException, NoSuchAlgorithmException,
								InvalidKeyException
    {
	Session session = null;
	try {
	    // An object session is used here, not an operation session, and it is kept in the returned
	    // key so the key object can be used later.
	    session = sessionManager.getObjSession();
	    SecretKey skey = generateSecret(session, algorithm);
	    ((GeneralKey)skey).setSession(session);
            sessionManager.releaseSession(session);
	    return skey;
	} catch (NoSuchAlgorithmException ex){
    	    sessionManager.releaseSession(session);
	    throw ex;
        } catch (Exception e){
    	    sessionManager.releaseSession(session);
	    throw new IllegalStateException(e);
	}
    }

    private SecretKey generateSecret(Session session,String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException
    {
	  if (algorithm == null) {
	    throw new NoSuchAlgorithmException("Algorithm must not be null");
	  }

	  if (privateKey == null || publicValue == null) {
	    throw new IllegalStateException("Not initialized correctly");
	  }

	  Integer keytype = PKCS11Object.GENERIC_SECRET;
	  int keyLen = 8;

	  // The default length is 8 bytes and is used only when no phase has set secretLen.
	  if (secretLen > 0) {
	    keyLen = secretLen;
	  }
	  if (algorithm.equalsIgnoreCase("Generic")) {
	    keytype = PKCS11Object.GENERIC_SECRET;
	  } else if (algorithm.equalsIgnoreCase("DES")) {
	    keyLen = 8;
	    keytype = PKCS11Object.DES;
	  } else if (algorithm.equalsIgnoreCase("DESede") ||
		     algorithm.equalsIgnoreCase("TripleDES") ||
		     algorithm.equalsIgnoreCase("3DES")) {
	    keyLen = 24;
	    keytype = PKCS11Object.DES3;
	  } else if (algorithm.equalsIgnoreCase("Blowfish")) {
	    keyLen = 56;
	    keytype = PKCS11Object.BLOWFISH;
	  } else if (algorithm.equalsIgnoreCase("AES")) {
	    keyLen = 16;
	    keytype = PKCS11Object.AES;
	  } else if (algorithm.equalsIgnoreCase("TlsPremasterSecret")) {
	    /* the rest is as in "Generic" */
	    keytype = PKCS11Object.GENERIC_SECRET;
	  } else if (algorithm.equalsIgnoreCase("RC4")) {
	    keytype = PKCS11Object.RC4;
	  } else {
	    throw new NoSuchAlgorithmException("Unknown algorithm " +
					       algorithm);
	  }

	  // Config or default secret key attributes.
	  HashMap<Integer,Object> attributes = new HashMap<Integer,Object>();
	  attributes.put(PKCS11Object.CLASS,
					  PKCS11Object.SECRET_KEY);	
	  attributes.put(PKCS11Object.KEY_TYPE,
					  keytype);     		
	  attributes.put(PKCS11Object.VALUE_LEN,
					  keyLen);
	  // Configured attributes are added after the defaults and may replace them; the length entry
	  // is checked again in the loop below.
	  if (config != null) {
			attributes.putAll(config.getAttributes("GENERATE",
							PKCS11Object.SECRET_KEY,
							keytype));
	  }

	  // Transfer secret key attributes to arrays.
	  int[] secretKeyTypes = new int[attributes.size()];
	  Object[] secretKeyValues = new Object[attributes.size()];
	  Iterator<Map.Entry<Integer, Object>> it = attributes.entrySet().iterator();
	  for (int i=0; it.hasNext();) {
			Map.Entry<Integer, Object> entry = it.next();
			if (debug != null)
				debug.text(16384L, "ECDHPKCS11KeyAgreement",
							"generateSecret","secret key type = "+entry.getKey().
							intValue()+", value = "+entry.getValue());

			      /* Force the value length for algorithms with a fixed
			         key size; Generic and RC4 keep the configured length
			         as long as it fits the derivable secret. */
			      if (entry.getKey().intValue() == PKCS11Object.VALUE_LEN) {
				if (algorithm.equalsIgnoreCase("Generic") ||
				    algorithm.equalsIgnoreCase("RC4")) {
				  // make sure the configured length does not
				  // exceed the derivable secret length
				  Integer val = (Integer) entry.getValue();
				  // For Generic and RC4 a configured length larger than the derivable secret is
				  // rejected; a length within range is kept.
				  if (val.intValue() > secretLen) {
				    throw new IllegalStateException("Key size is out of range.");
				  }
				  secretKeyTypes[i] = entry.getKey().intValue();
				  secretKeyValues[i++] = entry.getValue();
				} else {
				  // For algorithms of fixed size the length is always reset to keyLen, whatever
				  // the configuration says.
				  secretKeyTypes[i] = PKCS11Object.VALUE_LEN;
				  secretKeyValues[i++] = keyLen;
				}
			      } else {
				secretKeyTypes[i] = entry.getKey().intValue();
				secretKeyValues[i++] = entry.getValue();
			      }
	  }
		// Generate shared secret.
		CK_ECDH1_DERIVE_PARAMS ckParams =
					new CK_ECDH1_DERIVE_PARAMS(CKD_NULL,
					null, publicValue);
		PKCS11Object generatedSecret = session.deriveKey(Token.ECDH1_DERIVE,
					ckParams,
					privateKey.getObject(),
					secretKeyTypes, secretKeyValues);
		return new GeneralKey(session, generatedSecret, algorithm);
	}
}
