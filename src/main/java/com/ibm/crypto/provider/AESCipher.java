/*
 * Implements an AES CipherSpi with a fixed 16-byte block: the constructor picks a mode engine and
 * a Padding by name, engineInit sets direction and IV on that engine, engineUpdate processes whole
 * segments and keeps the rest in an internal buffer, and engineDoFinal pads or unpads and finishes
 * the message. The engines all share one AESKeyHolder, which is prepared after each engine init.
 * The mode must be chosen before the padding, because some paddings are refused for some modes.
 * buffer, bufferedLength and padRemaining carry over between update calls until doFinal resets
 * them. All messages come from a string table built when the class loads.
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

/**
 * Every public constructor first runs the class verification check and throws SecurityException if
 * it fails.
 */
public final class AESCipher extends CipherSpi implements AESKeyConstants
{
  private static final int AES_BLOCK_SIZE = 16;
  /**
   * Holds input not yet processed; its 32 bytes are sized from the 16-byte block and are not
   * resized when a feedback mode later shrinks blockSize.
   */
  private byte[] buffer = null; // initialized by constructors
  /**
   * Bytes processed per step: 16 for block modes, or the CFB/OFB feedback size in bytes.
   */
  private int blockSize = 0; // initialized by constructors
  private int bufferedLength = 0;
  /**
   * Bytes engineUpdate holds back from output; only the mode built on CounterEngine sets it, to
   * 17.
   */
  private int lookAhead = 0;
  /**
   * Bytes left until the next 16-byte boundary when blockSize is below 16; reset to 16 by every
   * init and by doFinal.
   */
  private int padRemaining = AES_BLOCK_SIZE;
  private Padding padding = null;  // initialized by constructors
  private BlockEngine modeEngine = null;  // initialized by constructors
  private int modeId;
  /**
   * Set by engineInit; selects decrypt or encrypt calls on modeEngine and turns padding into
   * unpadding.
   */
  private boolean decrypting = false;
  private static final int MODE_ECB = 0;
  private static final int MODE_CBC = 1;
  private static final int MODE_CFB = 2;
  private static final int MODE_OFB = 3;
  private static final int MODE_CTR = 4;
  private static final int MODE_PCBC = 5;
  private static final int MODE_CTS = 6;
  /**
   * One key holder created per cipher and passed to each engine built for it.
   */
  private AESKeyHolder keyState;

  public AESCipher()
  {
    // The no-argument form defaults to ECB with a NoPadding object; a NoSuchAlgorithmException
    // from initKeyState is ignored.
    if (IBMJCE.isVerified(getClass()) == false)
      throw (new SecurityException(strings[15]));
    try
    {
      initKeyState();
      blockSize = AES_BLOCK_SIZE;
      buffer = new byte[2 * blockSize]; // double in case block is used
      modeId = MODE_ECB;
      ECBEngine ecbMode = new ECBEngine();
      ecbMode.setKeyHolder(keyState);
      modeEngine = ecbMode;
      padding = new NoPadding(AES_BLOCK_SIZE);
    } catch (NoSuchAlgorithmException xcp)
    {
    }
  }

  public AESCipher(String mode, String pad)
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
      if (IBMJCE.isVerified(getClass()) == false)
          throw (new SecurityException(strings[15]));        
    initKeyState();
    blockSize = AES_BLOCK_SIZE; // will be corrected by engineSetMode
    buffer = new byte[2 * blockSize]; // double in case blockis used
    // ECB is set up directly; any other name goes through engineSetMode, which may replace
    // blockSize and padding.
    if (mode.equalsIgnoreCase(strings[29]))
    {
      modeId = MODE_ECB;
      ECBEngine ecbMode = new ECBEngine();
      ecbMode.setKeyHolder(keyState);
      modeEngine = ecbMode;
    } else
      engineSetMode(mode); // may throw NoSuchAlgorithmException
    // Padding is set after the mode so that engineSetPadding can check modeId.
    if (pad.equalsIgnoreCase(strings[6]))
      padding = new NoPadding(AES_BLOCK_SIZE);
    else
      engineSetPadding(pad); // may throw NoSuchPaddingException
  }
  private void initKeyState() {
      this.keyState = new AESKeyHolder();
  }
  /**
   * Each branch sets modeId and a fresh engine bound to keyState; names are compared in upper case
   * using the English locale. Only the CounterEngine branch changes lookAhead and clears padding.
   */
  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    if (mode == null)
      throw (new NoSuchAlgorithmException(strings[28]));
    String modeUC = mode.toUpperCase(Locale.ENGLISH);
    if (modeUC.equals(strings[29]))
    {
      /*
       * The constructors already set up this mode, so nothing changes.
       */
    } else if (modeUC.equals(strings[27]))
    {
      modeId = MODE_CBC;
      CBCMode cbcMode = new CBCMode();
      cbcMode.setKeyHolder(keyState);
      modeEngine = cbcMode;
    } else if (modeUC.equals(strings[1]))
    {
      modeId = MODE_CTS;
      modeEngine = new CounterEngine(keyState);
      lookAhead = AES_BLOCK_SIZE + 1;
      padding = null;
    } else if (modeUC.startsWith(strings[26]))
    {
      modeId = MODE_CFB;
      blockSize = parseFeedbackSize(mode, strings[26].length(), AES_BLOCK_SIZE);
      CFBMode cfbEngine = new CFBMode(blockSize);
      cfbEngine.setKeyHolder(keyState);
      modeEngine = cfbEngine;
    } else if (modeUC.startsWith(strings[25]))
    {
      modeId = MODE_OFB;
      blockSize = parseFeedbackSize(mode, strings[25].length(), AES_BLOCK_SIZE);
      OFBMode ofbEngine = new OFBMode(blockSize);
      ofbEngine.setKeyHolder(keyState);
      modeEngine = ofbEngine;
    } else if (modeUC.equals(strings[24]))
    {
      modeId = MODE_CTR;
      CTRMode ctrMode = new CTRMode();
      ctrMode.setKeyHolder(keyState);
      modeEngine = ctrMode;
    } else if (modeUC.equals(strings[2]))
    {
      modeId = MODE_PCBC;
      CTSEngine prCbcEngine = new CTSEngine();
      prCbcEngine.setKeyHolder(keyState);
      modeEngine = prCbcEngine;
    } else
      throw (new NoSuchAlgorithmException(strings[23]
          + mode
          + strings[30]));
  }
  /**
   * Turns an optional bit-count suffix after the mode prefix into a byte count: a suffix of 64
   * gives 64 >> 3 = 8 bytes, no suffix gives defBlockSize (16), a suffix of 12 fails the
   * multiple-of-8 test, and 256 fails because 32 exceeds 16.
   */
  private static int parseFeedbackSize(String modeStr,
              int offset, int defBlockSize)
    throws NoSuchAlgorithmException
  {
    int feedbackSize = defBlockSize;
    if (modeStr.length() > offset)
    {
      int feedbackBits;
      try
      {
        feedbackBits = Integer.valueOf(modeStr
            .substring(offset));
        feedbackSize = feedbackBits >> 3;
      } catch (NumberFormatException xcp)
      {
        throw (new NoSuchAlgorithmException(strings[22]
            + modeStr + strings[3]));
      }
      if (feedbackBits % 8 != 0 || feedbackSize > defBlockSize)
        throw (new NoSuchAlgorithmException(strings[21] + modeStr));
    }
    return feedbackSize;
  }
  /**
   * strings[5] clears padding to null, strings[4] installs PKCS5 padding over 16 bytes, and
   * strings[6] keeps the current padding but is refused in the PCBC and CTS modes.
   */
  protected void engineSetPadding(String pad) throws NoSuchPaddingException
  {
    if (pad == null)
      throw (new NoSuchPaddingException(strings[7]));
    if (pad.equalsIgnoreCase(strings[5]))
    {
      padding = null;
    } else if (pad.equalsIgnoreCase(strings[4]))
    {
      padding = new PKCS5Padding(AES_BLOCK_SIZE);
    } else if (pad.equalsIgnoreCase(strings[6]))
    {
      if (modeEngine != null && (modeId == MODE_PCBC || modeId == MODE_CTS))
      {
        padding = null;
        throw (new NoSuchPaddingException((modeId == MODE_PCBC
            ? strings[2] : strings[1])
            + strings[0]));
      }
      return;
    } else
      throw (new NoSuchPaddingException(strings[8] + pad
          + strings[3]));
  }
  // The rest of this class is logic to drive the modeEngine
  // object according to the particular mode and padding.
  protected int engineGetBlockSize()
  {
    return (AES_BLOCK_SIZE);
  }

  /**
   * With no padding, or when decrypting, the size is just buffered plus new bytes. For a 16-byte
   * blockSize it adds padding.padLength. For smaller feedback sizes it rounds up to the next
   * 16-byte boundary using padRemaining: with padRemaining 16 and updateLen 20 it returns 20 + 16
   * - 4 = 32, and with updateLen 10 it returns 16.
   */
  protected int engineGetOutputSize(int inputLen)
  {
    int updateLen = bufferedLength + inputLen;
    if (padding == null)
      return updateLen;
    if (decrypting)
      return updateLen;
    if (blockSize != AES_BLOCK_SIZE)
    {
      if (updateLen < padRemaining)
        return padRemaining;
      return (updateLen + AES_BLOCK_SIZE - (updateLen - padRemaining)
          % AES_BLOCK_SIZE);
    } else
      return (updateLen + padding.padLength(updateLen));
  }

  protected byte[] engineGetIV()
  {
    // ECB has no IV; every other mode's engine is cast to FeedbackCipher to read it.
    if (modeId == MODE_ECB)
      return (null);
    return (((FeedbackCipher)modeEngine).getIV());
  }

  protected AlgorithmParameters engineGetParameters()
  {
    AlgorithmParameters result = null;
    if (modeId == MODE_ECB)
      return (null);
    byte[] iv = engineGetIV();
    if (iv == null)
      return (null);
    IvParameterSpec ivSpec = new IvParameterSpec(iv);
    try
    {
      // The provider lookup and init failures are turned into unchecked exceptions.
      result = AlgorithmParameters.getInstance(strings[14], strings[13]);
    } catch (NoSuchAlgorithmException xcp)
    {
      throw (new RuntimeException(strings[12]));
    } catch (NoSuchProviderException xcp)
    {
      throw (new RuntimeException(strings[12]));
    }
    try
    {
      result.init(ivSpec);
    } catch (InvalidParameterSpecException xcp)
    {
      throw (new RuntimeException(strings[11]));
    }
    return (result);
  }

  /**
   * With only a key, decryption is accepted in ECB mode alone. Other modes get a fresh 16-byte IV
   * from the supplied SecureRandom, or from a new one when none is given.
   */
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
    {
      if (modeId != MODE_ECB)
        throw (new InvalidKeyException(strings[37]));
      this.decrypting = true;
    } else
      this.decrypting = false;
    if (key == null)
      throw (new InvalidKeyException(strings[36]));
    bufferedLength = 0;
    padRemaining = AES_BLOCK_SIZE;
    if (modeId == MODE_ECB)
    {
      modeEngine.init(key);
      // The key holder is prepared only after the engine has taken the key.
      this.keyState.prepare();
      return;
    }
    // In PCBC mode decrypting is cleared whatever the opmode, so later calls use the engine's
    // encrypt methods.
    if (modeId == MODE_PCBC)
      this.decrypting = false;
    byte[] iv = new byte[AES_BLOCK_SIZE];
    SecureRandom sr = random;
        if (sr == null) {
            sr = new SecureRandom();
        }
        sr.nextBytes(iv);
    IvParameterSpec ivSpec = new IvParameterSpec(iv);
    try
    {
      modeEngine.init(key, ivSpec);
      this.keyState.prepare();
    } catch (InvalidAlgorithmParameterException xcp)
    {
    }
  }

  protected void engineInit(int opmode, Key key,
              AlgorithmParameterSpec params,
              SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
    {
      // Decrypting in a non-ECB mode needs explicit parameters; ECB ignores params.
      if (modeId != MODE_ECB && params == null)
        throw (new InvalidAlgorithmParameterException(strings[37]));
      this.decrypting = true;
    } else
      this.decrypting = false;
    if (key == null)
      throw (new InvalidKeyException(strings[36]));
    bufferedLength = 0;
    padRemaining = AES_BLOCK_SIZE;
    if (modeId == MODE_ECB)
    {
      modeEngine.init(key);
      this.keyState.prepare();
      return;
    }
    if (modeId == MODE_PCBC)
      this.decrypting = false;
    // IV source order: an IvParameterSpec if given; otherwise with no SecureRandom the engine is
    // initialised from the key alone; otherwise a random 16-byte IV is drawn.
    if (params != null)
    {
      if (!(params instanceof IvParameterSpec))
        throw (new InvalidAlgorithmParameterException(
            strings[20]));
      IvParameterSpec ivSpec = (IvParameterSpec) params;
      modeEngine.init(key, ivSpec);
      this.keyState.prepare();
    } else if (random == null)
    {
      modeEngine.init(key);
      this.keyState.prepare();
    } else
    {
      byte[] iv = new byte[AES_BLOCK_SIZE];
      random.nextBytes(iv);
      IvParameterSpec ivSpec = new IvParameterSpec(iv);
      modeEngine.init(key, ivSpec);
      this.keyState.prepare();
    }
  }

  protected void engineInit(int opmode, Key key,
              AlgorithmParameters params,
              SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Converts AlgorithmParameters to an IvParameterSpec, or passes null, so the spec overload's
    // rules apply unchanged.
    IvParameterSpec ivSpec = null;
    if (params != null)
    {
      try
      {
        ivSpec = params.getParameterSpec(IvParameterSpec.class);
      } catch (InvalidParameterSpecException xcp)
      {
        throw (new InvalidAlgorithmParameterException(
            strings[20]));
      }
    }
    engineInit(opmode, key, (AlgorithmParameterSpec) ivSpec, random);
  }

  protected byte[] engineUpdate(byte[] input, int offset, int inputLen)
  {
    byte[] result = null;
    try
    {
      // Sizes a scratch array from engineGetOutputSize and trims it to the bytes actually written.
      byte[] output = new byte[engineGetOutputSize(inputLen)];
      int outputLen = engineUpdate(input, offset, inputLen, output, 0);
      if (outputLen == output.length)
      {
        result = output;
      } else
      {
        result = new byte[outputLen];
        System.arraycopy(output, 0, result, 0, outputLen);
      }
    } catch (ShortBufferException xcp)
    {
    }
    return (result);
  }

  protected int engineUpdate(byte[] input, int offset, int inputLen,
              byte[] output, int outputOffset)
    throws ShortBufferException
  {
    // Emits only whole blockSize multiples, minus lookAhead, and minus one more 16-byte block when
    // unpadding so the last block waits for doFinal. Example: padded decryption with nothing
    // buffered and 40 new bytes gives 40 - 16 = 24, which rounds down to 16 output bytes and
    // leaves 24 buffered.
    int outputLen = bufferedLength + inputLen - lookAhead;
    if (padding != null && decrypting)
      outputLen -= AES_BLOCK_SIZE;
    outputLen = outputLen > 0 ? (outputLen - outputLen % blockSize) : 0;
    // The size check runs before any state changes, so a short output array leaves buffered data
    // intact.
    if (output == null || output.length - outputOffset < outputLen)
      throw (new ShortBufferException(strings[9]
          + outputLen
          + strings[10]));
    if (outputLen != 0)
    {
      byte[] updBuf = new byte[outputLen];
      int inputToUse = outputLen - bufferedLength;
      int bufferToUse = bufferedLength;
      // When the buffer alone covers outputLen, only that much is taken from it and the rest of
      // the buffer is shifted to its front.
      if (inputToUse < 0)
      {
        inputToUse = 0;
        bufferToUse = outputLen;
      }
      if (bufferedLength != 0)
        System.arraycopy(buffer, 0, updBuf, 0, bufferToUse);
      if (inputToUse > 0)
        System.arraycopy(input, offset, updBuf, bufferToUse, inputToUse);
      try
      {
        if (decrypting)
          modeEngine.decrypt(updBuf, 0, outputLen, output, outputOffset);
        else
          modeEngine.encrypt(updBuf, 0, outputLen, output, outputOffset);
      } catch (IllegalBlockSizeException xcp)
      {
      }
      // For feedback sizes below 16, padRemaining moves toward the next 16-byte boundary: starting
      // at 16, an 8-byte output leaves 8, and a following 24-byte output gives 16 - (16 % 16) =
      // 16.
      if (blockSize != AES_BLOCK_SIZE)
      {
        if (outputLen < padRemaining)
          padRemaining -= outputLen;
        else
          padRemaining = (AES_BLOCK_SIZE - (outputLen - padRemaining)
              % AES_BLOCK_SIZE);
      }
      inputLen -= inputToUse;
      offset += inputToUse;
      outputOffset += outputLen;
      bufferedLength -= bufferToUse;
      if (bufferedLength > 0)
        System.arraycopy(buffer, bufferToUse, buffer, 0, bufferedLength);
    }
    // Leftover input is appended after whatever stayed in the buffer.
    if (inputLen > 0)
      System.arraycopy(input, offset, buffer, bufferedLength, inputLen);
    bufferedLength += inputLen;
    return (outputLen < 0 ? 0 : outputLen);
  }

  protected byte[] engineDoFinal(byte[] input, int offset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    byte[] result = null;
    try
    {
      // Same sizing and trimming as the allocating update; short output lands in a new array of
      // the exact length.
      byte[] output = new byte[engineGetOutputSize(inputLen)];
      int outputLen = engineDoFinal(input, offset, inputLen, output, 0);
      if (outputLen < output.length)
      {
        result = new byte[outputLen];
        if (outputLen != 0)
          System.arraycopy(output, 0, result, 0, outputLen);
      } else
        result = output;
    } catch (ShortBufferException xcp)
    {
    }
    return (result);
  }

  protected int engineDoFinal(byte[] input, int offset, int inputLen,
            byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException,
    BadPaddingException
  {
    // padLen is the bytes needed to reach a 16-byte boundary: for small feedback sizes it comes
    // from padRemaining after adding updateLen, otherwise from padding.padLength.
    int updateLen = bufferedLength + inputLen;
    int outputLen = updateLen;
    int padLen = 0;
    if (blockSize != AES_BLOCK_SIZE)
    {
      if (updateLen < padRemaining)
        padRemaining -= updateLen;
      else
        padRemaining = (AES_BLOCK_SIZE - (updateLen - padRemaining)
            % AES_BLOCK_SIZE);
      padLen = padRemaining;
    } else if (padding != null)
    {
      padLen = padding.padLength(updateLen);
    }
    /*
     * Padded decryption needs input that ends on a whole block.
     */
    if (padRemaining > 0 && padRemaining != AES_BLOCK_SIZE 
                  && padding != null && decrypting)
      throw (new IllegalBlockSizeException(strings[33]));
    if (!decrypting && padding != null)
      outputLen += padLen;
    // The size check is skipped for padded decryption because the real length is known only after
    // unpadding, and it is checked again below.
    if (output == null || (output.length - outputOffset < outputLen
        && !(decrypting && padding != null)))
      throw (new ShortBufferException(strings[32]
          + (output.length - outputOffset)
          + strings[31] + outputLen + strings[35]));
    byte[] finalBuf = null;
    byte[] minimalBuf = null;
    int updOutputLen;
    if (padding == null || decrypting)
    {
      /*
       * Without padding the result goes straight into the caller's
       * buffer; when unpadding, decrypt into a scratch buffer first.
       */
      finalBuf = minimalBuf = output;
      int finalOffset = outputOffset;
      if (padding != null)
      {
        finalBuf = new byte[updateLen];
        finalOffset = 0;
      }
      /*
       * Join the buffered bytes and the new input into a single array
       * if necessary.
       */
      if (bufferedLength == 0)
      {
        updOutputLen = cryptBlocks(input, offset, finalBuf,
                      finalOffset, inputLen);
      } else
      {
        // Buffered bytes and new input are joined so cryptBlocks sees one contiguous run.
        minimalBuf = new byte[updateLen];
        System.arraycopy(buffer, 0, minimalBuf, 0, bufferedLength);
        if (inputLen != 0)
          System.arraycopy(input, offset,
                   minimalBuf, bufferedLength, inputLen);
        updOutputLen = cryptBlocks(minimalBuf, 0, finalBuf,
                      finalOffset, updateLen);
      }
      /*
       * Now do the unpadding if that applies.
       */
      if (decrypting && padding != null)
      {
        // A negative result from unpad marks bad padding; the unpadded bytes are then copied from
        // the scratch buffer into output.
        int unpadLen = padding.unpad(finalBuf, 0, updOutputLen);
        if (unpadLen < 0)
          throw (new BadPaddingException(strings[34]));
        updOutputLen = unpadLen;
        if (output.length - outputOffset < unpadLen)
          throw (new ShortBufferException(strings[32]
              + (output.length - outputOffset)
              + strings[31] + unpadLen
              + strings[35]));
        for (int i = 0; i < updOutputLen; i++)
          output[outputOffset + i] = finalBuf[i];
      }
    } else
    {
      /*
       * All the bytes in the final padded block get returned. So create an
       * auxiliary buffer that we will return in its entirety.
       */
      finalBuf = new byte[outputLen];
      if (bufferedLength != 0)
        System.arraycopy(buffer, 0, finalBuf, 0, bufferedLength);
      if (inputLen != 0)
        System.arraycopy(input, offset, finalBuf,
                  bufferedLength, inputLen);
      /*
       * Now add the padding and do the final crypto
       */
      padding.padWithLen(finalBuf, updateLen, padLen);
      updOutputLen = cryptBlocks(finalBuf, 0, output,
                      outputOffset, outputLen);
    }
    // Clearing the buffer and boundary counter, and resetting feedback engines, readies the cipher
    // for a new message with the same key.
    bufferedLength = 0;
    padRemaining = AES_BLOCK_SIZE;
    if (modeId != MODE_ECB)
      ((FeedbackCipher)modeEngine).reset();
    return (updOutputLen);
  }

  /**
   * Block modes (ECB, CBC) need the length to be a multiple of blockSize, with the message
   * depending on whether padding is null; CFB, OFB, PCBC, CTS and CTR accept any length. Returns
   * inputLen as the number of bytes written.
   */
  private int cryptBlocks(byte[] input, int offset,
              byte[] output, int outputOffset, int inputLen)
    throws IllegalBlockSizeException
  {
    if (input == null || inputLen == 0)
      return (0);
    if (modeId != MODE_CFB && modeId != MODE_OFB
        && modeId != MODE_PCBC && modeId != MODE_CTS && modeId != MODE_CTR
        && inputLen % blockSize != 0)
    {
      if (padding == null)
        throw (new IllegalBlockSizeException(strings[17]
            + blockSize
            + strings[18]));
      else
        throw (new IllegalBlockSizeException(strings[19]
            + blockSize + strings[18]));
    }
    if (decrypting)
      modeEngine.decryptFinal(input, offset, inputLen, output, outputOffset);
    else
      modeEngine.encryptFinal(input, offset, inputLen, output, outputOffset);
    return (inputLen);
  }

  /**
   * Wraps by running the key's encoding through engineDoFinal; a null or empty encoding is
   * refused.
   */
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] result = null;
    try
    {
      byte[] keyBits = key.getEncoded();
      if (keyBits == null || keyBits.length == 0)
        throw (new InvalidKeyException(strings[16]));
      result = engineDoFinal(keyBits, 0, keyBits.length);
    } catch (BadPaddingException xcp)
    {
    }
    return (result);
  }

  protected Key engineUnwrap(byte[] wrappedKey, String algorithm,
              int type) throws InvalidKeyException,
    NoSuchAlgorithmException
  {
    Key result = null;
    byte[] keyBits = null;
    try
    {
      // Padding and block-size failures in decryption are reported as InvalidKeyException.
      keyBits = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (BadPaddingException xcp)
    {
      throw (new InvalidKeyException());
    } catch (IllegalBlockSizeException xcp)
    {
      throw (new InvalidKeyException());
    }
    // A type other than the three Cipher key constants leaves result null.
    switch (type)
    {
        case Cipher.SECRET_KEY:
        result = ConstructKeys.createSecretKey(keyBits, algorithm);
        break;
        case Cipher.PRIVATE_KEY:
        result = ConstructKeys.createPrivateKey(keyBits, algorithm);
        break;
        case Cipher.PUBLIC_KEY:
        result = ConstructKeys.createPublicKey(keyBits, algorithm);
        break;
    }
     return (result);
 }

    protected int engineGetKeySize(Key key) throws InvalidKeyException
    {
        byte[] encoding = key.getEncoded();
        // The encoded length in bytes must pass AESKeyHolder's check; a 32-byte encoding returns
        // 256 bits.
        if (!AESKeyHolder.isValidKeyLength(encoding.length))
        {
            throw new InvalidKeyException(strings[38] + encoding.length + strings[18]);
        }
        return encoding.length * 8;
    }

  private static final String[] strings;

  // Message table, each entry run through the XOR key 83, 4, 91, 98, 5.
  static
  {
    // Builds 39 entries; each character is XORed with the key chosen by its position modulo 5, and
    // each result is interned.
    String[] table = new String[39];
    for (int index = 0; index < table.length; index++)
    {
      char[] chars = "".toCharArray();
      for (int pos = 0; pos < chars.length; pos++)
      {
        int key;
        switch (pos % 5)
        {
          case 0:
            key = 83;
            break;
          case 1:
            key = 4;
            break;
          case 2:
            key = 91;
            break;
          case 3:
            key = 98;
            break;
          default:
            key = 5;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ key);
      }
      table[index] = new String(chars).intern();
    }
    strings = table;
  }
}
