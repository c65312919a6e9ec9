/*
 * Implements a JCE cipher with a 16-byte block, built from a CoreTransform engine that is wrapped
 * by a chaining engine chosen by mode name. The constructors and engineSetMode pick that engine,
 * and engineInit gives it the key, an optional IV and the direction. engineUpdate keeps the
 * partial tail in buffer and passes only whole blocks of blockSize to the engine. engineDoFinal
 * sends whatever remains, then clears the buffer and resets any feedback engine. Key wrapping and
 * unwrapping both go through engineDoFinal, so an init call must come before any of them.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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

public final class Mars extends CipherSpi implements CipherModeSpi {
  /**
   * Holds the bytes left over between update calls. With holdback zero and padding null, fewer
   * than blockSize bytes (at most 15) are ever kept, so 32 bytes is enough.
   */
  private byte[] buffer = null;

  /**
   * The unit, in bytes, that engineUpdate releases. It is 16 unless a prefix mode name carries a
   * bit count, which parseBits turns into bytes.
   */
  private int blockSize = 0;

  private int bufferedLength = 0;

  /**
   * This many bytes are subtracted from what each update may process. It is zero here, so every
   * whole block is released.
   */
  private int holdback = 0;

  private Padding padding = null;

  private BlockEngine mode = null;

  /**
   * Records which engine is in use; NO_MODE means the ECB engine with no IV, and engineGetIV and
   * engineGetParameters return null for it.
   */
  private int modeIndex;

  private boolean decrypting = false;

  private static final int NO_MODE = 0;

  private static final int MODE_OFB = 1;

  private static final int MODE_CBC = 2;

  private static final int MODE_CFB = 3;

  private static final int MODE_CTR = 4;

  private static final int MODE_PCBC = 5;

  private static final int MODE_CORE = 6;

  /**
   * A single transform instance shared by whichever engine receives it through setCore.
   */
  private BlockEngine core;

  static private boolean jceChecked = false;

  private static final String[] strings;

  static {
    // Fills 28 entries. Each starts empty, has its characters XORed with a key that repeats every
    // 5 positions, and is then interned. The switch keeps looping while next is 1 through 27, so
    // the loop stops once next reaches 28.
    String tmp;
    String strings0[] = new String[28];
    int next = 0;
    strings0[next++] = tmp = "";
    for (;;) {
      char ca[] = tmp.toCharArray();
      int size = ca.length;
        for (int i = 0; i < size; i++) {
        switch (i % 5) {
        case 0:
          ca[i] ^= 25;
          break;

        case 1:
          ca[i] ^= 43;
          break;

        case 2:
          ca[i] ^= 43;
          break;

        case 3:
          ca[i] ^= 86;
          break;

        case 4:
          ca[i] ^= 47;
          break;
        }
      }
      strings0[next-1] = tmp = new String(ca).intern();
      switch (next) {
      case 27:
      case 26:
      case 25:
      case 24:
      case 23:
      case 22:
      case 21:
      case 20:
      case 19:
      case 18:
      case 17:
      case 16:
      case 15:
      case 14:
      case 13:
      case 12:
      case 11:
      case 10:
      case 9:
      case 8:
      case 7:
      case 6:
      case 5:
      case 4:
      case 3:
      case 2:
      case 1:
        strings0[next++] = tmp = "";
        continue;
      }
    break;
    }
    strings = strings0;
    jceChecked = false;
  }



  public Mars() {
    // Construction fails with a SecurityException unless the provider's isVerified check accepts
    // this class.
    if (!IBMJCE.isVerified(this.getClass())) {
      throw new SecurityException(strings[12]);
    }
    try {
      this.createCore();
      // The default setup is 16-byte blocks and the ECB engine keyed later through setKey.
      this.blockSize = 16;
      this.buffer = new byte[32];
      this.modeIndex = NO_MODE;
      ECBEngine ecbmode = new ECBEngine();
      ecbmode.setCore(this.core);
      this.mode = ecbmode;
    }
      catch (NoSuchAlgorithmException impossible) {}
  }

  public Mars(String mode, String padding)
    throws NoSuchAlgorithmException, NoSuchPaddingException {
    if (!IBMJCE.isVerified(this.getClass())) {
      throw new SecurityException(strings[12]);
    }
    this.createCore();
    this.blockSize = 16;
    this.buffer = new byte[32];
    // The name that engineSetMode treats as "keep current" is handled here by building the ECB
    // engine directly. Any other name goes through engineSetMode, and the padding name is then
    // checked.
    if (mode.equalsIgnoreCase(strings[8])) {
      this.modeIndex = NO_MODE;
      ECBEngine ecbmode = new ECBEngine();
      ecbmode.setCore(this.core);
      this.mode = ecbmode;
    } else {
      this.engineSetMode(mode);
    }
    this.engineSetPadding(padding);
  }

  private void createCore() {
    this.core = new CoreTransform();

  }



  public void engineSetMode(String mode) throws NoSuchAlgorithmException {
    if (mode == null) {
      throw new NoSuchAlgorithmException(strings[6]);
    }
    // Uppercasing with Locale.ENGLISH keeps the comparisons independent of the default locale. The
    // two prefix branches below read the digits from the original string, just after the prefix.
    String upperMode = mode.toUpperCase(Locale.ENGLISH);
    if (upperMode.equals(strings[8])) {
      // For this name the engine and modeIndex already in place are kept.
      return;
    }
    else if (upperMode.equals(strings[4])) {
      this.modeIndex = MODE_OFB;
      CBCMode ofbmode = new CBCMode();
      ofbmode.setCore(this.core);
      this.mode = ofbmode;
    } else if (upperMode.startsWith(strings[11])) {
      this.modeIndex = MODE_CBC;
      this.blockSize = parseBits(mode, strings[11].length(), 16);
      CFBMode cbcmode = new CFBMode(this.blockSize);
      cbcmode.setCore(this.core);
      this.mode = cbcmode;
    } else if (upperMode.startsWith(strings[9])) {
      this.modeIndex = MODE_CFB;
      this.blockSize = parseBits(mode, strings[9].length(), 16);
      CfbMode cfbmode = new CfbMode(this.blockSize);
      cfbmode.setCore(this.core);
      this.mode = cfbmode;
    } else if (upperMode.equals(strings[7])) {
      this.modeIndex = MODE_CTR;
      CTRMode ctrmode = new CTRMode();
      ctrmode.setCore(this.core);
      this.mode = ctrmode;
    }
    else if (upperMode.equals(strings[5])) {
      this.modeIndex = MODE_PCBC;
      CTSEngine pcbcmode = new CTSEngine();
      pcbcmode.setCore(this.core);
      this.mode = pcbcmode;
    }

    else {
      // An unknown name becomes a NoSuchAlgorithmException that includes the name as given.
      throw new NoSuchAlgorithmException(strings[3] + mode + strings[10]);
    }
  }



  /**
   * Converts an optional bit count after offset into bytes. For example, a suffix of 128 gives 16,
   * and a suffix of 64 gives 8. A suffix of 100 is rejected because 100 % 8 = 4, and 256 is
   * rejected because 32 is greater than defaultValue. No suffix at all returns defaultValue.
   */
  private static int parseBits(String mode, int offset, int defaultValue)
                                                   throws NoSuchAlgorithmException {
    int bits, temp = defaultValue;

    if (mode.length() > offset) {
      try {
        bits = Integer.valueOf(mode.substring(offset));
        temp = bits>>3;
      } catch (NumberFormatException e) {
        throw new NoSuchAlgorithmException(
                           strings[17] + mode + strings[16]);
      }
      if ((bits % 8) != 0 || (temp > defaultValue)) {
        throw new NoSuchAlgorithmException(strings[15] + mode);
      }
    }
    return temp;
  }

  public void engineSetPadding(String padding)
                                      throws NoSuchPaddingException {
    // Only one padding name is accepted, and accepting it leaves the padding field as it is.
    if (! padding.equalsIgnoreCase(strings[27])) {
      throw new NoSuchPaddingException(strings[26]);
    }
  }

  protected int engineGetBlockSize() {
    // Returns 16 even when a prefix mode has set blockSize smaller.
    return 16;
  }

  protected int engineGetOutputSize(int inputLen) {
    // No padding expands the data, so the buffered bytes plus the new input are an upper bound on
    // the output.
    return this.bufferedLength + inputLen;
  }

  protected byte[] engineGetIV() {
    if (this.modeIndex == NO_MODE) {
      return null;
    }
    // This relies on every non-ECB engine being a FeedbackCipher.
    return ((FeedbackCipher)this.mode).getIV();
  }

  protected AlgorithmParameters engineGetParameters() {
    AlgorithmParameters result = null;
    if (this.modeIndex == NO_MODE) {
      return null;
    }

    byte[] iv = this.engineGetIV();
    if (iv == null) return null;

    IvParameterSpec spec = new IvParameterSpec(iv);

    try {
      // Looks up the parameter algorithm and provider by name, turning both lookup failures into a
      // RuntimeException.
      result = AlgorithmParameters.getInstance(strings[23], strings[22]);
    } catch (NoSuchAlgorithmException nsae) {
      throw new RuntimeException(strings[25]);
    } catch (NoSuchProviderException nspe) {
      throw new RuntimeException(strings[25]);
    }

    try {
      result.init(spec);
    } catch (InvalidParameterSpecException ipse) {
      throw new RuntimeException(strings[24]);
    }
    return result;
  }

  protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
  throws InvalidKeyException {
      // This overload can't accept an IV, so decryption is allowed only with NO_MODE. A feedback
      // mode would have no way to receive the IV used for encryption.
      if ((opmode != Cipher.DECRYPT_MODE) &&
              (opmode != Cipher.UNWRAP_MODE)) {
          decrypting = false;
      } else {
          if (this.modeIndex == NO_MODE) {
              decrypting = true;
          } else {
              throw new InvalidKeyException(strings[14]);
          }
      }
      if (key == null) {
          throw new InvalidKeyException(strings [13]);
      }
      // Any bytes buffered before re-initialisation are dropped.
      this.bufferedLength = 0;

      if (modeIndex == NO_MODE) {
          this.mode.setKey(key);
          return;
      } else if (modeIndex == MODE_PCBC) {
          // The CTSEngine path always runs through encrypt and encryptFinal, whatever opmode says.
          decrypting = false;
      }

      // A fresh 16-byte IV is drawn from the caller's SecureRandom, or from a new one if none was
      // given.
      byte[] iv = new byte[16];
      java.security.SecureRandom rnd =
        (random == null) ? new java.security.SecureRandom() : random;
      rnd.nextBytes(iv);
      IvParameterSpec ivSpec = new IvParameterSpec(iv);
      try {
          this.mode.setKeyAndIv(key, ivSpec);
      } catch (InvalidAlgorithmParameterException iape) {
      }
  }

  protected void engineInit(int opmode, Key key,
                            AlgorithmParameterSpec params,
                            java.security.SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException {
      if ((opmode != Cipher.DECRYPT_MODE) &&
              (opmode != Cipher.UNWRAP_MODE)) {
          decrypting = false;
      } else {
          // In a feedback mode, decryption needs params that carry the IV used for encryption.
          if (this.modeIndex == NO_MODE || params != null) {
              decrypting = true;
          } else {
              throw new InvalidAlgorithmParameterException(
                      strings[14]);
          }
      }
      if (key == null) {
          throw new InvalidKeyException(strings [13]);
      }
      this.bufferedLength = 0;

      if (modeIndex == NO_MODE) {
          this.mode.setKey(key);
          return;
      } else if (modeIndex == MODE_PCBC) {
          decrypting = false;
      }

      // Only an IvParameterSpec is accepted. Without params, a supplied random yields a 16-byte
      // random IV, and with no random the engine gets only the key.
      if (params != null) {
          if (params instanceof IvParameterSpec) {
              IvParameterSpec ivSpec = (IvParameterSpec)params;
              this.mode.setKeyAndIv(key, ivSpec);
          } else {
              // We expect an IvParameterSpec
              throw new InvalidAlgorithmParameterException(
                      strings [1]);
          }
      } else {
          if (random == null) {
              this.mode.setKey(key);
          } else {
              byte[] iv = new byte[16];
              random.nextBytes(iv);
              IvParameterSpec ivSpec = new IvParameterSpec(iv);
              this.mode.setKeyAndIv(key, ivSpec);
          }
      }
  }

  protected void engineInit(int opmode, Key key,
                            AlgorithmParameters params,
                            java.security.SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException {
      IvParameterSpec ivSpec = null;

      // If params is null, a null spec is passed on, so the checks in the overload above apply.
      if (params != null) {
          try {
              ivSpec = params.getParameterSpec(IvParameterSpec.class);
          } catch (InvalidParameterSpecException ipse) {
              throw new InvalidAlgorithmParameterException(
                      strings [1]);
          }
      }
      engineInit(opmode, key, ivSpec, random);
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset,
                                int inputLen) {
    byte[] output = null;

    try {
      // Sizes the output by engineGetOutputSize, which can't be smaller than what the
      // four-argument update writes, then trims to the real length.
      byte[] temp = new byte[engineGetOutputSize(inputLen)];
      int length = engineUpdate(input, inputOffset, inputLen, temp, 0);
      if (length != temp.length) {
        byte[] result = new byte[length];
        System.arraycopy(temp, 0, result, 0, length);
        temp = result;
      }
      output = temp;
    } catch (ShortBufferException badengine) {
    }
    return output;
  }


  protected int engineUpdate(byte[] input, int inputOffset,
                             int inputLen, byte[] output,
                             int outputOffset)
  throws ShortBufferException {

    // For example, with blockSize 16, bufferedLength 5 and inputLen 30, available is 35 and length
    // is 32. fromCurrent is 27 and fromBuffer is 5. Afterwards 3 input bytes are left in the
    // buffer and 32 is returned.
    int available = (this.bufferedLength + inputLen) - holdback;
    // When a padding is set and decrypting, the last 16 bytes are kept back for doFinal.
    if (this.padding != null && decrypting) available -= 16;
    int length = available > 0 ? available - (available % blockSize)
                                : 0;

    if (output == null || (output.length - outputOffset) < length) {
      throw new ShortBufferException(strings[19]
                                     + length
                                     + strings[18]);
    }
    if (length != 0) {
      byte[] temp = new byte[length];

      // A negative fromCurrent means the buffer alone covers length. In that case only buffer
      // bytes are used, and the rest are shifted to the front.
      int fromCurrent = length - this.bufferedLength;
      int fromBuffer;
      if (fromCurrent >= 0) {
        fromBuffer = this.bufferedLength;
      }
      else {
        fromCurrent = 0;
        fromBuffer = length;
      }
      if (this.bufferedLength != 0) {
        System.arraycopy(buffer, 0, temp, 0, fromBuffer);
      }
      if (fromCurrent > 0) {
        System.arraycopy(input, inputOffset, temp, fromBuffer,
                         fromCurrent);
      }

      try {
        if (decrypting) {
          mode.decrypt(temp, 0, length, output, outputOffset);
        } else {
          mode.encrypt(temp, 0, length, output, outputOffset);
        }
      } catch (IllegalBlockSizeException impossible) {}

      // Moves the input cursor past the bytes just consumed, so that only the unprocessed tail is
      // copied into the buffer below.
      inputLen -= fromCurrent;
      inputOffset += fromCurrent;
      outputOffset += length;

      this.bufferedLength -= fromBuffer;
      if (this.bufferedLength > 0) {
        System.arraycopy(buffer, fromBuffer, buffer, 0,
                         this.bufferedLength);
      }

    }
    if (inputLen > 0) {
        System.arraycopy(input, inputOffset, buffer,
                         this.bufferedLength, inputLen);
    }
    this.bufferedLength += inputLen;
    return length < 0 ? 0 : length;
  }


  protected byte[] engineDoFinal(byte[] input, int inputOffset,
                                 int inputLen)
    throws IllegalBlockSizeException, BadPaddingException {
    byte[] output = null;

    try {
      byte[] temp = new byte[engineGetOutputSize(inputLen)];
      int length = engineDoFinal(input, inputOffset, inputLen, temp, 0);
      if (length < temp.length) {
        output = new byte[length];
        if (length != 0) {
          System.arraycopy(temp, 0, output, 0, length);
        }
      } else {
        output = temp;
      }
    } catch (ShortBufferException e) {
    }
    return output;
  }


  protected int engineDoFinal(byte[] input, int inputOffset,
                              int inputLen,
                              byte[] output, int outputOffset)
    throws IllegalBlockSizeException, ShortBufferException,
           BadPaddingException {

    // The output must hold every buffered byte plus the input, because processBlocks writes
    // exactly that many.
    int length = inputLen + this.bufferedLength;

    if (output == null || (output.length - outputOffset) < length) {
      throw new ShortBufferException(strings[0]);
    }

    byte[] temp = null;
    int result;
    // With nothing buffered, the caller's array is passed straight through at its offset, which
    // avoids a copy.
    if (this.bufferedLength == 0) {
      temp = input;
      result = processBlocks(temp, inputOffset, output, outputOffset, inputLen);
    } else {
      temp = new byte[length];
      System.arraycopy(buffer, 0, temp, 0, this.bufferedLength);
      if (inputLen != 0) {
        System.arraycopy(input, inputOffset, temp,
            this.bufferedLength, inputLen);
      }
      result = processBlocks(temp, 0, output, outputOffset, length);
    }
    // Clearing the buffer and resetting the feedback engine after each final call leaves the
    // cipher ready for a new message under the same key.
    this.bufferedLength = 0;

    if (this.modeIndex != NO_MODE) {
        ((FeedbackCipher)this.mode).reset();
    }
    return result;
  }



  private int processBlocks(byte[] input, int inputOffset,
                            byte[] output, int outputOffset,
                            int length) throws IllegalBlockSizeException {

    // A null input or zero length writes nothing and returns 0.
    if (input == null || length == 0) {
      return 0;
     }

    // Only NO_MODE and MODE_OFB require whole blocks. For example, 20 bytes in NO_MODE with
    // blockSize 16 throws.
    if (this.modeIndex != MODE_CBC && this.modeIndex != MODE_CFB
        && this.modeIndex != MODE_PCBC && this.modeIndex != MODE_CTR
        && (length % this.blockSize) != 0
        && this.modeIndex != MODE_CORE ) {
          throw new IllegalBlockSizeException(strings[20]
                                              + this.blockSize
                                              + strings[21]);
    }

    if (this.decrypting) {
      this.mode.decryptFinal(input, inputOffset, length, output, outputOffset);
    } else {
      this.mode.encryptFinal(input, inputOffset, length, output, outputOffset);
    }
    // The output length always equals the input length, since no padding is added or removed.
    return length;

  }

  protected int engineGetKeySize(Key key) throws InvalidKeyException {
      // For example, a 24-byte encoding gives 192.
      return key.getEncoded().length*8;
  }

  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException {
    byte[] result = null;
    byte[] encodedKey;

    try {
      encodedKey = key.getEncoded();
      // An empty or missing encoding is rejected before encryption. In NO_MODE its length must
      // also be a multiple of 16, or engineDoFinal throws.
      if (encodedKey == null || encodedKey.length == 0) {
        throw new InvalidKeyException(strings[2]);
      }
      result = engineDoFinal(encodedKey, 0, encodedKey.length);
    } catch (BadPaddingException impossible) {}

    return result;
  }

  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
                             int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException {

    Key result = null;
    byte[] encodedKey;

    try {
      // Both decryption failures are reported as InvalidKeyException.
      encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (BadPaddingException e) {
      throw new InvalidKeyException();
    } catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException();
    }

    // 1, 2 and 3 are the values of Cipher.PUBLIC_KEY, PRIVATE_KEY and SECRET_KEY. Any other type
    // returns null.
    switch (wrappedKeyType) {
    case( 1 ):
        result = com.ibm.crypto.provider.ConstructKeys.
                              createPublicKey(encodedKey, wrappedKeyAlgorithm);
      break;
    case( 2 ):
        result = com.ibm.crypto.provider.ConstructKeys.
                            createPrivateKey(encodedKey, wrappedKeyAlgorithm);
      break;
    case( 3 ):
        result = com.ibm.crypto.provider.ConstructKeys.
                              createSecretKey(encodedKey, wrappedKeyAlgorithm);
      break;
    default:
      break;
    }
    return result;
  }


}
