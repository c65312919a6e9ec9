/*
 * Implements a cipher service provider with 8-byte blocks whose key-size check accepts only
 * 24-byte encoded keys. The constructors and engineSetMode pick a BlockEngine, and every engine
 * shares one KeyState; engineSetPadding picks the Padding. engineInit sets the direction, clears
 * buffered input and initializes the engine with the key and an IV. engineUpdate passes whole
 * units to the engine and keeps the leftover bytes in a small buffer, and engineDoFinal pads or
 * unpads, finishes the data and resets. Mode and padding must be chosen before init, and init must
 * come before update or final.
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

public final class DESedeCipher extends CipherSpi implements CipherEngine {

	/**
	 * Holds input bytes that were not yet processed between update calls; at 16 bytes, the
	 * withheld tail of each update must fit here.
	 */
	private byte[] buffer = null;
	/**
	 * Unit that update rounds down to: 8 for block modes, or for the CFB and OFB branches the byte
	 * count parsed from the mode suffix.
	 */
	private int blockSize = 0;
	private int bufferedCount = 0;
	/**
	 * Bytes that update always leaves in the buffer; only the MODE_ECB branch of engineSetMode
	 * sets it, to 9.
	 */
	private int lookAhead = 0;
	/**
	 * Bytes still missing before the stream reaches the next 8-byte boundary in sub-block modes; 8
	 * means the stream is on a boundary.
	 */
	private int residue = 8;

	private Padding padding = null;
	private BlockEngine mode = null;
	protected int modeId;

	private boolean decrypting = false;

	/**
	 * MODE_NONE marks the default ECBEngine, which is initialized with a key alone and has no IV.
	 */
	protected static final int MODE_NONE = 0;
	protected static final int MODE_CBC = 1;
	protected static final int MODE_CFB = 2;
	protected static final int MODE_OFB = 3;
	protected static final int MODE_CTR = 4;
	protected static final int MODE_CTS = 5;
	private static final int MODE_ECB = 6;
	
	protected KeyState keyState;

	private static final String[] decodedStrings;

	/**
	 * Refuses construction unless isVerified accepts this class, then sets up an ECBEngine with
	 * DefaultPadding as the defaults.
	 */
	public DESedeCipher() {

		if (!IBMJCE.isVerified(getClass())) {
			throw new SecurityException(decodedStrings[18]);
		}

		try {
			initState();
			blockSize = 8;
			buffer = new byte[16];
			modeId = MODE_NONE;
			ECBEngine tmp = new ECBEngine();
			tmp.setCipher(keyState);
			mode = tmp;
			padding = new DefaultPadding();
		} catch (NoSuchAlgorithmException e) {
		}
	}

	/**
	 * A mode matching the default name keeps the ECBEngine, and a padding matching the default
	 * name installs DefaultPadding directly; any other value goes through the setters, which throw
	 * on names they don't recognize.
	 */
	public DESedeCipher(String mode, String padding) throws NoSuchAlgorithmException,
			NoSuchPaddingException {

		if (!IBMJCE.isVerified(getClass())) {
			throw new SecurityException(decodedStrings[18]);
		}

		initState();
		blockSize = 8;
		buffer = new byte[16];

		if (mode.equalsIgnoreCase(decodedStrings[17])) {
			modeId = MODE_NONE;
			ECBEngine tmp = new ECBEngine();
			tmp.setCipher(keyState);
			this.mode = tmp;
		} else {
			// handles other modes
			engineSetMode(mode);
		}

		if (padding.equalsIgnoreCase(decodedStrings[7])) {
			this.padding = new DefaultPadding();
		} else {
			engineSetPadding(padding);
		}
	}

	/**
	 * Runs before any engine is made, because every engine receives this same KeyState.
	 */
	protected void initState() {
		keyState = new KeyState();
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {

		if (mode == null) {
			throw new NoSuchAlgorithmException(decodedStrings[16]);
		}

		// Uppercasing with Locale.ENGLISH keeps the comparisons the same under locales such as
		// Turkish, where the letter i changes case differently.
		String tmp = mode.toUpperCase(Locale.ENGLISH);

		// The default mode name leaves the engine already installed in place.
		if (tmp.equals(decodedStrings[17])) {
			return;
		}

		if (tmp.equals(decodedStrings[15])) {
			modeId = MODE_CBC;
			CBCEngine cbc = new CBCEngine();
			cbc.setCipher(keyState);
			this.mode = cbc;
			return;
		}

		// This branch stores modeId MODE_ECB but installs a CounterEngine, makes update hold back
		// 9 bytes and removes padding.
		if (tmp.equals(decodedStrings[2])) {
			modeId = MODE_ECB;
			this.mode = new CounterEngine(keyState);
			lookAhead = 9;
			padding = null;
		} else if (tmp.startsWith(decodedStrings[14])) {
			modeId = MODE_CFB;
			// The digits after the prefix give the feedback size in bits; with no digits the size
			// stays at 8 bytes.
			blockSize = DESedeCipher.parseBitSize(mode,
					decodedStrings[14].length(), 8);
			CFBEngine cfb = new CFBEngine(blockSize);
			cfb.setCipher(keyState);
			this.mode = cfb;
		} else if (tmp.startsWith(decodedStrings[13])) {
			modeId = MODE_OFB;
			blockSize = DESedeCipher.parseBitSize(mode,
					decodedStrings[13].length(), 8);
			OFBEngine ofb = new OFBEngine(blockSize);
			ofb.setCipher(keyState);
			this.mode = ofb;
		} else if (tmp.equals(decodedStrings[12])) {
			modeId = MODE_CTR;
			PCBCEngine ctr = new PCBCEngine();
			ctr.setCipher(keyState);
			this.mode = ctr;
		} else if (tmp.equals(decodedStrings[3])) {
			modeId = MODE_CTS;
			CTSEngine cts = new CTSEngine();
			cts.setCipher(keyState);
			this.mode = cts;
		} else {
			throw new NoSuchAlgorithmException(decodedStrings[11] + mode
					+ decodedStrings[10]);
		}
	}

	/**
	 * Turns an optional bit-count suffix into a byte count. For example, a suffix of 64 gives 8,
	 * 12 is rejected because 12 % 8 is 4, and 128 is rejected because 16 bytes is more than
	 * defaultSize.
	 */
	private static int parseBitSize(String mode, int pos, int defaultSize)
			throws NoSuchAlgorithmException {
		int byteSize = defaultSize;

		if (mode.length() > pos) {
			int bitSize;
			try {
				bitSize = Integer.valueOf(mode.substring(pos));
				byteSize = bitSize >> 3;
			} catch (NumberFormatException e) {

				throw new NoSuchAlgorithmException(decodedStrings[24] + mode
						+ decodedStrings[4]);
			}

			// check validity
			if ((bitSize % 8) != 0 || byteSize > defaultSize) {

				throw new NoSuchAlgorithmException(decodedStrings[23] + mode);
			}
		}

		return byteSize;
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {

		if (padding == null) {
			throw new NoSuchPaddingException(decodedStrings[8]);
		}
		// The first name removes padding and the second installs 8-byte BlockPadding. The default
		// name leaves the current padding alone, except under CTS or the MODE_ECB id, where it
		// clears padding and throws.
		if (padding.equalsIgnoreCase(decodedStrings[6])) {
			this.padding = null;
		} else if (padding.equalsIgnoreCase(decodedStrings[5])) {
			this.padding = new BlockPadding(8);
		} else if (padding.equalsIgnoreCase(decodedStrings[7])) {

			if (mode != null
					&& (modeId == MODE_CTS || modeId == MODE_ECB)) {
				this.padding = null;
				throw new NoSuchPaddingException((modeId == MODE_CTS ? decodedStrings[3]
						: decodedStrings[2])
						+ decodedStrings[1]);
			}
		} else {
			throw new NoSuchPaddingException(decodedStrings[9] + padding
					+ decodedStrings[4]);
		}
	}

	/**
	 * Always reports 8, even when blockSize holds a smaller feedback size.
	 */
	@Override
	protected int engineGetBlockSize() {
		return 8;
	}

	/**
	 * With no padding, or when decrypting, the size is the buffered bytes plus the input. In
	 * sub-block modes the total is rounded up to the next residue boundary: with residue 8 and tmp
	 * 10, the result is 10 + 8 - 2 = 16, and tmp 3 gives 8.
	 */
	@Override
	protected int engineGetOutputSize(int inputLen) {

		int tmp = bufferedCount + inputLen;

		if (padding == null) {
			return tmp;
		}

		else if (decrypting) {
			return tmp;
		}

		if (blockSize != 8) {

			if (tmp < residue) {
				return residue;
			} else {
				return tmp + 8 - (tmp - residue) % 8;
			}
		} else {
			return tmp + padding.padLength(tmp);
		}
	}

	@Override
	protected byte[] engineGetIV() {

		// Only engines other than the default carry an IV, and they are reached through
		// FeedbackCipher.
		return modeId == 0 ? null : ((FeedbackCipher) mode).getIV();
	}

	@Override
	protected void engineInit(int mode, Key key, SecureRandom random)
			throws InvalidKeyException {

		// Decrypt ?
		if (mode == Cipher.DECRYPT_MODE || mode == Cipher.UNWRAP_MODE) {
			// Without parameters, no IV is available for decrypting in a non-default mode, so that
			// case is rejected.
			if (modeId != MODE_NONE) {
				throw new InvalidKeyException(decodedStrings[22]);
			}
			decrypting = true;
		} else {
			decrypting = false;
		}

		if (key == null) {
			throw new InvalidKeyException(decodedStrings[21]);
		}

		// Clears leftovers from any earlier operation so they don't leak into the new one.
		bufferedCount = 0;
		residue = 8;

		if (modeId == MODE_NONE) {
			this.mode.init(key);
			keyState.setEncryptMode(!decrypting /* init encryption? */);
			return;
		}

		// this mode always runs in the encrypting direction
		if (modeId == MODE_CTS) {
			decrypting = false;
		}

		// the mode needs an iv
		byte[] iv = new byte[8];
		// Encryption in a non-default mode gets a fresh 8-byte random IV; the caller reads it back
		// with engineGetIV.
		SecureRandom rand = random == null ? new SecureRandom() : random;
		rand.nextBytes(iv);
		IvParameterSpec spec = new IvParameterSpec(iv);
		try {
			this.mode.init(key, spec);
			keyState.setEncryptMode(!decrypting);
		} catch (InvalidAlgorithmParameterException e) {
		}
	}

	@Override
	protected void engineInit(int mode, Key key, AlgorithmParameterSpec spec,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {

		// decrypt ?
		if (mode == Cipher.DECRYPT_MODE || mode == Cipher.UNWRAP_MODE) {
			// Decrypting in a non-default mode needs the IV, so a null spec is rejected here. A
			// null spec is allowed when encrypting.
			if (modeId != MODE_NONE && spec == null) {
				throw new InvalidAlgorithmParameterException(decodedStrings[22]);
			}

			decrypting = true;
		} else {
			decrypting = false;
		}

		if (key == null) {
			throw new InvalidKeyException(decodedStrings[21]);
		}

		bufferedCount = 0;
		residue = 8;

		if (modeId == MODE_NONE) {
			this.mode.init(key);
			keyState.setEncryptMode(!decrypting /* init encryption? */);
			return;
		}

		// this mode always runs in the encrypting direction
		if (modeId == MODE_CTS) {
			decrypting = false;
		}

		if (spec != null) {

			if (!(spec instanceof IvParameterSpec)) {
				throw new InvalidAlgorithmParameterException(decodedStrings[0]);
			}

			this.mode.init(key, (IvParameterSpec) spec);
			// CFB and OFB only ever encrypt the feedback register, so the key schedule stays in
			// the encrypt direction in both directions.
			if (modeId == MODE_CFB || modeId == MODE_OFB) {
				keyState.setEncryptMode(true);
			} else {
				keyState.setEncryptMode(!decrypting);
			}

		} else {
			// With neither a spec nor a SecureRandom, the engine is initialized from the key
			// alone.
			if (random == null) {
				this.mode.init(key);

				if (modeId == MODE_CFB || modeId == MODE_OFB) {
					keyState.setEncryptMode(true);
				} else {
					keyState.setEncryptMode(!decrypting);
				}
			} else {

				byte[] iv = new byte[8];
				random.nextBytes(iv);
				IvParameterSpec randomspec = new IvParameterSpec(iv);

				this.mode.init(key, randomspec);

				if (modeId == MODE_CFB || modeId == MODE_OFB) {
					keyState.setEncryptMode(true);
				} else {
					keyState.setEncryptMode(!decrypting);
				}
			}
		}
	}

	/**
	 * Pulls an IvParameterSpec out of params and hands off to the spec overload. Null params
	 * become a null spec, so the decryption check there applies.
	 */
	@Override
	protected void engineInit(int mode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {

		IvParameterSpec spec = null;
		if (params != null) {
			try {
				spec = params.getParameterSpec(IvParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(decodedStrings[0]);
			}
		}
		engineInit(mode, key, spec, random);
	}

	/**
	 * Sizes the result with engineGetOutputSize and trims it to the number of bytes actually
	 * produced.
	 */
	@Override
	protected byte[] engineUpdate(byte[] input, int offset, int len) {

		byte[] out = null;

		try {
			byte[] result = new byte[engineGetOutputSize(len)];

			int bytesOut = engineUpdate(input, offset, len, result, 0);

			if (bytesOut == result.length) {
				out = result;
			} else {
				out = new byte[bytesOut];
				System.arraycopy(result, 0, out, 0, bytesOut);
			}
		} catch (ShortBufferException e) {
		}

		return out;
	}

	@Override
	protected int engineUpdate(byte[] input, int offset, int len, byte[] output,
			int outOffset) throws ShortBufferException {

		// The bytes that can go out now: everything known so far, minus the lookAhead tail.
		int available = bufferedCount + len - lookAhead;

		// When decrypting with padding, the last 8 bytes stay buffered so doFinal can check and
		// strip the padding.
		if (padding != null && decrypting) {
			available -= 8;
		}

		// Rounds down to whole units. For example, with 3 buffered bytes, 14 input bytes, no
		// lookAhead and encryption, 17 becomes 16, taking all 3 buffered bytes and 13 input bytes
		// and leaving 1 byte buffered.
		available = (available > 0 ? available - (available % blockSize) : 0);

		if (output == null || (output.length - outOffset) < available) {
			throw new ShortBufferException(decodedStrings[20] + available
					+ decodedStrings[19]);
		}

		if (available != 0) {

			byte[] data = new byte[available];

			int inBytes = available - bufferedCount;
			int bufBytes = bufferedCount;
			// When the buffer alone holds more than can be sent, only part of the buffer is used
			// and no input bytes are taken.
			if (inBytes < 0) {
				inBytes = 0;
				bufBytes = available;
			}

			// Inbuffer bytes ?
			if (bufferedCount != 0) {
				System.arraycopy(buffer, 0, data, 0, bufBytes);
			}

			if (inBytes > 0) {
				System.arraycopy(input, offset, data, bufBytes, inBytes);
			}

			try {
				if (decrypting) {
					mode.decrypt(data, 0, available, output, outOffset);
				} else {
					mode.encrypt(data, 0, available, output, outOffset);
				}
			} catch (IllegalBlockSizeException e) {
			}

			// Moves the boundary tracker forward. For example, with residue 8, a 6-byte batch
			// leaves residue 2, and a later 4-byte batch gives 8 - (2 % 8) = 6.
			if (blockSize != 8) {
				if (available < residue) {
					residue -= available;
				} else {
					residue = 8 - (available - residue) % 8;
				}
			}

			len -= inBytes;
			offset += inBytes;
			outOffset += available;

			// Shifts unused buffered bytes to the front so the buffer always starts at index 0.
			bufferedCount -= bufBytes;
			if (bufferedCount > 0) {
				// remove processed bytes from buffer
				System.arraycopy(buffer, bufBytes, buffer, 0, bufferedCount);
			}
		}

		// Copy the remaining bytes to the buffer
		if (len > 0) {
			// Whatever input was not processed is appended after the bytes still buffered.
			System.arraycopy(input, offset, buffer, bufferedCount, len);
		}
		bufferedCount += len;

		return available < 0 ? 0 : available;
	}

	/**
	 * When decrypting with padding, the result is sized before unpadding, so it is copied down to
	 * the shorter unpadded length.
	 */
	@Override
	protected byte[] engineDoFinal(byte[] input, int offset, int len)
			throws IllegalBlockSizeException, BadPaddingException {

		byte[] out = null;
		try {
			byte[] result = new byte[engineGetOutputSize(len)];

			int bytesOut = engineDoFinal(input, offset, len, result, 0);

			if (bytesOut < result.length) {
				out = new byte[bytesOut];
				if (bytesOut != 0) {
					System.arraycopy(result, 0, out, 0, bytesOut);
				}
			} else {
				out = result;
			}
		} catch (ShortBufferException e) {
		}

		return out;
	}

	@Override
	protected int engineDoFinal(byte[] input, int inOffset, int len,
			byte[] output, int outOffset) throws IllegalBlockSizeException,
			ShortBufferException, BadPaddingException {

		byte[] data = null;
		// All bytes this call finishes: the buffered ones plus the new input.
		int totalCount = bufferedCount + len;
		int available = totalCount;
		int padLen = 0;

		// stream ciphers ?
		if (blockSize != (8)) {

			if (totalCount < residue) {
				residue -= totalCount;
			} else {
				residue = 8 - (totalCount - residue) % 8;
			}
			padLen = residue;
		} else if (padding != null) {
			padLen = padding.padLength(totalCount);
		}

		// incomplete input blocks ?
		if (residue > 0 && residue != 8 && padding != null && decrypting) {
			throw new IllegalBlockSizeException(decodedStrings[35]);
		}

		if (!decrypting && padding != null) {
			available += padLen;
		}

		int tmp = 0;

		// When decrypting with padding, the output size is not checked here; the unpadded length
		// is checked further down instead.
		if (output == null || (!decrypting || padding == null)
				&& output.length - outOffset < available) {
			throw new ShortBufferException(decodedStrings[34]
					+ (output.length - outOffset) + decodedStrings[33]
					+ available + decodedStrings[37]);
		}

		// The buffered bytes and the input are joined in one array with room for the padding;
		// padWithLen fills padLen bytes starting at totalCount.
		if (padding != null && !decrypting) {

			byte[] tmpData = new byte[available];
			if (bufferedCount != 0) {
				System.arraycopy(buffer, 0, tmpData, 0, bufferedCount);
			}
			if (len != 0) {
				System.arraycopy(input, inOffset, tmpData, bufferedCount, len);
			}

			padding.padWithLen(tmpData, totalCount, padLen);

			tmp = cryptBlocks(tmpData, 0, output, outOffset, available);

		} else {
			// Results normally go straight into output. Padded decryption writes to a temporary
			// array instead, so the padding can be removed before anything is copied out.
			byte[] dataSource = output;
			int srcOffset = outOffset;

			if (padding != null) {
				dataSource = data = new byte[totalCount];
				srcOffset = 0;
			}

			if (bufferedCount == 0) {
				tmp = cryptBlocks(input, inOffset, dataSource, srcOffset, len);
			} else {

				// Process the buffer first
				byte[] _tmpData = new byte[totalCount];
				System.arraycopy(buffer, 0, _tmpData, 0, bufferedCount);
				if (len != 0) {
					System.arraycopy(input, inOffset, _tmpData, bufferedCount,
							len);
				}

				tmp = cryptBlocks(_tmpData, 0, dataSource, srcOffset,
						totalCount);
			}

			if (decrypting && padding != null) {

				// unpad returns the length without padding, or a negative number when the padding
				// is malformed.
				tmp = padding.unpad(data, 0, tmp);

				if (tmp < 0) {
					throw new BadPaddingException(decodedStrings[36]);
				}

				else if (output.length - outOffset < tmp) {
					throw new ShortBufferException(decodedStrings[34]
							+ (output.length - outOffset) + decodedStrings[33]
							+ tmp + decodedStrings[37]);
				}
				for (int i = 0; i < tmp; i++) {
					output[outOffset + i] = data[i];
				}
			}
		}
		// reset buffer pointers and mode status

		bufferedCount = 0;
		residue = 8;

		// Non-default engines are reset after every final call; the default engine is not.
		if (modeId != MODE_NONE) {
			((FeedbackCipher) mode).reset();
		}

		return tmp;
	}

	/**
	 * Finishes len bytes through the engine's final methods and returns len unchanged. Any mode
	 * except CFB, OFB, CTS and the MODE_ECB id needs len to be a multiple of blockSize, and the
	 * error message depends on whether padding is set.
	 */
	private int cryptBlocks(byte[] data, int offset, byte[] output,
			int outOffset, int len) throws IllegalBlockSizeException {

		// nothing to process ?
		if (data == null || len == 0) {
			return 0;
		}

		// we have data , check for block cipher
		if ((modeId != MODE_CFB)
				&& (modeId != MODE_OFB)
				&& (modeId != MODE_CTS)
				&& (modeId != MODE_ECB)
				&& (len % blockSize) != 0) {

			if (padding != null) {
				throw new IllegalBlockSizeException(decodedStrings[30]
						+ blockSize + decodedStrings[29]);
			}

			else {
				throw new IllegalBlockSizeException(decodedStrings[31]
						+ blockSize + decodedStrings[29]);
			}
		}

		if (decrypting) {
			mode.decryptFinal(data, offset, len, output, outOffset);
		} else {
			mode.encryptFinal(data, offset, len, output, outOffset);
		}

		return len;
	}

	/**
	 * Returns null when there is no IV. Otherwise it wraps the IV in an AlgorithmParameters object
	 * from a named algorithm and provider, and any lookup or init failure becomes a
	 * RuntimeException.
	 */
	@Override
	protected AlgorithmParameters engineGetParameters() {
		IvParameterSpec tmpParams = null;

		if (modeId == MODE_NONE) {
			return null;
		}

		byte[] ivBytes = engineGetIV();
		if (ivBytes == null) {
			return null;
		}

		tmpParams = new IvParameterSpec(ivBytes);
		AlgorithmParameters params;
		try {
			params = AlgorithmParameters.getInstance(decodedStrings[27],
					decodedStrings[26]);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(decodedStrings[25]);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(decodedStrings[25]);
		}
		try {
			params.init(tmpParams);
			return params;
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException(decodedStrings[28]);
		}
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {

		byte[] keyBytes = key.getEncoded();

		// Only 24-byte keys are accepted. The result is 24 × 7 = 168 because one bit in each DES
		// key byte is parity.
		if (keyBytes.length != 24) {
			throw new InvalidKeyException();
		}

		return 168;
	}

	/**
	 * Wraps a key by taking its encoded bytes, rejecting null or empty encodings, and encrypting
	 * them as one complete message.
	 */
	@Override
	protected byte[] engineWrap(Key key)
			throws IllegalBlockSizeException, InvalidKeyException {

		byte[] encodedKey = null;
		
		try {
			encodedKey = key.getEncoded();

			if (encodedKey == null || encodedKey.length == 0) {
				throw new InvalidKeyException(decodedStrings[32]);
			}

			return engineDoFinal(encodedKey, 0, encodedKey.length);
		} catch (BadPaddingException e) {
		}
		
		return null;
	}

	/**
	 * Decrypts the wrapped bytes and builds a key of the requested type with ConstructKeys; any
	 * other type returns null. Padding and block-size failures are reported as
	 * InvalidKeyException.
	 */
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String algorithmName,
			int type) throws InvalidKeyException, NoSuchAlgorithmException {

		Key unwrappedKey = null;

		byte[] encodedKey;

		try {
			encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException e) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException();
		}

		switch (type) {
		case Cipher.PUBLIC_KEY:
			unwrappedKey = ConstructKeys.createPublicKey(encodedKey, algorithmName);
			break;
		case Cipher.PRIVATE_KEY:
			unwrappedKey = ConstructKeys.createPrivateKey(encodedKey, algorithmName);
			break;
		case Cipher.SECRET_KEY:
			unwrappedKey = ConstructKeys.createSecretKey(encodedKey, algorithmName);
			break;
		}
		return unwrappedKey;
	}

	static {
		// string table, each entry XOR-decoded with a repeating five-value key
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				// The position modulo 5 picks the value, so characters 0, 5 and 10 all use the
				// first value.
				switch (pos % 5) {
				case 0:
					key = 125;
					break;
				case 1:
					key = 61;
					break;
				case 2:
					key = 65;
					break;
				case 3:
					key = 25;
					break;
				default:
					key = 9;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			// Interning lets equal decoded entries share one String instance.
			decoded[index] = new String(chars).intern();
		}
		decodedStrings = decoded;
	}
}
