/*
 * Implements HMAC (RFC 2104) for the JCE Mac framework on top of a MessageDigest fetched by name
 * from a named provider. engineInit turns the key into 64-byte inner and outer pads. The first
 * update, or engineDoFinal when no data came, feeds the inner pad, and later updates feed the
 * message. engineDoFinal closes the inner hash, then hashes the outer pad followed by that inner
 * hash. innerPending tracks whether the inner pad is still owed; engineReset and engineDoFinal set
 * it back, so the same key can sign many messages.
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

public final class HmacSHA256
	extends MacSpi
	implements Cloneable
{
	/**
	 * One digest serves every pass: hashing long keys, the running inner hash, and the outer hash.
	 */
	private MessageDigest digest;

	/**
	 * Padded key XOR 0x36; it lives as long as the key, so resets need not rebuild it.
	 */
	private byte ipad[];

	private byte opad[];

	/**
	 * True while the current MAC has not yet pushed ipad into digest, so the pad is added lazily
	 * on the first data.
	 */
	private boolean innerPending;

	private static final int BLOCK_SIZE = 64;

	/**
	 * Filled once by the static block; the entries serve as the digest name, the provider name and
	 * exception messages.
	 */
	private static final String strings[];

	static
	{
		String as[] = new String[5];
		int i = 0;
		String s = "";
		String as1[] = as;
		int j = 0 - 1;
		// j steers each pass: slot 0 is filled first, then 1, 2 and 3, and the loop ends after
		// slot 4.
		do
		{
			char ac[] = s.toCharArray();
			int l = ac.length;
			for(int k = 0; l > k; k++)
			{
				int i1 = k % 5;
				int j1 = 13;
				switch(i1)
				{
				case 0:
					j1 = 115;
					break;

				case 1:
					j1 = 74;
					break;

				case 2:
					j1 = 62;
					break;

				case 3:
					j1 = 72;
					break;

				case 4:
					j1 = 13;
					break;
				}
				ac[k] = (char)(ac[k] ^ j1);
			}

			s = (new String(ac)).intern();
			switch(j)
			{
			case 0:
				as1[i] = s;
				as1 = as;
				i = 2;
				s = "";
				j = 1;
				continue;

			case 1:
				as1[i] = s;
				as1 = as;
				i = 3;
				s = "";
				j = 2;
				continue;

			case 2:
				as1[i] = s;
				as1 = as;
				i = 4;
				s = "";
				j = 3;
				continue;

			case 3:
				as1[i] = s;
				break;

			default:
				as1[i] = s;
				as1 = as;
				i = 1;
				s = "";
				j = 0;
				continue;
			}
			break;
		} while(true);
		strings = as;
	}

	public HmacSHA256()
		throws NoSuchAlgorithmException
	{
		innerPending = true;
		try
		{
			// Lookup failures are rethrown as an unchecked RuntimeException with only the message.
			digest = MessageDigest.getInstance(strings[0], strings[2]);
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		catch(NoSuchProviderException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		ipad = new byte[BLOCK_SIZE];
		opad = new byte[BLOCK_SIZE];
		if(!IBMJCE.isVerified(getClass()))
			throw new SecurityException(strings[1]);
		else
			return;
	}

	@Override
	protected int engineGetMacLength()
	{
		return digest.getDigestLength();
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		byte keyBytes[];
		byte paddedKey[];
		int i;
		// params is never read. Only the encoded bytes of a SecretKey matter, and a null or empty
		// encoding is rejected.
		if(key == null || !(key instanceof SecretKey))
			throw new InvalidKeyException(strings[4]);
		keyBytes = key.getEncoded();
		if(keyBytes == null || keyBytes.length == 0)
			throw new InvalidKeyException(strings[3]);
		// a new key starts a new MAC
		engineReset();
		// A key longer than a block is replaced by its hash before padding; digest is free here
		// because engineReset just cleared it.
		if(keyBytes.length > BLOCK_SIZE)
			keyBytes = digest.digest(keyBytes);
		// A key of exactly 64 bytes is used in place; a shorter one is copied into a zeroed block,
		// e.g. 20 key bytes followed by 44 zeros.
		paddedKey = ((keyBytes.length != BLOCK_SIZE) ? null : keyBytes);
		if(paddedKey == null)
		{
			paddedKey = new byte[BLOCK_SIZE];
			System.arraycopy(keyBytes, 0, paddedKey, 0, keyBytes.length);
			for(i = keyBytes.length; i < BLOCK_SIZE; paddedKey[i++] = 0) { }
		}
		for(int j = 0; j < BLOCK_SIZE; j++)
		{
			ipad[j] = (byte)(paddedKey[j] ^ 0x36);
			opad[j] = (byte)(paddedKey[j] ^ 0x5c);
		}

		// Wipes the key copy. When paddedKey is that same array it is cleared too, which is why
		// the second wipe is skipped then.
		for(int l = 0; l < keyBytes.length; l++)
			keyBytes[l] = 0;

		if(paddedKey != keyBytes)
		{
			for(int k = 0; k < paddedKey.length; k++)
				paddedKey[k] = 0;
		}
	}

	@Override
	protected void engineUpdate(byte input)
	{
		if(innerPending)
		{
			digest.update(ipad);
			innerPending = false;
		}
		digest.update(input);
	}

	@Override
	protected void engineUpdate(byte input[], int offset, int len)
	{
		if(innerPending)
		{
			digest.update(ipad);
			innerPending = false;
		}
		digest.update(input, offset, len);
	}

	@Override
	protected byte[] engineDoFinal()
	{
		// With no data, the pad is fed here so an empty message still hashes ipad; otherwise the
		// flag is re-armed for the next MAC.
		if(innerPending)
			digest.update(ipad);
		else
			innerPending = true;
		// digest() yields H(ipad || message) and resets, leaving the digest ready for H(opad ||
		// innerHash).
		byte innerHash[] = digest.digest();
		digest.update(opad);
		return digest.digest(innerHash);
	}

	@Override
	protected void engineReset()
	{
		// Only partial data is dropped; the pads stay, so the key stays in effect.
		digest.reset();
		innerPending = true;
	}

	@Override
	public Object clone()
	{
		HmacSHA256 copy = null;
		try
		{
			// The digest and pad arrays are cloned so the copy can carry on the same partial MAC
			// independently of this one.
			copy = (HmacSHA256)super.clone();
			copy.digest = (MessageDigest)digest.clone();
			copy.ipad = ipad.clone();
			copy.opad = opad.clone();
			copy.innerPending = innerPending;
		}
		catch(CloneNotSupportedException e) { }
		return copy;
	}
}
