/*
 * Implements HMAC over a digest with a 16-byte block, obtained by name from the string table.
 * engineInit turns the key into inner and outer pads. The inner pad is fed lazily on the first
 * update or at doFinal, tracked by needsInnerPad, so each message after init, reset or doFinal
 * starts with it. engineDoFinal finishes the inner hash, then hashes opad followed by that result.
 * Construction fails with SecurityException when IBMJCE.isVerified rejects the class.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public final class HmacMD2 extends MacSpi implements Cloneable {
	private MessageDigest digest;
	private byte[] ipad;
	private byte[] opad;
	/**
	 * True while ipad has not yet been fed for the current message.
	 */
	private boolean needsInnerPad = true;

	private static final int blockSize = 16;

	private static final int macKeyLength = 16;
	private static final String[] strings;

	public HmacMD2() {
		try {
			this.digest = MessageDigest.getInstance(strings[3], strings[2]);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(e.getMessage());
		}

		this.ipad = new byte[blockSize];
		this.opad = new byte[blockSize];

		if (!IBMJCE.isVerified(getClass())) {
			throw new SecurityException(strings[4]);
		}
	}

	protected int engineGetMacLength() {
		return this.digest.getDigestLength();
	}

	protected void engineInit(Key key, AlgorithmParameterSpec paramSpec)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if ((key == null) || (!(key instanceof SecretKey))) {
			throw new InvalidKeyException(strings[1]);
		}

		byte[] encoded = key.getEncoded();
		if ((encoded == null) || (encoded.length == 0)) {
			throw new InvalidKeyException(strings[0]);
		}
		// a new key starts a new MAC
		engineReset();
		// The reset comes first so that hashing a long key cannot mix with bytes pending from a
		// previous message. A key longer than 16 bytes is replaced by its digest.
		if (encoded.length > blockSize) {
			encoded = this.digest.digest(encoded);
		}

		byte[] padded = null;
		// Shorter keys are zero-padded to 16 bytes, e.g. a 5-byte key gets 11 zero bytes.
		if (encoded.length == blockSize) {
			padded = encoded;
		} else {
			padded = new byte[blockSize];
			System.arraycopy(encoded, 0, padded, 0, encoded.length);
			for (int i = encoded.length; i < blockSize; i++) {
				padded[i] = 0;
			}
		}
		byte[] macKey = padded;

		for (int i = 0; i < blockSize; i++) {
			this.ipad[i] = ((byte) (macKey[i] ^ 0x36));
			this.opad[i] = ((byte) (macKey[i] ^ 0x5C));
		}

		// Clears the working key bytes; when no padded copy was made, macKey and encoded are the
		// same array, so the second loop is skipped.
		for (int i = 0; i < encoded.length; i++) {
			encoded[i] = 0;
		}

		if (macKey != encoded) {
			for (int i = 0; i < macKey.length; i++) {
				macKey[i] = 0;
			}
		}
		encoded = (byte[]) null;
		macKey = (byte[]) null;
	}

	protected void engineUpdate(byte input) {
		if (this.needsInnerPad) {
			this.digest.update(this.ipad);
			this.needsInnerPad = false;
		}
		this.digest.update(input);
	}

	protected void engineUpdate(byte[] input, int offset, int len) {
		if (this.needsInnerPad) {
			this.digest.update(this.ipad);
			this.needsInnerPad = false;
		}

		this.digest.update(input, offset, len);
	}

	/**
	 * With no data fed, ipad is added here so an empty message still gets a full HMAC; otherwise
	 * the flag is set back so the next message restarts with ipad. digest() resets the digest,
	 * leaving it ready for the outer hash.
	 */
	protected byte[] engineDoFinal() {
		if (this.needsInnerPad) {
			this.digest.update(this.ipad);
		} else {
			this.needsInnerPad = true;
		}
		byte[] result = this.digest.digest();
		this.digest.update(this.opad);

		return this.digest.digest(result);
	}

	protected void engineReset() {
		this.digest.reset();
		this.needsInnerPad = true;
	}

	/**
	 * Copies the digest state and both pads so the clone and the original continue independently.
	 */
	public Object clone() {
		HmacMD2 copy = null;
		try {
			copy = (HmacMD2) super.clone();
			copy.digest = ((MessageDigest) this.digest.clone());
			copy.ipad = this.ipad.clone();
			copy.opad = this.opad.clone();
			copy.needsInnerPad = this.needsInnerPad;
		} catch (CloneNotSupportedException e) {
		}
		return copy;
	}

	// Decodes the class's string table.
	static {
		String[] decoded = new String[5];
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
					key = 27;
					break;
				case 1:
					key = 35;
					break;
				case 2:
					key = 102;
					break;
				case 3:
					key = 96;
					break;
				default:
					key = 81;
				}

				chars[n] = ((char) (ch ^ key));
			}
			String str = new String(chars).intern();
			// Five slots are filled in order 0 to 4, then the array is published.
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
				target = decoded;
				i = 4;
				s = "";
				j = 3;
				continue;
			case 3:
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
