/*
 * Represents a Diffie-Hellman public key (value y with prime p, generator g and an optional
 * private value length) and converts it to and from a DER structure of the form SEQUENCE {
 * SEQUENCE { OID, SEQUENCE { p, g, [length] } }, BIT STRING }. The component constructors build
 * the DER INTEGER for y in key and then fill the encodedKey cache through getEncoded. The
 * byte-array constructor parses that structure, recovers y from the bit string through
 * decodePublicValue, and keeps a copy of the input as the cache. Equality and hashing both work on
 * the encoded bytes.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.spec.DHParameterSpec;

class DHPublicKey implements PublicKey, javax.crypto.interfaces.DHPublicKey, Serializable
{
	/**
	 * Fixed stream identifier, so serialized forms stay compatible as long as this value is
	 * unchanged.
	 */
	static final long serialVersionUID = 2607870640963059136L;
	private BigInteger publicValue;
	/**
	 * DER INTEGER encoding of publicValue; this is what goes into the BIT STRING of the encoding.
	 */
	private byte[] key;
	/**
	 * Cached full encoding, built lazily by getEncoded and never handed out directly.
	 */
	private byte[] encodedKey;
	private BigInteger prime;
	private BigInteger generator;
	/**
	 * Zero means no length was given, and the optional third parameter integer is then left out of
	 * the encoding, the parameter spec and toString.
	 */
	private int privateValueLength;
	/**
	 * Components used to build the algorithm OID written by getEncoded.
	 */
	private int[] DH_data = {};
	/**
	 * Message, format and algorithm texts, filled once by the static block and read by fixed
	 * index.
	 */
	private static final String[] lookupStrings;

	static {
		// Fills the 15 slots in order: the first pass (state -1) takes the default branch and
		// writes index 0, and each case k then writes index k+1. Case 13 writes index 14,
		// publishes the array and leaves the loop.
		String[] decoded = new String[15];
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
				// Each character is XORed with one of five masks chosen by its position mod 5, so
				// positions 0 and 5 share a mask.
				switch (j % 5) {
					case 0 :
						mask = 61;
						break;
					case 1 :
						mask = 88;
						break;
					case 2 :
						mask = 41;
						break;
					case 3 :
						mask = 68;
						break;
					default :
						mask = 2;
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
					cursor = decoded;
					index = 11;
					chunk = "";
					state = 10;
					continue;
				case 10 :
					cursor[index] = value;
					cursor = decoded;
					index = 12;
					chunk = "";
					state = 11;
					continue;
				case 11 :
					cursor[index] = value;
					cursor = decoded;
					index = 13;
					chunk = "";
					state = 12;
					continue;
				case 12 :
					cursor[index] = value;
					cursor = decoded;
					index = 14;
					chunk = "";
					state = 13;
					continue;
				case 13 :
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

	/**
	 * Passes a length of 0, so no private value length is recorded or encoded.
	 */
	public DHPublicKey(BigInteger y, BigInteger p, BigInteger g) throws InvalidKeyException {
		this(y, p, g, 0);
	}

	public DHPublicKey(BigInteger y, BigInteger p, BigInteger g, int length) throws InvalidKeyException {
		publicValue = y;
		prime = p;
		generator = g;
		privateValueLength = length;
		try {
			key = new DerValue(DerValue.tag_Integer, publicValue.toByteArray())
					.toByteArray();
			// encodedKey is still null here, so getEncoded builds and caches the encoding at
			// construction time.
			encodedKey = getEncoded();
		} catch (IOException e) {
			throw new InvalidKeyException(lookupStrings[12]);
		}
	}

	public DHPublicKey(byte[] encoded) throws InvalidKeyException {
		DerValue value = null;
		DerValue algorithm = null;

		ByteArrayInputStream input = new ByteArrayInputStream(encoded);

		try {
			value = new DerValue(input);
			if (value.getTag() != DerValue.tag_Sequence) {
				throw new InvalidKeyException(lookupStrings[6]);
			}
			// The first element of the outer sequence must itself be a sequence holding the OID
			// and the parameters.
			algorithm = value.getData().getDerValue();
			if (algorithm.getTag() != DerValue.tag_Sequence) {
				throw new InvalidKeyException(lookupStrings[4]);
			}
			DerInputStream paramStream = algorithm.toDerInputStream();

			// The OID is read only to move past it, and its value is not checked.
			paramStream.getOID();
			if (paramStream.available() == 0) {
				throw new InvalidKeyException(lookupStrings[10]);
			}

			DerValue params = paramStream.getDerValue();

			if (params.getTag() == DerValue.tag_Null) {
				throw new InvalidKeyException(lookupStrings[8]);
			}
			if (params.getTag() != DerValue.tag_Sequence) {
				throw new InvalidKeyException(lookupStrings[7]);
			}
			// Rewinds the parameter stream before reading p and g from the start.
			params.getData().reset();

			prime = params.getData().getInteger();
			generator = params.getData().getInteger();
			// A third integer is optional. BigInteger.intValue keeps only its low 32 bits.
			if (params.getData().available() != 0) {
				privateValueLength = params.getData().getInteger().intValue();
			}
			// Any data after the optional length is rejected.
			if (params.getData().available() != 0) {
				throw new InvalidKeyException(lookupStrings[5]);
			}
			key = value.getData().getBitString();

			decodePublicValue();

			// Trailing data after the bit string is rejected, so only one complete key is
			// accepted.
			if (value.getData().available() != 0) {
				throw new InvalidKeyException(lookupStrings[11]);
			}
			// Copies the input so that later changes by the caller do not alter the cached
			// encoding.
			encodedKey = encoded.clone();
		} catch (NumberFormatException e) {
			throw new InvalidKeyException(lookupStrings[9]);
		} catch (IOException e) {
			throw new InvalidKeyException(e.toString());
		}
	}

	public String getFormat() {
		return lookupStrings[13];
	}

	public String getAlgorithm() {
		return lookupStrings[14];
	}

	/**
	 * Synchronized so that concurrent callers do not build the cache at the same time. A clone is
	 * returned so callers cannot change the cached bytes.
	 */
	public synchronized byte[] getEncoded() {
		if (encodedKey == null) {
			try {
				DerOutputStream algorithm = new DerOutputStream();

				algorithm.putOID(new ObjectIdentifier(DH_data));
				DerOutputStream parms = new DerOutputStream();

				parms.putInteger(prime);
				parms.putInteger(generator);

				// Matches the decoder, which reads the third integer only when it is present.
				if (privateValueLength != 0) {
					parms.putInteger(BigInteger.valueOf(privateValueLength));
				}
				algorithm.putDerValue(new DerValue(DerValue.tag_Sequence, parms
						.toByteArray()));
				DerOutputStream info = new DerOutputStream();
				info.write(DerValue.tag_Sequence, algorithm);
				info.putBitString(key);

				DerOutputStream orig = new DerOutputStream();
				orig.write(DerValue.tag_Sequence, info);
				encodedKey = orig.toByteArray();
			} catch (IOException e) {
				return null;
			}
		}
		// On an IOException this method returns null, and the constructor would then store null.
		return encodedKey.clone();
	}

	public BigInteger getY() {
		return publicValue;
	}

	public DHParameterSpec getParams() {
		if (privateValueLength != 0) {
			return new DHParameterSpec(prime, generator, privateValueLength);
		}
		return new DHParameterSpec(prime, generator);
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer(lookupStrings[0]
				+ publicValue.toString() + "\n" + lookupStrings[3]
				+ prime.toString() + "\n" + lookupStrings[2]
				+ generator.toString());

		if (privateValueLength != 0) {
			buffer.append(lookupStrings[1] + privateValueLength);
		}
		return buffer.toString();
	}

	/**
	 * Parses the bit-string contents as a DER INTEGER and sets y, so key must be filled first.
	 */
	private void decodePublicValue() throws InvalidKeyException {
		try {
			publicValue = new DerInputStream(key).getInteger();
		} catch (IOException e) {
			throw new InvalidKeyException(e.toString());
		}
	}

	/**
	 * Weights each signed byte by its index, starting at 1. For example, bytes {0x30, 0x05, 0x02}
	 * give 5*1 + 2*2 = 9, and a byte such as 0x82 adds -126*i.
	 */
	public int hashCode() {
		int retval = 0;
		byte[] data = getEncoded();

		for (int i = 1; i < data.length; ++i) {
			retval += data[i] * i;
		}
		return retval;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof PublicKey)) {
			return false;
		}
		// Any PublicKey with identical encoded bytes is equal, even one from another
		// implementation.
		return Arrays.equals(getEncoded(), ((PublicKey) obj).getEncoded());
	}
}
