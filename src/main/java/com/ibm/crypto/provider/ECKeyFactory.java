/*
 * Builds EC private and public key objects from key specs for the key-factory service. Encoded
 * PKCS#8 or X.509 bytes, or a scalar or point together with its curve parameters, are passed to
 * the ECPrivateKey or ECPublicKey constructors. Any InvalidKeyException or
 * InvalidParameterSpecException from those constructors is rethrown as InvalidKeySpecException
 * with the same message. Turning keys back into specs and translating keys are not supported.
 * Messages come from a string table built once when the class loads.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class ECKeyFactory extends KeyFactorySpi {

	@Override
	protected PrivateKey engineGeneratePrivate(final KeySpec keySpec)
			throws InvalidKeySpecException
	{
		try {
			// Any spec type other than PKCS8EncodedKeySpec or ECPrivateKeySpec falls through to
			// the final branch and is rejected with InvalidKeySpecException.
			if (keySpec instanceof PKCS8EncodedKeySpec) {
				byte[] data = ((PKCS8EncodedKeySpec) keySpec).getEncoded();
				return new ECPrivateKey(data);
			} else if (keySpec instanceof ECPrivateKeySpec) {
				ECParameterSpec params = ((ECPrivateKeySpec) keySpec)
						.getParams();
				BigInteger s = ((ECPrivateKeySpec) keySpec).getS();
				// The scalar and its parameters are checked by the constructor, not here; its
				// failures are converted in the catch blocks below.
				return new ECPrivateKey(s, params);
			} else {
				throw new InvalidKeySpecException(strings[1]);
			}
		} catch (InvalidKeyException ike) {
			// Convert exceptions to InvalidKeySpecException.
			throw new InvalidKeySpecException(ike.getMessage());
		} catch (InvalidParameterSpecException ipse) {
			// Convert exceptions to InvalidKeySpecException.
			throw new InvalidKeySpecException(ipse.getMessage());
		}
	}

	@Override
	protected PublicKey engineGeneratePublic(final KeySpec keySpec)
			throws InvalidKeySpecException
	{
		try {
			// Mirrors the private path: X.509 bytes, or an ECPublicKeySpec point W with its
			// parameters.
			if (keySpec instanceof X509EncodedKeySpec) {
				byte[] data = ((X509EncodedKeySpec) keySpec).getEncoded();
				return new ECPublicKey(data);
			} else if (keySpec instanceof ECPublicKeySpec) {
				ECParameterSpec params = ((ECPublicKeySpec) keySpec)
						.getParams();
				ECPoint p = ((ECPublicKeySpec) keySpec).getW();
				return new ECPublicKey(p, params);
			} else {
				throw new InvalidKeySpecException(strings[1]);
			}
		} catch (InvalidKeyException ike) {
			// Convert exceptions to InvalidKeySpecException.
			throw new InvalidKeySpecException(ike.getMessage());
		} catch (InvalidParameterSpecException ipse) {
			// Convert exceptions to InvalidKeySpecException.
			throw new InvalidKeySpecException(ipse.getMessage());
		}
	}

	@Override
	protected KeySpec engineGetKeySpec(final Key key,
			final Class keySpec) throws InvalidKeySpecException
	{
		// This is an unchecked exception, so a caller that catches only the declared
		// InvalidKeySpecException will not handle it.
		throw new UnsupportedOperationException(strings[2]);
	}

	@Override
	protected Key engineTranslateKey(final Key key) throws InvalidKeyException
	{
		throw new UnsupportedOperationException(strings[0]);
	}

	private static final String[] strings;
	static
	{
		final String[] encoded = { "", "", "" };
		final String[] table = new String[encoded.length];
		// Decrypting static strings
		for (int index = 0; index < table.length; index++) {
			// Each character is XORed with a mask picked by its position modulo 5, so the masks
			// repeat every five characters; applying the same masks a second time restores the
			// input.
			char[] chars = encoded[index].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 5) {
				case 0:
					mask = 109;
					break;
				case 1:
					mask = 52;
					break;
				case 2:
					mask = 52;
					break;
				case 3:
					mask = 1;
					break;
				default:
					mask = 1;
					break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			// Interning makes equal entries share one String instance.
			table[index] = new String(chars).intern();
		}
		strings = table;
	}
}
