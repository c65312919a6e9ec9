/*
 * Turns DSA key specifications into this package's DSA key objects and back. Private keys come
 * either from components (x, p, q, g) or from PKCS#8 bytes, and public keys from components (y, p,
 * q, g) or from X.509 bytes. engineGetKeySpec goes the other way, looking up the target spec
 * classes by name. engineTranslateKey combines the two, taking a foreign key's components through
 * engineGetKeySpec and rebuilding it with the matching generate method. All message texts come
 * from a table that the static block fills once when the class loads.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class DSAKeyFactory extends KeyFactorySpi
{
	/**
	 * Filled once by the static block and read by fixed index for class names and messages.
	 */
	private static final String[] lookupStrings;

	static {
		// Same fill order as a 0..10 walk: the first pass writes index 0 and the pass after state
		// 9 writes index 10 and publishes the array.
		String[] decoded = new String[11];
		String[] cursor = decoded;
		int index = 0;
		String chunk = "";
		int state = -1;
		while (true) {
			int previousState = state;
			char[] chars = chunk.toCharArray();
			int len = chars.length;
			char[] alias = chars;
			for (int j = 0; (len = len) > j; ++j) {
				char[] copy = alias;
				int k = j;
				char c = copy[k];
				int mask;
				// Each character is XORed with a mask chosen by its position mod 5; positions 1
				// and 4 share the same value 49 at different offsets.
				switch (j % 5) {
					case 0 :
						mask = 26;
						break;
					case 1 :
						mask = 25;
						break;
					case 2 :
						mask = 49;
						break;
					case 3 :
						mask = 112;
						break;
					default :
						mask = 49;
						break;
				}
				copy[k] = ((char) (c ^ mask));
			}
			String value = new String(alias).intern();
			int finalLength = len;
			switch (previousState) {
				case 0 :
					cursor[index] = value;
					cursor = decoded;
					index = 2;
					chunk = "";
					state = 1;
					continue;
				case 1 :
					cursor[index] = value;
					cursor = decoded;
					index = 3;
					chunk = "";
					state = 2;
					continue;
				case 2 :
					cursor[index] = value;
					cursor = decoded;
					index = 4;
					chunk = "";
					state = 3;
					continue;
				case 3 :
					cursor[index] = value;
					cursor = decoded;
					index = 5;
					chunk = "";
					state = 4;
					continue;
				case 4 :
					cursor[index] = value;
					cursor = decoded;
					index = 6;
					chunk = "";
					state = 5;
					continue;
				case 5 :
					cursor[index] = value;
					cursor = decoded;
					index = 7;
					chunk = "";
					state = 6;
					continue;
				case 6 :
					cursor[index] = value;
					cursor = decoded;
					index = 8;
					chunk = "";
					state = 7;
					continue;
				case 7 :
					cursor[index] = value;
					cursor = decoded;
					index = 9;
					chunk = "";
					state = 8;
					continue;
				case 8 :
					cursor[index] = value;
					cursor = decoded;
					index = 10;
					chunk = "";
					state = 9;
					continue;
				case 9 :
					cursor[index] = value;
					lookupStrings = decoded;
					break;
				default :
					cursor[index] = value;
					cursor = decoded;
					index = 1;
					chunk = "";
					state = 0;
					continue;
			}
			break;
		}
	}

	protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
			throws InvalidKeySpecException {
		try {
			if (!(keySpec instanceof DSAPrivateKeySpec)) {
				if (keySpec instanceof PKCS8EncodedKeySpec) {
					// Encoded bytes go straight to the DSAPrivateKey parser. Its
					// InvalidKeyException is caught by the outer handler and rethrown as
					// InvalidKeySpecException.
					return new DSAPrivateKey(((PKCS8EncodedKeySpec) keySpec)
							.getEncoded());
				}
				throw new InvalidKeySpecException(lookupStrings[10]);
			}
			DSAPrivateKeySpec dsaPriKeySpec = (DSAPrivateKeySpec) keySpec;

			BigInteger p = dsaPriKeySpec.getP();
			BigInteger q = dsaPriKeySpec.getQ();
			BigInteger g = dsaPriKeySpec.getG();
			BigInteger x = dsaPriKeySpec.getX();
			try {
				// The private value x comes first, before the domain parameters.
				return new DSAPrivateKey(x, p, q, g);
			} catch (Exception e) {
			}
			// Reached only when the constructor above threw, in which case the caller gets null
			// instead of an exception.
			return null;
		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException(lookupStrings[9] + e);
		}
	}

	protected PublicKey engineGeneratePublic(KeySpec keySpec)
			throws InvalidKeySpecException {
		try {
			if (!(keySpec instanceof DSAPublicKeySpec)) {
				if (keySpec instanceof X509EncodedKeySpec) {
					return new DSAPublicKey(((X509EncodedKeySpec) keySpec)
							.getEncoded());
				}
				throw new InvalidKeySpecException(lookupStrings[10]);
			}
			DSAPublicKeySpec dsaPubKeySpec = (DSAPublicKeySpec) keySpec;

			BigInteger p = dsaPubKeySpec.getP();
			BigInteger q = dsaPubKeySpec.getQ();
			BigInteger g = dsaPubKeySpec.getG();
			BigInteger y = dsaPubKeySpec.getY();
			try {
				// The public value y comes first, followed by p, q and g.
				return new DSAPublicKey(y, p, q, g);
			} catch (Exception e) {
			}
			return null;
		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException(lookupStrings[9] + e);
		}
	}

	protected KeySpec engineGetKeySpec(Key key, Class keySpec)
			throws InvalidKeySpecException {
		try {
			if ((key instanceof java.security.interfaces.DSAPublicKey)) {
				// The spec classes are resolved by name at run time. isAssignableFrom accepts the
				// named class or any subclass of it as the requested type.
				Class dpks = Class.forName(lookupStrings[3]);
				Class dkes = Class.forName(lookupStrings[1]);
				// The component spec is checked before the encoded one, so a request matching both
				// gets the component form.
				if (dpks.isAssignableFrom(keySpec)) {
					java.security.interfaces.DSAPublicKey dpk = (java.security.interfaces.DSAPublicKey) key;
					DSAParams params = dpk.getParams();

					return new DSAPublicKeySpec(dpk.getY(), params.getP(),
							params.getQ(), params.getG());
				}
				if (dkes.isAssignableFrom(keySpec)) {
					return new X509EncodedKeySpec(key.getEncoded());
				}
				throw new InvalidKeySpecException(lookupStrings[6]);
			}
			// Public keys are handled above, so anything reaching this point must be a DSA private
			// key or it is rejected.
			if (!(key instanceof java.security.interfaces.DSAPrivateKey)) {
				throw new InvalidKeySpecException(lookupStrings[2]);
			}
			Class dpks = Class.forName(lookupStrings[5]);
			Class dkes = Class.forName(lookupStrings[4]);
			if (dpks.isAssignableFrom(keySpec)) {
				java.security.interfaces.DSAPrivateKey dpk = (java.security.interfaces.DSAPrivateKey) key;
				DSAParams params = dpk.getParams();

				return new DSAPrivateKeySpec(dpk.getX(), params.getP(),
						params.getQ(), params.getG());
			}
			if (dkes.isAssignableFrom(keySpec)) {
				return new PKCS8EncodedKeySpec(key.getEncoded());
			}

			throw new InvalidKeySpecException(lookupStrings[6]);
		} catch (ClassNotFoundException e) {
			throw new InvalidKeySpecException(lookupStrings[0]
					+ e.getMessage());
		}
	}

	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		try {
			if ((key instanceof java.security.interfaces.DSAPublicKey)) {
				// Keys already of this package's type are returned unchanged, with no copy made.
				if ((key instanceof DSAPublicKey)) {
					return key;
				}
				// A foreign key is rebuilt from its components. The result can be null if the
				// generate method returns null.
				DSAPublicKeySpec dpks = (DSAPublicKeySpec) engineGetKeySpec(
						key, DSAPublicKeySpec.class);

				return engineGeneratePublic(dpks);
			}
			if (!(key instanceof java.security.interfaces.DSAPrivateKey)) {
				throw new InvalidKeyException(lookupStrings[8]);
			}
			if ((key instanceof DSAPrivateKey)) {
				return key;
			}
			DSAPrivateKeySpec dpks = (DSAPrivateKeySpec) engineGetKeySpec(
					key, DSAPrivateKeySpec.class);

			return engineGeneratePrivate(dpks);
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException(lookupStrings[7] + e.getMessage());
		}
	}
}
