/*
 * Implements a symmetric stream cipher as a JCE CipherSpi: each output byte is an input byte XORed
 * with a key-dependent keystream byte, so encryption and decryption are the same operation.
 * engineInit runs the first 20 key bytes through SHA-1 round functions and constants to fill three
 * lookup tables. encryptBlock then turns a running counter and those tables into 1024-byte
 * keystream blocks. The fields offset, bufferPos and keyStream carry the keystream position across
 * engineUpdate calls, and engineDoFinal resets them. engineInit must run before any update,
 * because the tables and the keystream buffer are created there.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

final public class Seal
    extends CipherSpi
{
  /**
   * Counter passed to encryptBlock, which advances it by 4 per block; its value modulo 256 picks
   * four tableT words, and the quotient is mixed into the starting registers.
   */
  private int offset = 0;
  /**
   * Index of the next unused byte in keyStream; 1024 means the block is used up, so the next byte
   * processed forces a fresh block.
   */
  private int bufferPos = 1024;
  private byte[] keyStream = null;

  /**
   * SHA-1 round constants, one for each group of 20 rounds in fillTable.
   */
  private static final int ROUND1_CONSTANT = 0x5a827999;
  private static final int ROUND2_CONSTANT = 0x6ed9eba1;
  private static final int ROUND3_CONSTANT =  0x8f1bbcdc;
  private static final int ROUND4_CONSTANT = 0xca62c1d6;
  /**
   * Keeps bits 2 to 10 of a register, so dividing by 4 gives an index 0 to 511 into tableR; e.g.
   * 0x12345678 & 0x7fc = 0x678, and 0x678 / 4 = 414.
   */
  private static final int wordMask = 0x7fc;
  /**
   * Five key words read little-endian from key bytes 0 to 19; fillTable starts every pass from
   * them and never changes them.
   */
  private int[] hashState = null;
  /**
   * tableT seeds the registers of each block, tableS is mixed into the 256 output words of a
   * block, and tableR drives the data-dependent lookups.
   */
  private int[] tableT = null;
  private int[] tableS = null;
  private int[] tableR = null;

  /**
   * SHA-1 select function: each result bit comes from y where x has a 1 and from z where x has a
   * 0.
   */
  private static int choose (int x, int y, int z)
  {
    return (x & y) | (~x & z);
  }

  private static int parity (int x, int y, int z)
  {
   return x ^ y ^ z;
  }

  /**
   * Each result bit is set when at least two of the three inputs have it set.
   */
  private static int majority (int x, int y, int z)
  {
    return (x & y) | (x & z) | (y & z);
  }

  /**
   * Takes the shift first, while rotateRight takes the value first; keep the argument order
   * straight when editing calls.
   */
  private static int rotateLeft (int shift, int value)
  {
    return value << shift | value >>> (32 - shift);
  }

  private static int rotateRight (int value, int shift)
  {
    return value >>> shift | value << (32 - shift);
  }

  /**
   * Refuses to create an instance unless the provider's isVerified check accepts this class, and
   * throws SecurityException otherwise.
   */
  public Seal ()
  {
    final Class type = getClass ();

    if (!IBMJCE.isVerified (type))
      throw new SecurityException (STRINGS[8]);
  }

  /**
   * Accepts only a null mode; any named mode throws.
   */
  public void engineSetMode (String mode)
    throws NoSuchAlgorithmException
  {
    if (mode != null)
      throw new NoSuchAlgorithmException (STRINGS[4]);
  }

  /**
   * Every padding request, including null, is rejected, because output length always equals input
   * length.
   */
  public void engineSetPadding (String padding)
    throws NoSuchPaddingException
  {
    throw new NoSuchPaddingException (STRINGS[9]);
  }

  /**
   * A block size of 0 marks a stream cipher with no block structure.
   */
  protected int engineGetBlockSize ()
  {
    return 0;
  }

  protected int engineGetOutputSize (int inputLength)
  {
    // Our input and output length is the same.
    return inputLength;
  }

  protected byte[] engineGetIV ()
  {
    // We do not make use of the IV, so return a null array.
    return null;
  }

  protected AlgorithmParameters engineGetParameters ()
  {
    return null;
  }

  /**
   * opmode and random are ignored, since XOR with the same keystream both encrypts and decrypts.
   */
  protected void engineInit (int opmode, Key key, java.security.SecureRandom random)
    throws InvalidKeyException
  {
    byte[] keyBytes;

    // Resets the position before the key is checked; bufferPos 1024 makes the first update
    // generate the block for counter 0.
    offset = 0;
    bufferPos = 1024;
    keyStream = new byte[1024];

    if (key == null)
      throw new InvalidKeyException (STRINGS[2]);
    
    if (! key.getAlgorithm ().equals (STRINGS[1]))
      throw new InvalidKeyException (STRINGS[0]);

    // Keys shorter than 20 bytes are rejected; longer keys are accepted, but bytes past index 19
    // are never read.
    keyBytes = key.getEncoded ();
    if (keyBytes.length < 20)
      throw new InvalidKeyException (STRINGS[3]);
    
    hashState = new int[5];

    for (int ix = 0; ix < 5; ix++)
    {
      hashState[ix] = readIntLE (keyBytes, 4 * ix);
    }

    tableT = new int[256];
    tableS = new int[256];
    tableR = new int[512];

    // The tables are filled from different counter seeds (1638, 819 and 0), so they differ for the
    // same key; new arrays start at zero, so fillTable's += stores plain values.
    fillTable (tableT, 1638);
    fillTable (tableS, 819);
    fillTable (tableR, 0);
  }

  /**
   * Parameters are ignored; this overload and the next one delegate to the three-argument init.
   */
  protected void engineInit (int opmode, Key key,
			     AlgorithmParameterSpec params,
			     java.security.SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    engineInit (opmode, key, random);
  }
  
  protected void engineInit (int opmode, Key key, AlgorithmParameters params,
			     java.security.SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    engineInit (opmode, key, random);
  }

  /**
   * The output array is exactly inputLength long, so the ShortBufferException from the
   * five-argument form cannot occur and is dropped.
   */
  protected byte[] engineUpdate (byte[] input, int inputOffset,
				 int inputLength)
  {
    byte[] result = null;

    result = new byte[inputLength];
    try
    {
      engineUpdate (input, inputOffset, inputLength, result, 0);
    }
    catch (ShortBufferException _e)
    {
    }

    return result;
  }

  /**
   * Keystream bytes carry over between calls: a call that stops mid-block leaves bufferPos there,
   * and the next call continues from that byte.
   */
  protected int engineUpdate (byte[] input, int inputOffset, int inputLength,
			      byte[] output, int outputOffset)
    throws ShortBufferException
  {
    int length, temporary, outputStart;

    // Checked before any byte is written, so a short output buffer leaves the keystream position
    // unchanged.
    if (inputLength > output.length - outputOffset)
      throw new ShortBufferException (STRINGS[7]);

    outputStart = outputOffset;
    for (temporary = inputLength; temporary > 0;)
    {
      // A block is generated only when the current one is exhausted; encryptBlock overwrites all
      // 1024 bytes and returns the next counter.
      if (bufferPos >= 1024)
      {
        bufferPos = 0;
        offset = encryptBlock (keyStream, offset);
      }

      // E.g. with bufferPos 1000 and 50 bytes left, 24 bytes finish this block, then a new block
      // supplies the last 26.
      length = Math.min (temporary, 1024 - bufferPos);
      temporary -= length;
      while (length-- > 0)
      {
        output[outputOffset++] =
	  (byte) (keyStream[bufferPos++] ^ input[inputOffset++]);
      }
    }

    return (outputOffset - outputStart);
  }

  /**
   * Allocates exactly inputLength bytes, so the ShortBufferException cannot occur and is dropped.
   */
  protected byte[] engineDoFinal (byte[] input, int inputOffset,
				   int inputLength)
    throws IllegalBlockSizeException, BadPaddingException
  {
    byte[] result = null;

    try
    {
      result = new byte[inputLength];
      engineDoFinal (input, inputOffset, inputLength, result, 0);
    }
    catch (ShortBufferException _e)
    {
    }

    return result;
  }

  protected int engineDoFinal (byte[] input, int inputOffset,
			  int inputLength, byte[] output, int outputOffset)
    throws IllegalBlockSizeException, ShortBufferException,
	   BadPaddingException
  {
    int length, temporary, outputStart;

    // Null input returns 0 without resetting the keystream position, unlike the normal path below.
    if (input == null)
      return 0;
    
    if (output.length - outputOffset < inputLength)
      throw new ShortBufferException (STRINGS[6]);
    
    outputStart = outputOffset;
    for (temporary = inputLength; temporary > 0;)
    {
      if (bufferPos >= 1024)
      {
        bufferPos = 0;
        offset = encryptBlock (keyStream, offset);
      }

      length = Math.min(temporary, 1024 - bufferPos);
      temporary -= length;
      while (length-- > 0)
      {
        output[outputOffset++] =
          (byte) (keyStream[bufferPos++] ^ input[inputOffset++]);
      }
    }

    // The next operation restarts at counter 0 and regenerates the first block, so it uses the
    // keystream again from its beginning.
    offset = 0;
    bufferPos = 1024;

    return (outputOffset - outputStart);
  }

  /**
   * Stores the low byte first; e.g. 0x04030201 becomes bytes 01 02 03 04.
   */
  private static void writeIntLE (int value, byte outputArray[],
				  int outputOffset)
  {
    outputArray[outputOffset]     = (byte) value;
    outputArray[outputOffset + 1] = (byte) (value >> 8);
    outputArray[outputOffset + 2] = (byte) (value >> 16);
    outputArray[outputOffset + 3] = (byte) (value >> 24);
  }

  /**
   * The top byte needs no mask, because shifting by 24 drops its sign-extended bits; e.g. bytes 01
   * 02 03 04 give 0x04030201.
   */
  private static int readIntLE (byte[] inputArray, int inputOffset)
  {
    return (inputArray[inputOffset] & 0xff) +
       ((inputArray[inputOffset + 1] & 0xff) << 8) +
       ((inputArray[inputOffset + 2] & 0xff) << 16) +
       (inputArray[inputOffset + 3] << 24);
  }

  /**
   * Each pass runs the 80 SHA-1 rounds on a message whose first word is a counter and whose other
   * 15 words are zero, adds the five resulting registers to the next five table slots, then raises
   * the counter by one.
   */
  private void fillTable (int[] table, int value)
  {
    int t, a, b, c, d, e, temporary;
    int[] words;

    words = new int[80];

    t = 0;
    // 256 and 512 are not multiples of 5, so the last pass runs past the table end; the caught
    // IndexOutOfBoundsException ends the loop after the words that fit, one for 256-entry tables
    // and two for tableR.
    try
    {
      while (t < table.length)
      {
	words[0] = value;
        value = value + 1;

        for (int ix = 1; ix < 16; ix++)
          words[ix] = 0;

        // SHA-1 message expansion of the 16 words into 80.
        for (int ix = 16; ix < 80; ix++)
        {
          words[ix] = rotateLeft (1, words[ix-3] ^ words[ix-8] ^
				         words[ix-14] ^ words[ix-16]);
        }

        // Every pass starts from the same key words; only the counter in words[0] differs.
        a = hashState[0];
        b = hashState[1];
        c = hashState[2];
        d = hashState[3];
        e = hashState[4];

        for (int ix = 0; ix < 20; ix++)
        {
          temporary = rotateLeft(5, a) + choose(b, c, d) + e + words[ix] + ROUND1_CONSTANT;
          e = d;
          d = c;
          c = rotateLeft(30, b);
          b = a;
          a = temporary;
        }

        for (int ix = 20; ix < 40; ix++)
        {
          temporary = rotateLeft(5, a) + parity(b, c, d) + e + words[ix] + ROUND2_CONSTANT;
          e = d;
          d = c;
          c = rotateLeft(30, b);
          b = a;
          a = temporary;
        }

        for (int ix = 40; ix < 60; ix++)
        {
          temporary = rotateLeft(5, a) + majority(b, c, d) + e + words[ix] + ROUND3_CONSTANT;
          e = d;
          d = c;
          c = rotateLeft(30, b);
          b = a;
          a = temporary;
        }

        for (int ix = 60; ix < 80; ix++)
        {
          temporary = rotateLeft(5, a) + parity(b, c, d) + e + words[ix] + ROUND4_CONSTANT;
          e = d;
          d = c;
          c = rotateLeft(30, b);
          b = a;
          a = temporary;
        }

        table[t++] += a;
        table[t++] += b;
        table[t++] += c;
        table[t++] += d;
        table[t++] += e;
      }
    }
    catch (IndexOutOfBoundsException _e) {}
  }

  /**
   * Fills output[0..1023] with the keystream block for counter iTableIndex and returns the next
   * counter. E.g. counter 260 gives temporary 1 and j 4, so a to d start from tableT[4..7] XORed
   * with 1 rotated right by 0, 8, 16 and 24 bits. Because counters step by 4 from 0, j is a
   * multiple of 4 up to 252, so j + 3 stays inside tableT.
   */
  protected int encryptBlock (byte[] output, int iTableIndex)
  {
    int a, b, c, d, p, q, j;
    int n1 = 0, n2 = 0, n3 = 0, n4 = 0;
    int temporary;

    temporary = iTableIndex / 256;
    j = iTableIndex % 256;
    a = tableT[j++] ^ temporary;
    b = tableT[j++] ^ rotateRight (temporary, 8);
    c = tableT[j++] ^ rotateRight (temporary, 16);
    d = tableT[j]   ^ rotateRight (temporary, 24);

    // Mixing rounds run at ix 0, 1 and 3; at ix 2 the registers are only saved, so n1 to n4 hold
    // the state after two rounds.
    for (int ix = 0; ix < 4; ix++)
    {
      if (ix == 2)
      {
        // Remember the register state after two rounds for the output mixing.
        n1 = d;
        n2 = b;
        n3 = a;
        n4 = c;
      }
      else
      {
	b += tableR[(a & wordMask) / 4];
	a = rotateRight (a, 9);
	c += tableR[(b & wordMask) / 4];
	b = rotateRight (b, 9);
	d += tableR[(c & wordMask) / 4];
	c = rotateRight (c, 9);
	a += tableR[(d & wordMask) / 4];
	d = rotateRight (d, 9);
      }
    }

    temporary = 0;
    j = 0;
    // 32 outer passes of 2 inner passes, each writing 16 bytes, give exactly 1024 bytes, and
    // temporary walks tableS from 0 to 255 once.
    for (int ix = 0; ix < 32; ix++)
    {
      for (int jx = 0; jx < 2; jx++)
      {
        // p and q accumulate earlier register values, so each tableR lookup depends on previous
        // lookups as well as on the current register.
        p = a & wordMask;
        b += tableR[p / 4];
        a = rotateRight (a, 9);
        b ^= a;

        q = b & wordMask;
        c ^= tableR[q / 4];
        b = rotateRight (b, 9);
        c += b;

        p = (p + c) & wordMask;
        d += tableR[p / 4];
        c = rotateRight (c, 9);
        d ^= c;

        q = (q + d) & wordMask;
        a ^= tableR[q / 4];
        d = rotateRight (d, 9);
        a += d;

        p = (p + a) & wordMask;
        b ^= tableR[p / 4];
        a = rotateRight (a, 9);

        q = (q + b) & wordMask;
        c += tableR[q / 4];
        b = rotateRight (b, 9);

        p = (p + c) & wordMask;
        d ^= tableR[p / 4];
        c = rotateRight (c, 9);

        q = (q + d) & wordMask;
        a += tableR[q / 4];
        d = rotateRight (d, 9);

        writeIntLE (b + tableS[temporary++], output, j);
        j += 4;
        writeIntLE (c ^ tableS[temporary++], output, j);
        j += 4;
        writeIntLE (d + tableS[temporary++], output, j);
        j += 4;
        writeIntLE (a ^ tableS[temporary++], output, j);
        j += 4;

        // The first inner pass folds in n1 and n2 and the second folds in n3 and n4, so
        // consecutive 16-byte groups get different offsets.
        if (jx == 0)
        {
          a += n1;
          b += n2;
          c ^= n1;
          d ^= n2;
        }
        else
        {
          a += n3;
          b += n4;
          c ^= n3;
          d ^= n4;
        }
      }
    }

    // The next block reads the next four tableT words; after 64 blocks, j wraps to 0 and temporary
    // rises by one.
    return (iTableIndex + 4);
  }

  /**
   * Counts every encoded byte, e.g. 20 bytes give 160, even though init reads only the first 20
   * bytes.
   */
  protected int engineGetKeySize (Key key)
    throws InvalidKeyException
  {
    return (key.getEncoded ().length * 8);
  }

  /**
   * Encrypts the key's encoded bytes through engineDoFinal, so wrapping also resets the keystream
   * position; null or empty encodings throw InvalidKeyException.
   */
  protected byte[] engineWrap (Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] result = null;

    byte[] k;

    try
    {
      k = key.getEncoded ();
      if (k == null || k.length == 0)
	throw new InvalidKeyException (STRINGS[5]);

      result = engineDoFinal (k, 0, k.length);
    }
    catch (BadPaddingException _e) {}

    return result;
  }

  /**
   * Decrypts through engineDoFinal, mapping its padding and block-size exceptions to
   * InvalidKeyException, then passes the bytes to the ConstructKeys method matching
   * wrappedKeyType; any other type value returns null.
   */
  protected java.security.Key engineUnwrap (byte[] wrappedKey,
					    String wrappedKeyAlgorithm,
					    int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key result = null;
    byte[] data;

    try
    {
      data = engineDoFinal (wrappedKey, 0, wrappedKey.length);
    }
    catch (BadPaddingException e)
    {
      throw new InvalidKeyException ();
    }
    catch (IllegalBlockSizeException e)
    {
      throw new InvalidKeyException ();
    }

    switch (wrappedKeyType)
    {
    case Cipher.PUBLIC_KEY:
      result = ConstructKeys.createPublicKey (data, wrappedKeyAlgorithm);
      break;
    case Cipher.PRIVATE_KEY:
      result = ConstructKeys.createPrivateKey (data, wrappedKeyAlgorithm);
      break;
    case Cipher.SECRET_KEY:
      result = ConstructKeys.createSecretKey (data, wrappedKeyAlgorithm);
      break;
    }

    return result;
  }

  /**
   * Messages and names used by index throughout the class, built once when the class loads.
   */
  private static final String[] STRINGS = new String[10];

  static
  {
    // Each entry is stored masked with a repeating five-character XOR key.
    String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
    int[] mask = { 16, 125, 49, 57, 76 };

    for (int ix = 0; ix < STRINGS.length; ix++)
    {
      char[] chars = encoded[ix].toCharArray ();

      for (int jx = 0; jx < chars.length; jx++)
        chars[jx] ^= mask[jx % 5];

      STRINGS[ix] = new String (chars).intern ();
    }
  }
}
