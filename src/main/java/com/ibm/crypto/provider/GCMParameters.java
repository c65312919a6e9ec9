/*
 * Holds GCM parameters (IV, optional additional authenticated data and tag length) for the
 * AlgorithmParameters framework. engineInit copies them out of a GCMParameterSpec, and
 * engineGetParameterSpec builds a new spec from the stored values. Encoded forms are not
 * supported, so both byte-array init paths and both encoding methods throw IOException. A tag
 * length of -1 marks it as not set and is reported as 128 bits.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.GCMParameterSpec;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class GCMParameters extends AlgorithmParametersSpi implements
		AESKeyConstants, GCMConstants {
	private byte[] iv;
	private byte[] aad;
	/**
	 * Stays -1 until engineInit sets it from a spec.
	 */
	private int tagLength;
	private static final String[] strings;

	public GCMParameters() {
		this.tagLength = -1;
	}

	protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec)
			throws InvalidParameterSpecException {
		if (!(algorithmParameterSpec instanceof GCMParameterSpec)) {
			throw new InvalidParameterSpecException(strings[0]);
		}

		// IV and AAD are cloned so later changes to the caller's arrays do not alter these
		// parameters; a null AAD leaves the field null.
		this.iv = ((GCMParameterSpec) algorithmParameterSpec)
				.getIV().clone();

		byte[] aad = ((GCMParameterSpec) algorithmParameterSpec).getAAD();

		if (aad != null) {
			this.aad = aad.clone();
		}
		this.tagLength = ((GCMParameterSpec) algorithmParameterSpec).getTLen();
	}

	protected void engineInit(byte[] encodedAlgorithmParameters)
			throws IOException {
		throw new IOException(strings[1]);
	}

	/**
	 * The format string is not read; every format is treated like the default.
	 */
	protected void engineInit(byte[] encodedAlgorithmParameters, String format)
			throws IOException {
		engineInit(encodedAlgorithmParameters);
	}

	protected AlgorithmParameterSpec engineGetParameterSpec(Class c)
			throws InvalidParameterSpecException {
		GCMParameterSpec params;
		// The four branches cover AAD present or absent against tag length set or unset; they
		// differ only in falling back to 128 and in calling setAAD.
		if (GCMParameterSpec.class.isAssignableFrom(c)) {
			if (this.aad == null) {
				if (this.tagLength == -1) {
					return new GCMParameterSpec(128, this.iv);
				}

				params = new GCMParameterSpec(this.tagLength, this.iv);

				params.setAAD(this.aad);
				return params;
			}

			if (this.tagLength == -1) {
				params = new GCMParameterSpec(128, this.iv);

				params.setAAD(this.aad);
				return params;
			}

			params = new GCMParameterSpec(this.tagLength,
					this.iv);

			params.setAAD(this.aad);
			return params;
		}

		throw new InvalidParameterSpecException(strings[0]);
	}

	protected byte[] engineGetEncoded() throws IOException {
		throw new IOException(strings[2]);
	}

	protected byte[] engineGetEncoded(String format) throws IOException {
		return engineGetEncoded();
	}

	protected String engineToString() {
		return null;
	}

	/**
	 * Returns a copy so callers cannot change the stored AAD.
	 */
	protected byte[] getAad() {
		return this.aad.clone();
	}

	// Decodes the class's string table.
	static {
		String[] decoded = new String[3];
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
					key = 1;
					break;
				case 1:
					key = 77;
					break;
				case 2:
					key = 60;
					break;
				case 3:
					key = 92;
					break;
				default:
					key = 44;
				}

				chars[n] = ((char) (ch ^ key));
			}
			String str = new String(chars).intern();
			// Three slots are filled in order 0, 1, 2 before the array is published.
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
