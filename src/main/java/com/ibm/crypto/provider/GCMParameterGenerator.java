/*
 * Produces GCM parameter objects for the AlgorithmParameterGenerator framework. Either engineInit
 * fills a GCMParameterSpec and wraps it in an AlgorithmParameters instance looked up by the
 * algorithm and provider names in the string table. engineGenerateParameters then returns that
 * stored instance. The result is null before any init call, and also when the algorithm lookup
 * fails.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.GCMParameterSpec;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class GCMParameterGenerator extends AlgorithmParameterGeneratorSpi
		implements AESKeyConstants, GCMConstants {
	private AlgorithmParameters parameters;
	private GCMParameterSpec spec;
	private static final String[] strings;

	/**
	 * Returns the object built by the latest engineInit rather than a fresh one, so repeated calls
	 * share it; null before any init.
	 */
	protected AlgorithmParameters engineGenerateParameters() {
		return this.parameters;
	}

	/**
	 * keySize is not read: the spec always uses a 128-bit tag and a 16-byte IV drawn from random,
	 * or from a new SecureRandom when random is null.
	 */
	protected void engineInit(int keySize, SecureRandom random) {
		byte[] counter = new byte[16];
		if (random == null) {
			random = new SecureRandom();
			random.nextBytes(counter);
		} else {
			random.nextBytes(counter);
		}
		GCMParameterSpec spec = new GCMParameterSpec(128, counter);
		this.spec = spec;

		AlgorithmParameters params;
		try {
			params = AlgorithmParameters.getInstance(strings[1], strings[0]);
		} catch (NoSuchAlgorithmException e) {
			this.parameters = null;
			return;
		} catch (NoSuchProviderException ecx) {
			throw new RuntimeException(ecx.getMessage());
		}

		try {
			params.init(spec);
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException(e.getMessage());
		}
		this.parameters = params;
	}

	/**
	 * Accepts only a GCMParameterSpec and uses it as given; random is not read, and a rejected
	 * spec surfaces as InvalidAlgorithmParameterException.
	 */
	protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
			throws InvalidAlgorithmParameterException {
		if (!(spec instanceof GCMParameterSpec)) {
			throw new InvalidAlgorithmParameterException();
		}

		AlgorithmParameters params;
		try {
			params = AlgorithmParameters.getInstance(strings[1], strings[0]);
		} catch (NoSuchAlgorithmException e) {
			this.parameters = null;
			return;
		} catch (NoSuchProviderException ecx) {
			throw new RuntimeException(ecx.getMessage());
		}

		try {
			this.spec = ((GCMParameterSpec) spec);
			params.init(spec);
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException();
		}
		this.parameters = params;
	}

	// Decodes the class's string table.
	static {
		String[] decoded = new String[2];
		String[] target = decoded;
		int i = 0;
		String s = "";
		int j = -1;
		while (true) {
			int m = j;

			char[] chars = s.toCharArray();
			int n = chars.length;

			for (int i1 = 0; n > i1; i1++) {
				char ch = chars[i1];

				int key = 0;
				// Each char is XORed with a five-entry key picked by its index mod 5; j sequences
				// the slots so entry 0 is stored first and entry 1 second, after which the array
				// is published.
				switch ((i1 % 5)) {
				case 0:
					key = 21;
					break;
				case 1:
					key = 118;
					break;
				case 2:
					key = 76;
					break;
				case 3:
					key = 41;
					break;
				default:
					key = 120;
				}

				chars[i1] = ((char) (ch ^ key));
			}
			String str = new String(chars).intern();
			switch (m) {
			case 0:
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
