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

/**
 * DES cipher implementation.
 * Delegates the block processing to a mode engine, which drives the DES core,
 * and uses a padding helper for the final block.
 */
public final class DESCipher extends CipherSpi
			     implements CipherEngine {
	
	// internal cipher core, driven through the mode engine
	protected DESCore 		core;
	
	// the mode engine
	private BlockEngine		modeEngine = null;

	// buffers data across update() calls
	private byte[]			buffer = null;
	// the buffered data length within the above array
	private int				bufferedLength = 0;
	
	// the block size in bytes used by the current mode
	private int				blockSize	= 0;	
		
	// number of bytes held back while processing updates
	private int				lookahead	= 0;
	
	// identifier of the current mode
	protected int		modeId;
	
	// padding helper
	private Padding	padding = null;

	// helper for finding padding lengths
	private int		lastBlockLeft	= 8;

	// to cache the direction of a multi-part operation
	private boolean	decrypting		= false;

	// compact integer codes representing the mode engine type
	// used simply in the initialization processes
	protected static final int ECB_MODE		= 0;
	protected static final int CBC_MODE		= 1;
	protected static final int CFB_MODE		= 2;
	protected static final int OFB_MODE		= 3;
	protected static final int PCBC_MODE	= 4;
	protected static final int CTR_MODE		= 5;		
	private static final int CTS_MODE		= 6;
		
	private static final String[] STRINGS;

	// decodes the string table
	static {
		String[] table = new String[37];
		String[] target = table;
		int index = 0;
		String encoded = "";
		int state = -1;
		while (true) {
			int current = state;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			for (int pos = 0; length > pos; pos++) {
				char ch = chars[pos];
				int key;
				switch (pos % 5) {
					case 0:
						key = 46;
						break;
					case 1:
						key = 65;
						break;
					case 2:
						key = 87;
						break;
					case 3:
						key = 74;
						break;
					default:
						key = 121;
						break;
				}
				chars[pos] = (char) (ch ^ key);
			}
			String value = new String(chars).intern();
			switch (current) {
				case 0:
					target[index] = value;
					target = table;
					index = 2;
					encoded = "";
					state = 1;
					continue;
				case 1:
					target[index] = value;
					target = table;
					index = 3;
					encoded = "";
					state = 2;
					continue;
				case 2:
					target[index] = value;
					target = table;
					index = 4;
					encoded = "";
					state = 3;
					continue;
				case 3:
					target[index] = value;
					target = table;
					index = 5;
					encoded = "";
					state = 4;
					continue;
				case 4:
					target[index] = value;
					target = table;
					index = 6;
					encoded = "";
					state = 5;
					continue;
				case 5:
					target[index] = value;
					target = table;
					index = 7;
					encoded = "";
					state = 6;
					continue;
				case 6:
					target[index] = value;
					target = table;
					index = 8;
					encoded = "";
					state = 7;
					continue;
				case 7:
					target[index] = value;
					target = table;
					index = 9;
					encoded = "";
					state = 8;
					continue;
				case 8:
					target[index] = value;
					target = table;
					index = 10;
					encoded = "";
					state = 9;
					continue;
				case 9:
					target[index] = value;
					target = table;
					index = 11;
					encoded = "";
					state = 10;
					continue;
				case 10:
					target[index] = value;
					target = table;
					index = 12;
					encoded = "";
					state = 11;
					continue;
				case 11:
					target[index] = value;
					target = table;
					index = 13;
					encoded = "";
					state = 12;
					continue;
				case 12:
					target[index] = value;
					target = table;
					index = 14;
					encoded = "";
					state = 13;
					continue;
				case 13:
					target[index] = value;
					target = table;
					index = 15;
					encoded = "";
					state = 14;
					continue;
				case 14:
					target[index] = value;
					target = table;
					index = 16;
					encoded = "";
					state = 15;
					continue;
				case 15:
					target[index] = value;
					target = table;
					index = 17;
					encoded = "";
					state = 16;
					continue;
				case 16:
					target[index] = value;
					target = table;
					index = 18;
					encoded = "";
					state = 17;
					continue;
				case 17:
					target[index] = value;
					target = table;
					index = 19;
					encoded = "";
					state = 18;
					continue;
				case 18:
					target[index] = value;
					target = table;
					index = 20;
					encoded = "";
					state = 19;
					continue;
				case 19:
					target[index] = value;
					target = table;
					index = 21;
					encoded = "";
					state = 20;
					continue;
				case 20:
					target[index] = value;
					target = table;
					index = 22;
					encoded = "";
					state = 21;
					continue;
				case 21:
					target[index] = value;
					target = table;
					index = 23;
					encoded = "";
					state = 22;
					continue;
				case 22:
					target[index] = value;
					target = table;
					index = 24;
					encoded = "";
					state = 23;
					continue;
				case 23:
					target[index] = value;
					target = table;
					index = 25;
					encoded = "";
					state = 24;
					continue;
				case 24:
					target[index] = value;
					target = table;
					index = 26;
					encoded = "";
					state = 25;
					continue;
				case 25:
					target[index] = value;
					target = table;
					index = 27;
					encoded = "";
					state = 26;
					continue;
				case 26:
					target[index] = value;
					target = table;
					index = 28;
					encoded = "";
					state = 27;
					continue;
				case 27:
					target[index] = value;
					target = table;
					index = 29;
					encoded = "";
					state = 28;
					continue;
				case 28:
					target[index] = value;
					target = table;
					index = 30;
					encoded = "";
					state = 29;
					continue;
				case 29:
					target[index] = value;
					target = table;
					index = 31;
					encoded = "";
					state = 30;
					continue;
				case 30:
					target[index] = value;
					target = table;
					index = 32;
					encoded = "";
					state = 31;
					continue;
				case 31:
					target[index] = value;
					target = table;
					index = 33;
					encoded = "";
					state = 32;
					continue;
				case 32:
					target[index] = value;
					target = table;
					index = 34;
					encoded = "";
					state = 33;
					continue;
				case 33:
					target[index] = value;
					target = table;
					index = 35;
					encoded = "";
					state = 34;
					continue;
				case 34:
					target[index] = value;
					target = table;
					index = 36;
					encoded = "";
					state = 35;
					continue;
				case 35:
					target[index] = value;
					STRINGS = table;
					break;
				default:
					target[index] = value;
					target = table;
					index = 1;
					encoded = "";
					state = 0;
					continue;
			}
			break;
		}
	}
    
	/**
	 * Default constructor: sets up the ECB mode engine and the default padding.
	 */
	public DESCipher() {

        if(!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(STRINGS[5]);
        }
		
		try {
			int mode = ECB_MODE;
			
			initCore();
			
			// set up blocksize field and buffer
			blockSize = 8;
			buffer = new byte[16];
		
			// set mode before padding, making eSP() calls easier
			modeId = mode;
			
			// set up the mode engine and give it a reference to the core
			ECBEngine eng = new ECBEngine();
			eng.setCore(core);
			modeEngine = eng;
			
			padding = new NoPadding();
		} catch (NoSuchAlgorithmException e) {
		}
	}
	
	/**
	 * Constructs a cipher bound to the given mode and padding.
	 * @param		mode			the mode name, not null
	 * @param		passedPadding	the padding name, not null
	 * @exception	NoSuchAlgorithmException	if the mode is not supported
	 * @exception	NoSuchPaddingException	if the padding is not supported or
	 *										does not fit the mode
	 */
	public DESCipher(String mode, String passedPadding) throws NoSuchAlgorithmException, NoSuchPaddingException {
	
        if(!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(STRINGS[5]);
        }
	
		initCore();
		
		blockSize = 8;
		buffer = new byte[16];
	
		// set mode before padding, making eSP() calls easier
		// creates the mode engine
		if (mode.equalsIgnoreCase(STRINGS[7])) {
			modeId = ECB_MODE;
			ECBEngine eng = new ECBEngine();
			eng.setCore(core);
			modeEngine = eng;
		} else {
			engineSetMode(mode);
		}
			
		// set up the padding helper
		if (passedPadding.equalsIgnoreCase(STRINGS[6])) {
			padding = new NoPadding();
		} else {
			engineSetPadding(passedPadding);
		}
	}
	
	/**
	 * Creates the DES core.
	 */
	protected void initCore() {
		core = new DESCore();
	}

	
	/**
	 * Figures out the mode and its size and sets the modeEngine to the right one for the job.
	 * Feedback modes may be followed by their block size in bits.
	 * @param		mode	a string specifying the cipher mode to be used
	 * @exception	NoSuchAlgorithmException	if the mode is null or not supported
	 */
	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {

		if (mode == null) {
			throw new NoSuchAlgorithmException(STRINGS[25]);
		}
		
		String transform = mode.toUpperCase(Locale.ENGLISH);
			
		if (transform.equals(STRINGS[7])) {
		
			return;
		
		} else if (transform.equals(STRINGS[24])) {
		
			modeId = CBC_MODE;
			CBCEngine eng = new CBCEngine();
			eng.setCore(core);
			modeEngine = eng;
			return;
		
		} else if (transform.equals(STRINGS[18])) {
			modeId = CTS_MODE;			
			modeEngine = new CounterEngine(core);
			lookahead = 9;
			padding = null;
			return;
		
		} else if (transform.startsWith(STRINGS[23])) {
			
			modeId = CFB_MODE;
			
			blockSize = 
				parseKeySize(mode, STRINGS[23].length(), 8);
				
			CFBEngine eng = new CFBEngine(blockSize);					
			// hook the core
			eng.setCore(core);
			
			modeEngine = eng;
			return;
		
		} else if (transform.startsWith(STRINGS[22])) {
			
			modeId = OFB_MODE;
			
			blockSize = 
				parseKeySize(mode, STRINGS[22].length(), 8);
				
			OFBEngine eng = new OFBEngine(blockSize);					
			eng.setCore(core);
			modeEngine = eng;
			return;
		
		} else if (transform.equals(STRINGS[21])) {
		
			modeId = PCBC_MODE;
			PCBCEngine eng = new PCBCEngine();
			eng.setCore(core);
			modeEngine = eng;
			return;

		} else if (transform.equals(STRINGS[12])) {
			modeId = CTR_MODE;
			CTSEngine eng = new CTSEngine();			
			eng.setCore(core);
			modeEngine = eng;
			return;
		} else {
			throw new NoSuchAlgorithmException(STRINGS[20] + mode + STRINGS[19]);
		}
	}
	
    /*
     * parses the block size in bits that may follow a mode name
     */
    private static int parseKeySize(String mode, int size, int defKeySize) throws NoSuchAlgorithmException {	
	int result = defKeySize;		    
	if (mode.length() > size) {
	
	    int keySizeBits;

	    try {
		keySizeBits = Integer.valueOf(mode.substring(size)).intValue();
		result = keySizeBits >> 3;
	    } catch (NumberFormatException e) {
		throw new NoSuchAlgorithmException(STRINGS[9] + 
			    mode + STRINGS[8]);
	    }
			
	    if (keySizeBits % 8 != 0 || result > defKeySize) {
		throw new NoSuchAlgorithmException(STRINGS[10] + mode);
	    }

	}

	return result;
    }

	/**
	*	Figures out the type of padding requested and sets up the pad field.
	*	@param	pad	a non-null String containing the padding desired 
	*	@exception NoSuchPaddingException if the padding requested is unsupported or does not fit the mode.
	*/
	@Override
	protected void engineSetPadding(String pad) throws NoSuchPaddingException {
	
		if (pad == null) {
			throw new NoSuchPaddingException(STRINGS[15]);
		}
		
		if (pad.equalsIgnoreCase(STRINGS[14])) {
			// do not allocate a new Object
			padding = null;
		} else {

			if (pad.equalsIgnoreCase(STRINGS[13])) {
				padding = new PKCS5Padding(8);
			} else {
								
				// rejects this padding for the CTR and CTS modes
				if (pad.equalsIgnoreCase(STRINGS[6])) {
										
					if (modeEngine != null) {
						if (modeId == CTR_MODE || modeId == CTS_MODE) {
							// set padding to null to prevent this getting accidentally ignored
							padding = null; 
							throw new NoSuchPaddingException(
								((modeId == CTR_MODE) ? STRINGS[12] : STRINGS[18]) 
									+ STRINGS[17]);
						}
					}
					return;
				}
				
				throw new NoSuchPaddingException(STRINGS[16] + pad + STRINGS[8]);
			}
		}
	}
	
	/**
	*	returns the DES blocksize.
	*	@return	BLOCKSIZE	the DES blocksize for reference
	*/
	@Override
	protected int engineGetBlockSize() {
		return 8;
	}

	/**
	 * Returns an estimate of the maximum output size in terms of the padding requested.
	 * @param	inLength	the length of the data to be processed
	 * @return	int	the maximum output size of the processed data
	 */
	@Override
	protected int engineGetOutputSize(int inLength) {
	
		// without padding, or when decrypting, the output is as long as the input;
		// when encrypting with padding, the padded length is returned
		int plainLength = bufferedLength + inLength;
		
		if (padding == null) {
			return plainLength;
		}
		
		if (decrypting) {
			return plainLength;
		} else {
			if (blockSize != 8) {
				if (plainLength < lastBlockLeft) {
					return lastBlockLeft;
				} else {
					return plainLength + 8 - 
						(plainLength - lastBlockLeft) % 8;
				}
			} else {
				return plainLength + padding.padLength(plainLength);
			}
		}
	}
	
	/* 
	 * Returns the IV of the mode engine, or null in ECB mode.
	 */
	@Override
	protected byte[] engineGetIV() {
		if (modeId == ECB_MODE) {
			return null;
		}
		
		// pop the IV off the Feedback cipher
		return ((FeedbackCipher) modeEngine).getIV();
	}
	
	/**
	 * Returns the AlgorithmParameters object holding the IV used in the
	 * feedback modes, or null in ECB mode.
	 */
	@Override
	protected AlgorithmParameters engineGetParameters() {
		// ECB -> no params
		if (modeId == ECB_MODE) {			
			return null;
		}
		
		byte[] IV = engineGetIV();
		 
		if (IV == null) {
			return null;
		}
		
		IvParameterSpec specIV = new IvParameterSpec(IV);
		AlgorithmParameters param = null;
		
		try {
			param = AlgorithmParameters.getInstance(STRINGS[2], STRINGS[1]);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(STRINGS[0]);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(STRINGS[0]);			
		}
		try {
			param.init(specIV);
		} catch (InvalidParameterSpecException ex) {
			throw new RuntimeException(STRINGS[3]);
		}

		return param;
	}

	/**
	 * initializes the cipher with a key and mode.
	 * @param		op		the cipher operation mode
	 * @param		key		encryption/decryption key
	 * @param		ignoreRandom	SecureRandom object
	 * @exception	InvalidKeyException	thrown when decrypting in a mode other than ECB
	 */
	@Override
	protected void engineInit(int op, Key key, SecureRandom ignoreRandom) 
	throws InvalidKeyException {
		// fix up decrypting value
		if (op == Cipher.DECRYPT_MODE || op == Cipher.UNWRAP_MODE) {
			if (modeId != ECB_MODE) {
				throw new InvalidKeyException(STRINGS[4]);
			}
			decrypting = true;
		} else {
			decrypting = false;
		}
		
		// Key Check
		if (key == null) {
			throw new NullPointerException();
		}
		
		// reset internal buffer pointer
		bufferedLength = 0;
		lastBlockLeft = 8;
		
		// for ECB, set the direction in the Core
		if (modeId == ECB_MODE) {
			modeEngine.init(key);
			// set Core operation
			core.setEncrypt(!decrypting);
			return;
		}
		
		// this mode always runs in the encrypting direction
		if (modeId == CTR_MODE) {
			decrypting = false;
		}
		
		byte[] iv = new byte[8];
				
		if (ignoreRandom == null) {
			new SecureRandom().nextBytes(iv);
		} else {
			ignoreRandom.nextBytes(iv);
		}
		
		IvParameterSpec param = new IvParameterSpec(iv);
		try {
			modeEngine.initWithIv(key, param);
			
			// set Core operation
			core.setEncrypt(!decrypting);
		} catch (InvalidAlgorithmParameterException ex) {
		}
	}
	
	/**
	 * initializes the cipher with a key, clear mode, and parameter spec.
	 * @param		op		the cipher operation mode
	 * @param		key		encryption/decryption key
	 * @param		spec	the parameter spec to use
	 * @param		ignoreRandom	SecureRandom object
	 * @exception	InvalidKeyException	thrown if the key is invalid
	 * @exception	InvalidAlgorithmParameterException	thrown if the spec 
	 *				is not an IvParameterSpec, or is missing when decrypting
	 *				in a mode other than ECB
	 */
	@Override
	protected void engineInit(int op, Key key, AlgorithmParameterSpec spec, 
	SecureRandom ignoreRandom) throws InvalidKeyException, 
	InvalidAlgorithmParameterException {
		// fix up decrypting value
		if (op == Cipher.DECRYPT_MODE || op == Cipher.UNWRAP_MODE) {
			if (modeId != ECB_MODE && spec == null) {
				throw new InvalidAlgorithmParameterException(STRINGS[4]);
			}
			decrypting = true;
		} else {
			decrypting = false;
		}
		
		// Key Check
		if (key == null) {
			throw new NullPointerException();
		}
		
		// reset internal buffer pointer
		bufferedLength = 0;
		lastBlockLeft = 8;

		// for ECB, set the direction in the Core
		// and ignore the other args
		if (modeId == ECB_MODE) {
			modeEngine.init(key);
			// set Core operation
			core.setEncrypt(!decrypting);
			return;
		}
		
		// this mode always runs in the encrypting direction
		if (modeId == CTR_MODE) {
			decrypting = false;
		}
		
		if (spec != null) {
			if (spec instanceof IvParameterSpec) {
				IvParameterSpec param = (IvParameterSpec) spec;
				modeEngine.initWithIv(key, param);			
			
				// set Core operation - always encrypting in OFB or CFB
				if (modeId == CFB_MODE || modeId == OFB_MODE) {
					core.setEncrypt(true);
				} else {
					core.setEncrypt(!decrypting);
				}
			} else {
				throw new InvalidAlgorithmParameterException(STRINGS[11]);
			}
		} else {
			if (ignoreRandom == null) {
				modeEngine.init(key);

				// set Core operation - always encrypting in OFB or CFB
				if (modeId == CFB_MODE || modeId == OFB_MODE) {
					core.setEncrypt(true);
				} else {
					core.setEncrypt(!decrypting);
				}
			} else {
				byte[] iv = new byte[8];
				
				ignoreRandom.nextBytes(iv);
				IvParameterSpec param = new IvParameterSpec(iv);
				modeEngine.initWithIv(key, param);		
		
				// set Core operation - always encrypting in OFB or CFB
				if (modeId == CFB_MODE || modeId == OFB_MODE) {
					core.setEncrypt(true);
				} else {
					core.setEncrypt(!decrypting);
				}
			}
		}
	}
	
	/**
	 * initializes the cipher with a key and an AlgorithmParameters object,
	 * from which an IvParameterSpec is extracted.
	 * @param		op		the cipher operation mode
	 * @param		key		encryption/decryption key
	 * @param		paramObj	the AlgorithmParameters object to be used
	 * @param		ignoreRandom	SecureRandom object
	 * @exception	InvalidKeyException	is thrown if the key is invalid
	 * @exception	InvalidAlgorithmParameterException	thrown if the
	 *				parameters do not hold an IvParameterSpec
	 */
	@Override
	protected void engineInit(int op, Key key, AlgorithmParameters paramObj, 
	SecureRandom ignoreRandom) throws InvalidKeyException, 
							InvalidAlgorithmParameterException {
		IvParameterSpec paramSpec = null;

		if (paramObj != null) {
			try {
				paramSpec = paramObj.getParameterSpec(IvParameterSpec.class);
			} catch (InvalidParameterSpecException ex) {
				throw new InvalidAlgorithmParameterException(STRINGS[11]);
			}
			
		}
		
		engineInit(op, key, paramSpec, ignoreRandom);
	}
	
	/**
	 * Continues a multiple-part operation.
	 * @param		in	the input data
	 * @param		inOfs	the offset in the input where processing starts
	 * @param		inLen	the number of bytes to be processed
	 * @return		byte[]	the results of processing the input bytes
	 */
	@Override
	protected byte[] engineUpdate(byte in[], int inOfs, int inLen) {
		byte temp[] = null;
		byte result[] = null;
		try {
			temp = new byte[engineGetOutputSize(inLen)];
			int count = engineUpdate(in, inOfs, inLen, temp, 0);
			if (count == temp.length) {
				result = temp;
			} else {
				result = new byte[count];
				System.arraycopy(temp, 0, result, 0, count);
			}
		} catch (ShortBufferException ignoreMe) {
		}
		return result;
	}
	
	/**
	 * Continues a multiple-part operation.
	 * Data held back by the lookahead, and a final block when decrypting with
	 * padding, stay buffered for doFinal.
	 * @param		in	the input data
	 * @param		inOfs	the offset from which to start processing in the data
	 * @param		inLen	the number of bytes to process from the offset
	 * @param		out	the output buffer to put the processed data
	 * @param		outOfs	offset into the output buffer to start from
	 * @return		int	the number of bytes processed
	 * @exception	ShortBufferException	if the output buffer is not large enough to hold the results
	 */
	@Override
	protected int engineUpdate(byte[] in, int inOfs, int inLen, byte[] out, int outOfs)
	throws ShortBufferException {
		// figure out how much data can be written to the output buffer
		int totalLength;
		int nProcessedBytes;
		
		// account for padding info when decrypting				
		totalLength = bufferedLength + inLen - lookahead;
		if (padding != null && decrypting) {
			totalLength -= 8;
		}
						
		// find blocksize multiples
		nProcessedBytes =
			(totalLength > 0) ? (totalLength - (totalLength % blockSize)) : 0;

		if (out == null || out.length - outOfs < nProcessedBytes) {
			throw new ShortBufferException(STRINGS[35] + nProcessedBytes + STRINGS[36]);
		}
		
		/*
		 * process that multiple of the block size from the buffer and the
		 * input, then refill the buffer with the remainder
		 */
		if (nProcessedBytes != 0) {
			byte[] currentBlock = new byte[nProcessedBytes];
						
			int needCopyBytes = nProcessedBytes - bufferedLength;
		
			int bufferCopyBytes = bufferedLength;
		
			if (needCopyBytes < 0) {
				needCopyBytes = 0;
				bufferCopyBytes = nProcessedBytes;
			}
			if (bufferedLength != 0) {
				System.arraycopy(buffer, 0, currentBlock, 0, bufferCopyBytes);
			}
				
			if (needCopyBytes > 0) {
				System.arraycopy(in, inOfs, currentBlock, bufferCopyBytes, needCopyBytes);
			}

			// process the collected data
			try {
				if (decrypting) {
					modeEngine.decrypt(currentBlock, 0, nProcessedBytes, out, outOfs);
				} else {
					modeEngine.encrypt(currentBlock, 0, nProcessedBytes, out, outOfs);				
				}
			}
			catch (IllegalBlockSizeException e) {
			}
			
			// track output padding
			if (blockSize != 8) {
				/* adjusting the length left in the last block
				 * for the data just processed
				 */
				if (nProcessedBytes < lastBlockLeft) {
					lastBlockLeft -= nProcessedBytes;
				} else {
					lastBlockLeft = 8 - 
						((nProcessedBytes - lastBlockLeft) % 8);					
				}
			}

			// adjust input data pointers
			inLen -= needCopyBytes;
			inOfs += needCopyBytes;
			// adjust output data pointer
			outOfs += nProcessedBytes;
			
			// drop the processed bytes from the buffer
			bufferedLength -= bufferCopyBytes;
			if (bufferedLength > 0) {
				System.arraycopy(buffer, bufferCopyBytes, buffer, 0, bufferedLength);
			}
		}
		
		if (inLen > 0) {
			System.arraycopy(in, inOfs, buffer, bufferedLength, inLen);
		}
		bufferedLength += inLen;

		if (nProcessedBytes < 0) {
			return 0;
		}

		return nProcessedBytes;
	}
	
	/**
	 * Finishes a multiple-part operation.
	 */
	@Override
	protected byte[] engineDoFinal(byte[] in, int inOfs, int inLen)
	throws IllegalBlockSizeException, BadPaddingException {
		byte[] out = null;
		try {
			byte[] temp = new byte[engineGetOutputSize(inLen)];
			int byteCount = engineDoFinal(in, inOfs, inLen, temp, 0);
			if (byteCount < temp.length) {
				out = new byte[byteCount];
				if (byteCount != 0) {
					System.arraycopy(temp, 0, out, 0, byteCount);		
				}
			} else {
				out = temp;
			}
		} catch (ShortBufferException ignoreMe) {
		}
		return out;
	}
	
	/**
	 * Finalize a multiple-part operation. Resets the internal buffer.
	 * Loads temporary buffer, extract padding, push into output buffer.
	 */	
	@Override
	protected int engineDoFinal(byte[] in, int inOfs, int inLen, byte[] out,
	int outOfs) throws IllegalBlockSizeException, ShortBufferException,
	BadPaddingException {
			int totalLength = bufferedLength + inLen;
			int nTempOutLength = 0;
			int nPadLength = 0;
			int nProcessedBytes = 0;

			if (blockSize != 8) {

				if (totalLength < lastBlockLeft) {
					lastBlockLeft -= totalLength;
				} else {
					lastBlockLeft = 8 - 
						((totalLength - lastBlockLeft) % 8);
				}
				// lastBlockLeft tracks the padded length
				nPadLength = nTempOutLength = lastBlockLeft;

			} else if (padding != null) {
				nPadLength = padding.padLength(totalLength);
			}
			
			// decrypting with padding needs whole blocks
			if (lastBlockLeft > 0 && lastBlockLeft != 8 
			&& padding != null && decrypting) {
				throw new IllegalBlockSizeException(STRINGS[32]);
			}

			if (!decrypting && padding != null) {
				nTempOutLength = totalLength + nPadLength;
			} else {
				nTempOutLength = totalLength;
			}

			if (out == null 
			|| 
				((out.length - outOfs) < nTempOutLength 
			&& 
				!(decrypting && padding != null))) {
					throw new ShortBufferException(STRINGS[31] + (out.length - outOfs) 
					+ 	STRINGS[30] + nTempOutLength + STRINGS[34]);				
			}

			byte[] tempBuffer = null;
			byte[] paddingBuffer = null;

			// encryption with padding requires adding trailing data
			if (padding != null && !decrypting) {
			
				// put the padded result in paddingBuffer
				tempBuffer = null;
				paddingBuffer = new byte[nTempOutLength];
				
				if (bufferedLength != 0) {
					System.arraycopy(buffer, 0, paddingBuffer, 
										0, bufferedLength);
				}
				if (inLen != 0) {
					System.arraycopy(in, inOfs, paddingBuffer, 
										bufferedLength, inLen);
				}
				
				padding.padWithLen(paddingBuffer, totalLength, nPadLength);
				
				// encrypt the whole paddingBuffer
				nProcessedBytes = 
					cryptBlocks(paddingBuffer, 0, out, outOfs, 
								nTempOutLength);
			} else {
			
				tempBuffer = out;
				int tempoff = outOfs;
				
				if (padding != null) {
					// decryption with padding demands a temp buffer
					// for the de-padding processing
					tempBuffer = new byte[totalLength];
					tempoff = 0;
				}

				if (bufferedLength == 0) {
				
					// nothing buffered: process the input directly
					nProcessedBytes = 
						cryptBlocks(in, inOfs, tempBuffer, tempoff, inLen);
				} else {

					// join the buffered data and the input in a new array
					paddingBuffer = new byte[totalLength];				
					System.arraycopy(buffer, 0, paddingBuffer, 0, bufferedLength);
					if (inLen != 0) {
						System.arraycopy(in, inOfs, 
										 paddingBuffer, bufferedLength, inLen);
					}
					
					nProcessedBytes = 
						cryptBlocks(paddingBuffer, 0, tempBuffer, tempoff, 
									totalLength);
				}
			}
			
			// when decrypting, strip padding if it exists...
			if (decrypting && padding != null) {
			
				int padLength = 
					padding.unpad(tempBuffer, 0, nProcessedBytes);

				if (padLength < 0) {
					throw new BadPaddingException(STRINGS[33]);
				} else {
					nProcessedBytes = padLength;
				}
				
				// verify and push non-padded tempBuffer into output buffer
				if (out.length - outOfs < nProcessedBytes) {
				
					throw new ShortBufferException(STRINGS[31]
							+ (out.length - outOfs) 
							+ STRINGS[30] 
							+ nProcessedBytes + STRINGS[34]);
				}
				for (int pushOut = 0; pushOut < nProcessedBytes; pushOut++) {
					out[outOfs + pushOut] = tempBuffer[pushOut];
				}
			}
			
			// unbuffer and reset padding metadata
			bufferedLength = 0;
			lastBlockLeft = 8;

			// reset feedback register if appropriate
			if (modeId != ECB_MODE) {
				((FeedbackCipher) modeEngine).reset();
			}
			
			return nProcessedBytes;
	}
	
	/*
	 * a private method to funnel the final crypting operations through for checking
	 */
	private int cryptBlocks(byte[] inFinal, int inOfs, byte[] outInFinal, 
		int outOfs, int totalLength)
		throws IllegalBlockSizeException {
		int nProcessedBytes = 0;
		
		if (inFinal == null || totalLength == 0) {
			return nProcessedBytes;
		}
		
		// CFB, OFB, CTR and CTS accept lengths that are not a multiple of the block size
		if (!(
			modeId == CFB_MODE 
			|| modeId == OFB_MODE 
			|| modeId == CTR_MODE
			|| modeId == CTS_MODE
		)) {
			if (totalLength % blockSize != 0) {
				if (padding != null) {
					throw new IllegalBlockSizeException(STRINGS[29] + blockSize + STRINGS[28]);
				} else {
					throw new IllegalBlockSizeException(STRINGS[27] + blockSize + STRINGS[28]);
				}
			}
		}			
		
		if (decrypting) {
			modeEngine.decryptFinal(inFinal, inOfs, totalLength, outInFinal, outOfs);
		} else {
			modeEngine.encryptFinal(inFinal, inOfs, totalLength, outInFinal, outOfs);
		}
		
		nProcessedBytes = totalLength;
		
		return nProcessedBytes;
	}
	
	/* 
	 * @param		key			the Key object to measure
	 * @return		int			the key size of that key
	 * @exception	InvalidKeyException	if the key does not contain an 8 byte key
	 */
	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		byte[] keyBytes = key.getEncoded();
		if (keyBytes.length != 8) {
			throw new InvalidKeyException();
		}
		return 56;
	}
	
	/**
	 * wraps a Key object using the Cipher's underlying crypto logic.
	 * @param		key			the key to wrap
	 * @return		byte[]		the Key object wrapped as byte data
	 * @exception	IllegalBlockSizeException	if the key length does not fit the mode.
	 * @exception	InvalidKeyException	if cannot extract the bytes from 
	 *									the incoming key
	 */
	@Override
	protected byte[] engineWrap(java.security.Key key) throws 
	IllegalBlockSizeException, InvalidKeyException {
		byte wrappedKey[] = null;
		try {
			byte[] keyBytes = key.getEncoded();
			if (keyBytes == null || keyBytes.length == 0) {
				throw new InvalidKeyException(STRINGS[26]);
			}
			wrappedKey = engineDoFinal(keyBytes, 0, keyBytes.length);
		} catch (BadPaddingException unexpectedBug) {
		} 
		return wrappedKey;
	}
		
	/**
	 * unwraps a wrapped Key object using the Cipher's underlying crypto.
	 * @param		wrappedKey		the wrapped key bytes
	 * @param		wrappedKeyAlgorithm		the algorithm of the wrapped key
	 * @param		wrappedKeyType	the type of the Key object (public, private, secret)
	 * @return		Key		an object of the specified type, or null for an unknown type
	 * @exception	InvalidKeyException	if the wrapped key cannot be decrypted
	 */
	@Override
	protected Key engineUnwrap(byte wrappedKey[], String wrappedKeyAlgorithm, 
	int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
		Key key = null;
		byte[] specKeyMaterial = null;
		try {
			specKeyMaterial = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException ex) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException ex) {
			throw new InvalidKeyException();
		}
		
		switch (wrappedKeyType) {
			case Cipher.PUBLIC_KEY :
				key = ConstructKeys.createPublicKey(
						specKeyMaterial, wrappedKeyAlgorithm);
				break;
			case Cipher.PRIVATE_KEY :
				key = ConstructKeys.createPrivateKey(
						specKeyMaterial, wrappedKeyAlgorithm);
				break;
			case Cipher.SECRET_KEY :
				key = ConstructKeys.createSecretKey(
						specKeyMaterial, wrappedKeyAlgorithm);
				break;
		}
		
		return key;
	}
}
