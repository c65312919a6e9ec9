package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * This class implements the Diffie-Hellman key factory of the IBMJCE.
 */

public final class DHKeyFactory extends KeyFactorySpi {

	private static final String[] strings;

	// Decodes the message table.
	static {
		String[] s = new String[10];
		int l;
		int i = 0;
		String sa = "";
		for(int j=-1;;){
			l=j;
			char[] ac = sa.toCharArray();
			for(int k=0;ac.length>k;k++)ac[k]^=(k%5==0?(char)46:k%5==1?(char)124:k%5==2?(char)94:k%5==3?(char)109:(char)17);
			String decoded = new String(ac).intern();
			switch(l){
				case 0:
					s[i]=decoded;
					i=2;
					sa="";
					j=1;
				continue;
				case 1:
					s[i]=decoded;
					i=3;
					sa="";
					j=2;
				continue;
				case 2:
					s[i]=decoded;
					i=4;
					sa="";
					j=3;
				continue;
				case 3:
					s[i]=decoded;
					i=5;
					sa="";
					j=4;
				continue;
				case 4:
					s[i]=decoded;
					i=6;
					sa="";
					j=5;
				continue;
				case 5:
					s[i]=decoded;
					i=7;
					sa="";
					j=6;
				continue;
				case 6:
					s[i]=decoded;
					i=8;
					sa="";
					j=7;
				continue;
				case 7:
					s[i]=decoded;
					i=9;
					sa="";
					j=8;
				continue;
				case 8:s[i]=decoded;break;
				default:s[i]=decoded;i=1;sa="";j=0;continue;
			}
			break;
	    }
	strings = s;
	}

    public DHKeyFactory() {
	if (!IBMJCE.isVerified(getClass()))
	    throw new SecurityException(strings[7]);
    }

    /**
     * Generates a public key object from the provided key specification
     * (key material).
     *
     * @param keySpec  the specification (key material) of the public key
     * @return the public key
     * @throws InvalidKeySpecException
     *         if the given key specification is inappropriate for this key
     *         factory to produce a public key.
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
    throws InvalidKeySpecException {

	try {
	    if (keySpec instanceof DHPublicKeySpec) {
		DHPublicKeySpec dhPubKeySpec = (DHPublicKeySpec) keySpec;
		return new DHPublicKey(dhPubKeySpec.getY(),
				       dhPubKeySpec.getP(),
				       dhPubKeySpec.getG());
	    } else if (keySpec instanceof X509EncodedKeySpec) {
		return new DHPublicKey(
		((X509EncodedKeySpec) keySpec).getEncoded());
	    }
	    throw new InvalidKeySpecException(strings[0]);
	} catch (java.security.InvalidKeyException e) {
	    throw new InvalidKeySpecException(strings[0]);
	}
    }

    /**
     * Generates a private key object from the provided key specification
     * (key material).
     *
     * @param keySpec  the specification (key material) of the private key
     * @return the private key
     * @throws InvalidKeySpecException
     *         if the given key specification is inappropriate for this key
     *         factory to produce a private key.
     */
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
    throws InvalidKeySpecException {

	try {

	    if (keySpec instanceof DHPrivateKeySpec) {

		DHPrivateKeySpec dhPrivKeySpec = (DHPrivateKeySpec) keySpec;
		return new DHPrivateKey(dhPrivKeySpec.getX(),
					dhPrivKeySpec.getP(),
					dhPrivKeySpec.getG());

	    } else if (keySpec instanceof PKCS8EncodedKeySpec) {

		return new DHPrivateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());

	    }

	    throw new InvalidKeySpecException(strings[0]);

	} catch (java.security.InvalidKeyException eInvalidKey) {

	    throw new InvalidKeySpecException(strings[0]);

	}

    }

    /**
     * Returns a specification (key material) of the given key object.
     * <code>keySpec</code> identifies the specification class in which
     * the key material should be returned.
     *
     * @param key the key
     * @param keySpec the specification class in which
     * the key material should be returned
     * @return the underlying key specification (key material) in an instance
     * of the requested specification class.
     * @throws InvalidKeySpecException
     *         if the requested key specification is inappropriate for the
     *         given key, or the given key is neither a Diffie-Hellman public
     *         nor private key.
     */
    protected KeySpec engineGetKeySpec(Key key, Class keySpec)
    throws InvalidKeySpecException {

	try {

	    if (key instanceof javax.crypto.interfaces.DHPublicKey) {

		Class plainSpecClass = Class.forName(strings[6]);
		Class encodedSpecClass = Class.forName(strings[4]);

		if (plainSpecClass.isAssignableFrom(keySpec)) {

		    javax.crypto.interfaces.DHPublicKey dhKey = (javax.crypto.interfaces.DHPublicKey) key;
		    DHParameterSpec dhPSpec = dhKey.getParams();
		    return new DHPublicKeySpec(dhKey.getY(),
					       dhPSpec.getP(),
					       dhPSpec.getG());
		} else if (encodedSpecClass.isAssignableFrom(keySpec)) {
		    return new X509EncodedKeySpec(key.getEncoded());
		}

		throw new InvalidKeySpecException(strings[0]);

	    } else if (key instanceof javax.crypto.interfaces.DHPrivateKey) {

		Class plainSpecClass = Class.forName(strings[3]);
		Class encodedSpecClass = Class.forName(strings[2]);

		if (plainSpecClass.isAssignableFrom(keySpec)) {

		    javax.crypto.interfaces.DHPrivateKey dhKey = (javax.crypto.interfaces.DHPrivateKey) key;
		    DHParameterSpec dhPSpec = dhKey.getParams();
		    return new DHPrivateKeySpec(dhKey.getX(),
						dhPSpec.getP(),
						dhPSpec.getG());

		} else if (encodedSpecClass.isAssignableFrom(keySpec)) {

		    return
		new PKCS8EncodedKeySpec(key.getEncoded());

		}

		throw new InvalidKeySpecException(strings[0]);

	    } else {

		throw new InvalidKeySpecException(strings[1]);

	    }

	} catch (ClassNotFoundException cnfe) {

	    throw new InvalidKeySpecException(strings[5] + cnfe.getMessage());

	}

    }

    /**
     * Translates a key object, whose provider may be unknown or potentially
     * untrusted, into a key object of this key factory.
     *
     * @param key the key whose provider is unknown or untrusted
     * @return the translated key
     * @throws InvalidKeyException
     *         if the given key cannot be processed by
     *         this key factory.
     */
    protected Key engineTranslateKey(Key key)
    throws InvalidKeyException {

	try {

	    if (key instanceof javax.crypto.interfaces.DHPublicKey) {

		if ( key instanceof DHPublicKey )
		return key;

		DHPublicKeySpec pvtSpec = (DHPublicKeySpec)
		engineGetKeySpec(key,DHPublicKeySpec.class);

		return engineGeneratePublic(pvtSpec);

	    } else if (key instanceof javax.crypto.interfaces.DHPrivateKey) {

		if ( key instanceof DHPrivateKey )
		return key;

		DHPrivateKeySpec pvtSpec = (DHPrivateKeySpec)
		engineGetKeySpec(key,DHPrivateKeySpec.class);

		return engineGeneratePrivate(pvtSpec);

	    }  else {
		throw new InvalidKeyException(strings[9]);
	    }


	} catch (InvalidKeySpecException ikse) {
	    throw new InvalidKeyException(strings[8]);
	}

    }

}
