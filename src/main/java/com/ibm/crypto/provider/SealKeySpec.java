/*
 * Holds exactly 20 key bytes copied out of a caller's array starting at an offset, after checking
 * that the array is present and long enough.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class SealKeySpec
  implements KeySpec
{
  private byte[] keyBytes;
  
  public SealKeySpec (byte[] keyBytes)
    throws InvalidKeyException
  {
    this (keyBytes, 0);
  }
  
  /**
   * Checks run in order: null, empty array, nothing left after offset, then fewer than 20 bytes
   * after offset, each with its own message. E.g. a 32-byte array at offset 10 leaves 22 bytes, so
   * bytes 10 to 29 are copied and the last two ignored.
   */
  public SealKeySpec (byte[] keyBytes, int offset)
    throws InvalidKeyException
  {
    if (keyBytes == null)
      throw new InvalidKeyException (STRINGS[0]);
    
    if (keyBytes.length == 0)
      throw new InvalidKeyException (STRINGS[3]);
    
    if (keyBytes.length - offset < 1)
      throw new InvalidKeyException (STRINGS[2]);
    
    if (keyBytes.length - offset < 20)
      throw new InvalidKeyException (STRINGS[1]);
    
    this.keyBytes = new byte[20];
    System.arraycopy (keyBytes, offset, this.keyBytes, 0, 20);
  }
  
  /**
   * Returns a copy, so callers cannot change the stored key.
   */
  public byte[] getKey ()
  {
    return keyBytes.clone ();
  }

  private static final String[] STRINGS = new String[4];

  static
  {
    // Each entry is stored masked with a repeating five-character XOR key.
    String[] encoded = { "", "", "", "" };
    int[] mask = { 14, 31, 28, 86, 5 };

    for (int ix = 0; ix < STRINGS.length; ix++)
    {
      char[] chars = encoded[ix].toCharArray ();

      for (int jx = 0; jx < chars.length; jx++)
        chars[jx] ^= mask[jx % 5];

      STRINGS[ix] = new String (chars).intern ();
    }
  }
}
