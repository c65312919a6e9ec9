/*
 * Generates random HMAC keys as SecretKeySpec objects, 16 bytes long unless engineInit(int, ...)
 * sets a size. A random source given at init is kept. Otherwise the first generateKey obtains one
 * by the algorithm name in the string table, falling back to the default SecureRandom, and keeps
 * it for later keys. Construction fails with SecurityException when IBMJCE.isVerified rejects the
 * class.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class HmacMD2KeyGenerator extends KeyGeneratorSpi {
	private SecureRandom random = null;

	/**
	 * Key length in bytes.
	 */
	private int keySize = 16;
	private static final String[] strings;

	public HmacMD2KeyGenerator() {
		if (!IBMJCE.isVerified(getClass()))
			throw new SecurityException(strings[0]);
	}

	/**
	 * A null source leaves the choice to engineGenerateKey.
	 */
	protected void engineInit(SecureRandom random) {
		this.random = random;
	}

	protected void engineInit(AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidAlgorithmParameterException {
		// Parameter specs are always rejected.
		throw new InvalidAlgorithmParameterException(strings[3]);
	}

	protected void engineInit(int keySize, SecureRandom random) {
		// Converts bits to bytes, rounding up: 128 gives 16 and 100 gives 13.
		this.keySize = ((keySize + 7) / 8);
		engineInit(random);
	}

	protected SecretKey engineGenerateKey() {
		if (this.random == null) {
			try {
				this.random = SecureRandom.getInstance(strings[2]);
			} catch (NoSuchAlgorithmException e) {
				this.random = new SecureRandom();
			}
		}

		byte[] keyData = new byte[this.keySize];
		this.random.nextBytes(keyData);
		return new SecretKeySpec(keyData, strings[1]);
	}

	// Decodes the class's string table.
	static {
		String[] decoded = new String[4];
		String[] target = decoded;
		int i = 0;
		String s = "";
		int j = -1;
		while (true) {
			int k = j;

			char[] chars = s.toCharArray();
			int m = chars.length;

			for (int n = 0; m > n; n++) {
				char ch = chars[n];

				int key = 0;
				switch ((n % 5)) {
				case 0:
					key = 9;
					break;
				case 1:
					key = 100;
					break;
				case 2:
					key = 4;
					break;
				case 3:
					key = 87;
					break;
				default:
					key = 106;
				}

				chars[n] = ((char) (ch ^ key));
			}
			String str = new String(chars).intern();
			// Four slots are filled in order 0 to 3, then the array is published.
			switch (k) {
			case 0:
				target[i] = str;

				target = decoded;
				i = 2;
				s = "";
				j = 1;
				continue;
			case 1:
				target[i] = str;

				target = decoded;
				i = 3;
				s = "";
				j = 2;
				continue;
			case 2:
				target[i] = str;

				strings = target;
				break;
			default:
				target[i] = str;

				target = decoded;
				i = 1;
				s = "";
				j = 0;
				continue;
			}
			break;
		}
	}
}
