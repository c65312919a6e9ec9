/*
 * Implements a Blowfish cipher service with an 8-byte block by placing a BlowfishEngine inside a
 * mode engine (ECB, CBC, CFB, OFB, PCBC, CTS or counter) and optionally adding a padding object.
 * The constructors and engineSetMode/engineSetPadding choose the mode and padding. An engineInit
 * overload then clears buffering and initialises the engine with the key and, outside ECB, an IV.
 * engineUpdate passes only whole units to the engine and keeps the rest in an internal buffer.
 * engineDoFinal joins that buffer with the last input, pads or unpads it, runs the engine's final
 * call and resets state; wrap and unwrap route key encodings through engineDoFinal.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

final public class BlowfishCipher
									extends CipherSpi
									implements KeyAgreementMarker
 {
	/**
	 * Holds input bytes not yet passed to the engine; both constructors size it to two blocks (16
	 * bytes).
	 */
	private byte[]		buffer = null;
	/**
	 * blockSize is the unit engineUpdate feeds the engine: 8, or the segment byte count parsed for
	 * CFB/OFB. reserve is the number of bytes that update holds back (9 in counter mode).
	 * padRemaining counts the bytes left to the next 8-byte boundary for segment sizes below 8;
	 * init and final reset it to 8.
	 */
	private int			blockSize = 0,
						bufferedLength = 0,
						reserve = 0,
						padRemaining = 8;
	/**
	 * Null skips padding entirely, while any non-null object is used for output sizing, final
	 * padding and, when decrypting, unpadding.
	 */
	private Padding		padding = null;
	private BlockEngine engine = null;
	private int			modeId;
	/**
	 * Chooses between the engine's decrypt and encrypt calls; the init methods force it to false
	 * in CTS mode.
	 */
	private boolean		decrypting = false;

	// Modes that BlowfishCipher supports.

	private static final int	modeEcb	= 0,
								modeCbc	= 1,
								modeCfb	= 2,
								modeOfb	= 3,
								modePcbc= 4,
								modeCts	= 5,
								modeCtr = 6;

	/**
	 * The raw Blowfish block engine that every mode engine built here is given.
	 */
	private BlockEngine baseEngine;

	/**
	 * Exception messages are looked up by index in this table, which the static initializer fills.
	 */
	static final private String[]	strings;

	static
	{
		String[]	encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""
		};
		// One slot for each of the 38 entries in the encoded table.
		String[]	t = new String[38];

		// Each message is stored XOR-masked with a repeating five-value key.
		for (int slot = 0; slot < encoded.length; slot++)
		{
			char[] chars = encoded[slot].toCharArray();
			for (int charnum = 0; charnum < chars.length; charnum++)
			{
				int mask;
				// The value XORed into each character depends on its position modulo 5, so the
				// same five values repeat every five characters.
				switch (charnum % 5)
				{
					case 0:
						mask = 88;
						break;
					case 1:
						mask = 49;
						break;
					case 2:
						mask = 17;
						break;
					case 3:
						mask = 121;
						break;
					default:
						mask = 85;
						break;
				}
				chars[charnum] = (char) (chars[charnum] ^ mask);
			}
			// Interned, so equal entries share one String instance.
			t[slot] = new String(chars).intern();
		}
		strings = t;
	}

	/**
	 * Default setup is ECB mode with a NoPadding object.
	 */
	public BlowfishCipher()
	 {
		// The class must pass IBMJCE.isVerified before any setup is done; otherwise construction
		// fails.
		if (!IBMJCE.isVerified(this.getClass()))
			throw new SecurityException(strings[19]);

		try
		 {
			createBaseEngine();
			blockSize = 8;
			buffer = new byte[blockSize * 2];
			modeId = modeEcb;
			ECBEngine ee = new ECBEngine();
			ee.setBlockEngine(baseEngine);
			engine = ee;
			padding = new NoPadding();
		 }
		catch (NoSuchAlgorithmException _e) {}
	 }

	/**
	 * A mode equal to table entry 1 is wired as ECB directly, and any other mode goes through
	 * engineSetMode, which may change blockSize.
	 */
	public BlowfishCipher(String mode, String pad)
						throws NoSuchAlgorithmException, NoSuchPaddingException
	 {
		if (!IBMJCE.isVerified(this.getClass()))
			throw new SecurityException(strings[19]);

		createBaseEngine();
		blockSize = 8;
		buffer = new byte[blockSize * 2];
		if (mode.equalsIgnoreCase(strings[1]))
		 {
			modeId = modeEcb;
			ECBEngine ee = new ECBEngine();
			ee.setBlockEngine(baseEngine);
			engine = ee;
		 }
		else
			engineSetMode(mode);

		// The padding is set after the mode so that engineSetPadding can reject padding for CTS
		// and counter modes using modeId.
		if (pad.equalsIgnoreCase(strings[26]))
			padding = new NoPadding();
		else
			engineSetPadding(pad);
	 }

	private void createBaseEngine()
	 {
		baseEngine = new BlowfishEngine();
	 }

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	 {
		if (mode == null)
			throw new NoSuchAlgorithmException(strings[10]);

		// Uppercasing with Locale.ENGLISH keeps mode matching independent of the default locale.
		String uMode = mode.toUpperCase(Locale.ENGLISH);
		// A match with table entry 1 returns without changing the current engine.
		if (uMode.equals(strings[1]))
			return;

		if (uMode.equals(strings[9]))
		 {
			modeId = modeCbc;
			CBCEngine ce = new CBCEngine();
			ce.setBlockEngine(baseEngine);
			engine = ce;
		 }
		else
		 if (uMode.equals(strings[8]))
		 {
			modeId = modeCtr;
			engine = new CounterEngine(baseEngine);
			// Counter mode holds back 9 bytes during update and clears any padding.
			reserve = 9;
			padding = null;
		 }
		else
		 if (uMode.startsWith(strings[7]))
		 {
			modeId = modeCfb;
			// For CFB and OFB the name is matched by prefix, and the digits after the prefix in
			// the original string set the segment size in bytes.
			blockSize = parseBits(mode, strings[7].length(), 8);
			CFBEngine ce = new CFBEngine(blockSize);
			ce.setBlockEngine(baseEngine);
			engine = ce;
		 }
		else
		 if (uMode.startsWith(strings[6]))
		 {
			modeId = modeOfb;
			blockSize = parseBits(mode, strings[6].length(), 8);
			OFBEngine oe = new OFBEngine(blockSize);
			oe.setBlockEngine(baseEngine);
			engine = oe;
		 }
		else
		 if (uMode.equals(strings[5]))
		 {
			modeId = modePcbc;
			PCBCEngine pe = new PCBCEngine();
			pe.setBlockEngine(baseEngine);
			engine = pe;
		 }
		else
		 if (uMode.equals(strings[4]))
		 {
			modeId = modeCts;
			CTSEngine te = new CTSEngine();
			te.setBlockEngine(baseEngine);
			engine = te;
		 }
		else
			throw new NoSuchAlgorithmException(strings[3] + mode + strings[2]);
	 }

	/**
	 * Converts an optional bit suffix to bytes. For example, "16" gives 2 and a missing suffix
	 * gives defBytes (8); "12" fails because it is not a multiple of 8, and "128" fails because 16
	 * bytes exceeds 8.
	 */
	private static int parseBits(String str, int offset, int defBytes)
									throws NoSuchAlgorithmException
	{
		// The bit count after the mode name must be a multiple of 8 and fit the default size.
		int bits;
		int bytes = defBytes;
		if (str.length() > offset)
		 {
			try
			 {
				bits = Integer.valueOf(str.substring(offset)).intValue();
				bytes = bits >> 3;
			 }
			catch (NumberFormatException e)
			 {
				throw new NoSuchAlgorithmException(strings[21] + str + strings[20]);
			 }

			if (bits % 8 != 0 || bytes > defBytes)
				throw new NoSuchAlgorithmException(strings[22] + str);
		 }

		return bytes;
	}

	/**
	 * Entry 25 removes padding and entry 24 selects PKCS5Padding over 8 bytes. Entry 26 leaves the
	 * current padding object in place, except that CTS and counter modes clear it and throw.
	 */
	protected void engineSetPadding(String pad) throws NoSuchPaddingException
	 {
		if (pad == null)
			throw new NoSuchPaddingException(strings[27]);

		if (pad.equalsIgnoreCase(strings[25]))
			padding = null;
		else
		 if (pad.equalsIgnoreCase(strings[24]))
			padding = new PKCS5Padding(8);
		else
		 if (pad.equalsIgnoreCase(strings[26]))
		 {
			if (engine != null && (modeId == modeCts || modeId == modeCtr))
			 {
				padding = null;
				throw new NoSuchPaddingException(((modeId==modeCts)?strings[4]:strings[8]) + strings[29]);
			 }
		 }
		else
			throw new NoSuchPaddingException(strings[28] + pad + strings[20]);
	 }

	/**
	 * Always reports 8, even when CFB/OFB uses a smaller segment.
	 */
	protected int engineGetBlockSize()
	 {
		return 8;
	 }

	/**
	 * In segment modes this rounds up to the next 8-byte boundary measured from padRemaining. For
	 * example, padRemaining 8 and total 13 give 13+8-5=16, while a total of 5 gives 8. Decryption,
	 * and no padding at all, return the raw total.
	 */
	protected int engineGetOutputSize(int inputLen)
	 {
		int outputSize = bufferedLength + inputLen;
		if (padding == null)
			return outputSize;
		else
			if (decrypting)
				return outputSize;

		if (blockSize != 8)
		 {
			if (outputSize < padRemaining)
				return padRemaining;
			else
				return outputSize + 8 - (outputSize - padRemaining) % 8;
		 }
		else
			return outputSize + padding.padLength(outputSize);
	 }

	protected byte[] engineGetIV()
	 {
		if (modeId == modeEcb)
			return null;
		// Every engine other than ECB is used as a FeedbackCipher, which supplies the current IV.
		return	((FeedbackCipher) engine).getIV();
	 }

	protected AlgorithmParameters engineGetParameters()
	 {
		AlgorithmParameters	params = null;
		IvParameterSpec		parSpec;
		byte[]				iv;

		if (modeId == modeEcb)
			return null;

		iv = engineGetIV();
		if (iv == null)
			return null;

		parSpec = new IvParameterSpec(iv);

		try
		 {
			// The algorithm and provider names come from the table; lookup failures and an
			// unusable IV spec are rethrown unchecked.
			params = AlgorithmParameters.getInstance(strings[34],strings[33]);
		 }
		catch(NoSuchAlgorithmException e)
		 {
			throw new RuntimeException(strings[32]);
		 }
		catch(NoSuchProviderException e)
		 {
			throw new RuntimeException(strings[32]);
		 }
		try
		 {
			params.init(parSpec);
		 }
		catch(InvalidParameterSpecException e)
		 {
			throw new RuntimeException(strings[35]);
		 }

		return params;
	 }

	/**
	 * Without parameters, decrypt or unwrap is allowed only in ECB, since other modes would get
	 * only a random IV.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom sr)
										  throws InvalidKeyException
	 {
		if (opmode == Cipher.UNWRAP_MODE || opmode == Cipher.DECRYPT_MODE)
		 {
			// Decryption in a feedback mode needs an IV, which only parameters can supply.
			if (modeId != modeEcb)
				throw new InvalidKeyException(strings[31]);
			decrypting = true;
		 }
		else
			decrypting = false;

		if (key == null)
			throw new InvalidKeyException(strings[30]);

		// Clearing buffered state discards any partial input left by an earlier operation.
		bufferedLength = 0;
		padRemaining = 8;

		if (modeId == modeEcb) /* modeId == 0 */
		 {
			engine.init(key);
			return;
		 }

		// CTS mode always runs the engine's encrypt-direction calls, whatever the opmode.
		if (modeId == modeCts)
			decrypting = false;

		byte[]	random = new byte[8];
		// With no SecureRandom supplied, a new one generates the 8-byte IV.
		if (sr == null)
			sr = new SecureRandom();
		sr.nextBytes(random);

		IvParameterSpec ivPS = new IvParameterSpec(random);
		try
		 {
			engine.init(key,ivPS);
		 }
		catch (InvalidAlgorithmParameterException e){}
	 }

	/**
	 * Outside ECB, decrypting or unwrapping needs a non-null spec, and only IvParameterSpec is
	 * accepted.
	 */
	protected void engineInit(	int opmode,
								Key pass,
								AlgorithmParameterSpec aps,
								SecureRandom sr)
										throws InvalidKeyException,
										InvalidAlgorithmParameterException
	 {
		if (opmode == Cipher.UNWRAP_MODE || opmode == Cipher.DECRYPT_MODE)
		 {
			/* Unwrap and decryption need parameters outside ECB mode */
			if (modeId == modeEcb || aps != null)
				decrypting = true;
			else
				throw new InvalidAlgorithmParameterException(strings[31]);
		 }
		else
			decrypting = false;

		if (pass == null)
			throw new InvalidKeyException(strings[30]);

		bufferedLength = 0;
		padRemaining = 8;

		if (modeId == modeEcb) /* modeId == 0 */
		 {
			engine.init(pass);
			return;
		 }

		if (modeId == modeCts)
			decrypting = false;

		if ( aps != null)
		 {
			if (aps instanceof IvParameterSpec)
				engine.init(pass,(IvParameterSpec)aps);
			else
				throw new InvalidAlgorithmParameterException(strings[23]);
		 }
		else
		 {
			// With neither a spec nor a SecureRandom, the engine is initialised with the key
			// alone.
			if (sr == null)
				engine.init(pass);
			else{
				byte[]	random = new byte[8];
				sr.nextBytes(random);
				IvParameterSpec ivPS = new IvParameterSpec(random);
				engine.init(pass,ivPS);
				}
		 }
	 }

	/**
	 * Extracts an IvParameterSpec and delegates; a null param passes a null spec on.
	 */
	protected void engineInit(int opmode, Key pass, AlgorithmParameters param, SecureRandom sr)
										throws InvalidKeyException , InvalidAlgorithmParameterException
	 {
		IvParameterSpec		iv = null;

		if (param != null) {
		try {
			iv = param.getParameterSpec(IvParameterSpec.class);
			}
		catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(strings[23]);
			}
		}

		engineInit(opmode, pass, iv, sr);
		return;
	 }

	protected byte[] engineUpdate(byte[] input, int offset, int len)
	 {
		byte[]	result = null;
		int		tempLen = 0;

		try
		 {
			// engineGetOutputSize may overestimate, so the result is trimmed to the bytes actually
			// written; a short buffer yields null.
			result = new byte[engineGetOutputSize(len)];
			tempLen = engineUpdate(input,offset,len,result,0);

			if (tempLen == result.length)
				return result;

			byte[]	tempArray = new byte[tempLen];
			System.arraycopy(result, 0, tempArray, 0, tempLen);
			result = tempArray;
		 }
		catch (ShortBufferException _e)
		 {
			result = null;
		 }

		return result;
	 }

	protected int engineUpdate(	byte[]	in,
								int		offset,
								int		len,
								byte[]	out,
								int		offset2)
									throws ShortBufferException
	 {
		int availLen;
		// Counter mode subtracts its reserve here.
		int totalUpdateLen = bufferedLength + len - reserve;

		// When decrypting with padding, the last 8 bytes are held back so that engineDoFinal can
		// unpad the final block.
		if (padding != null)
			if (decrypting)
				totalUpdateLen -= 8;
			else
				;
		else
			;

		// Rounds down to a whole number of units. For example, with blockSize 8, 5 buffered bytes
		// and 20 new ones, the total is 25 and availLen is 24: all 5 buffered bytes plus 19 input
		// bytes are processed, and 1 byte stays buffered.
		availLen = totalUpdateLen > 0 ? totalUpdateLen - totalUpdateLen%blockSize : 0;

		if (out == null || out.length - offset2 < availLen)
			throw new ShortBufferException(strings[37] + availLen + strings[36]);

		byte[] newIn = null;

		// For simple Cipher{ECB/CBC} update  no more data entering engine
		// than may fully use input array

		if (availLen != 0)
		 {
			newIn = new byte[availLen];
			int updateFromExternal = availLen - bufferedLength;
			int updateFromInternal = bufferedLength;

			// Happens when more is buffered than can be released. For example, when decrypting
			// with padding and 9 bytes buffered, len 7 gives availLen 8, which is taken from the
			// buffer alone, leaving 1.
			if (updateFromExternal < 0)
			 {
				updateFromExternal = 0;
				updateFromInternal = availLen;
			 }

			if (bufferedLength != 0)
				System.arraycopy(buffer, 0, newIn, 0, updateFromInternal);

			if (updateFromExternal > 0)
				System.arraycopy(	in,
									offset,
									newIn,
									updateFromInternal,
									updateFromExternal);

			try { if (decrypting)
						engine.decrypt(newIn,0,availLen,out,offset2);
				  else
						engine.encrypt(newIn,0,availLen,out,offset2);
				}
			catch (IllegalBlockSizeException e) {};

			// Tracks the 8-byte boundary for small segments. For example, padRemaining 8 and
			// availLen 3 leave 5, and availLen 13 against 5 gives 8-(8%8)=8.
			if (blockSize != 8)
			 {
				if (availLen < padRemaining)
					padRemaining -= availLen;
				else
					padRemaining = 8 - (availLen-padRemaining)%8;
			 }

			len -= updateFromExternal;
			offset += updateFromExternal;
			offset2 += availLen;
			bufferedLength -= updateFromInternal;
			// Moves unconsumed buffered bytes to the front before the new input is appended.
			if (bufferedLength > 0)
				System.arraycopy(buffer,updateFromInternal,buffer,0,bufferedLength);
		 } // (availLen != 0)

		if (len > 0)
			System.arraycopy(in, offset, buffer, bufferedLength, len);
		bufferedLength += len;

		return availLen < 0 ? 0 : availLen;
	 }

	protected byte[] engineDoFinal(byte[] in, int inOff, int inLen)
										throws IllegalBlockSizeException,
										BadPaddingException
	 {
		byte[] output = null;
		try
		 {
			// The output is sized by engineGetOutputSize and trimmed to the length actually
			// produced.
			output = new byte[engineGetOutputSize(inLen)];
			int outPutLen = engineDoFinal(in, inOff, inLen, output, 0);

			if (outPutLen < output.length)
			 {
				byte[] result = new byte[outPutLen];
				if (outPutLen != 0)
					System.arraycopy(output, 0, result, 0, outPutLen);
				return result;
			 }
		 }
		catch (ShortBufferException e)
		 {
			output = null;
		 }

		return output;
	 }

	protected int engineDoFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff)
										throws IllegalBlockSizeException,
										ShortBufferException,
										BadPaddingException
	 {
		int finalInputLen = bufferedLength + inLen;
		int availPadSpace = 0;
		int availLen = finalInputLen;
		int bufOff = 0;

		// For segment modes this advances padRemaining over the final input and treats the
		// distance to the next 8-byte boundary as the pad space.
		if (blockSize != 8)
		 {
			if (finalInputLen < padRemaining)
					padRemaining -= finalInputLen;
				else
					padRemaining = 8 - (finalInputLen-padRemaining)%8;
			availPadSpace = padRemaining;
		 }
		else
			if (padding != null)
				availPadSpace = padding.padLength(finalInputLen);
			else
				;

		// When decrypting with padding in a segment mode, the total input must end on an 8-byte
		// boundary.
		if (padRemaining > 0 && padRemaining != 8 && padding != null && decrypting)
			throw new IllegalBlockSizeException(strings[12]);

		if (!decrypting)
			if (padding != null)
				availLen += availPadSpace;
			else
				;

		// When decrypting with padding, the size check is deferred until after unpadding (see
		// below).
		if (out == null || (out.length - outOff < availLen && !(decrypting && padding != null)))
			throw new ShortBufferException(strings[11] + (out.length - outOff) + strings[15] + availLen + strings[14]);

		byte[] output;
		int retLen;
		byte[] tempResult = null;

		// For padded encryption, buffered and new bytes are joined into one array and padWithLen
		// fills its tail before the final call.
		if (padding != null && !decrypting)
		 {
			byte[]	block = new byte[availLen];
			if (bufferedLength != 0)
				System.arraycopy(buffer, 0, block, 0, bufferedLength);
			if (inLen != 0)
				System.arraycopy(in, inOff, block, bufferedLength, inLen);
			padding.padWithLen(block, finalInputLen, availPadSpace);

			retLen = processBlocks(block,0,out,outOff,availLen);
			output = out;
		 } // Non-Null Padding
		else
		 {
			output = out;
			bufOff = outOff;
			// Padded decryption writes into a temporary array so that the padding can be stripped
			// before anything reaches out.
			if (padding != null)
			 {
				output = new byte[finalInputLen];
				bufOff = 0;
				tempResult = output;
			 }

			// With nothing buffered, the caller's input is processed in place without copying.
			if (bufferedLength == 0)
				retLen = processBlocks(in,inOff,output,bufOff,inLen);
			else
			 {
				byte[] block = new byte[finalInputLen];
				System.arraycopy(buffer, 0, block, 0, bufferedLength);
				if (inLen != 0)
					System.arraycopy(in, inOff, block, bufferedLength, inLen);
				retLen = processBlocks(block,0,output,bufOff,finalInputLen);
			 };
		 }

		if (decrypting && padding != null)
		 {
			// unpad returns the data length, or a negative value for invalid padding.
			int paddingLength = padding.unpad(tempResult, 0, retLen);
			if (paddingLength < 0)
				throw new BadPaddingException(strings[13]);
			retLen = paddingLength;

			if (out.length - outOff < retLen)
				throw new ShortBufferException(strings[11] + (out.length - outOff) + strings[15] + retLen + strings[14]);
			for (int i = 0; i < retLen; i++)
				out[outOff + i] = tempResult[i];
		 }

		// Resets buffering, and resets the feedback engine, so the cipher can be reused.
		bufferedLength = 0;
		padRemaining = 8;

		if (modeId != modeEcb)
			((FeedbackCipher)engine).reset();

		return retLen;
	 }

	/**
	 * Runs the engine's final encrypt or decrypt over processLen bytes and returns processLen;
	 * empty or null input returns 0.
	 */
	private int processBlocks(byte[] input,
								int offset,
								byte[]	output,
								int outOffset,
								int processLen)
										throws IllegalBlockSizeException
	 {
		if (input == null || processLen == 0)
			return 0;

		/*
			Only CFB, OFB, CTS and CTR can process a length that is not
			a multiple of the block size.
		*/

		if (modeId != modeCfb && modeId != modeOfb && modeId != modeCts
			&& modeId != modeCtr && processLen%blockSize != 0)
		 {
			if (padding != null)
				throw new IllegalBlockSizeException(strings[17] + blockSize + strings[16]);
			else
				throw new IllegalBlockSizeException(strings[18] + blockSize + strings[16]);
		 }

		if (decrypting)
			engine.decryptFinal(input,offset,processLen,output, outOffset);
		else
			engine.encryptFinal(input,offset,processLen,output, outOffset);
		return processLen;
	 }

	protected int engineGetKeySize(Key key) throws InvalidKeyException
	 {
		// Counts bits of the encoded key; a 16-byte key gives 128.
		return key.getEncoded().length * 8;
	 }

	/**
	 * Encrypts the key's encoding with engineDoFinal; a null or empty encoding is rejected, and a
	 * BadPaddingException yields null.
	 */
	protected byte[] engineWrap(Key keyToBeWrapped)
						throws IllegalBlockSizeException, InvalidKeyException
	 {
		byte[] retval = null; // Must Return Null if gives BadPadding
		try
		 {
			byte[] whatToWrap = keyToBeWrapped.getEncoded();
			if (whatToWrap == null || whatToWrap.length == 0)
				throw new InvalidKeyException(strings[0]);
			retval = engineDoFinal(	whatToWrap,
									0,
									whatToWrap.length);
		 }
		catch(BadPaddingException e){};

		return retval;
	 }

	/**
	 * Decrypts with engineDoFinal and rebuilds the key through ConstructKeys according to its
	 * type; padding and block-size failures become InvalidKeyException, and an unrecognised type
	 * returns null.
	 */
	protected Key engineUnwrap(	byte[]	wrappedKey,
								String	algorithm,
								int		wrappedKeyType)
						throws InvalidKeyException, NoSuchAlgorithmException
	 {
		Key		key = null;
		byte[]	bytes;
		try
		 {
			bytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		 }
		catch(BadPaddingException e)
		 {
			throw new InvalidKeyException();
		 }
		catch(IllegalBlockSizeException ee)
		 {
			throw new InvalidKeyException();
		 }

		switch (wrappedKeyType)
		 {
			case Cipher.PUBLIC_KEY :
				key = ConstructKeys.createPublicKey(bytes,algorithm);
				break;

			case Cipher.PRIVATE_KEY:
				key = ConstructKeys.createPrivateKey(bytes,algorithm);
				break;

			case Cipher.SECRET_KEY :
				key = ConstructKeys.createSecretKey(bytes,algorithm);
				break;
		 }

		return key;
	 }

}
