/*
 * Generates keys for the cipher by filling 20 bytes from a SecureRandom and wrapping them in a
 * SealSecretKey. The random source can be supplied through engineInit. Otherwise, the first
 * engineGenerateKey call picks one by the name in STRINGS[1], falls back to the default
 * SecureRandom, and keeps it for later calls.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class SealKeyGenerator
    extends KeyGeneratorSpi
{
  /**
   * 160 is the only size engineInit accepts, so this stays 160 and every generated key is 20
   * bytes.
   */
  private int keySizeBits = 160;
  private java.security.SecureRandom random = null;

  protected void engineInit (java.security.SecureRandom random)
  {
    this.random = random;
  }

  /**
   * Parameter specs are always rejected.
   */
  protected void engineInit (AlgorithmParameterSpec params,
			     java.security.SecureRandom random)
    throws InvalidAlgorithmParameterException
  {
    throw new InvalidAlgorithmParameterException (STRINGS[3]);
  }
  
  /**
   * Any size other than 160 throws InvalidParameterException before the random source is stored.
   */
  protected void engineInit (int keySize, java.security.SecureRandom random)
  {
    switch (keySize)
    {
    case 160:
      keySizeBits = this.keySizeBits;
      break;
    default:
      throw new InvalidParameterException (STRINGS[0]);
    }

    engineInit (random);
  }

  protected SecretKey engineGenerateKey ()
  {
    SealSecretKey sealSecretKey = null;
    byte[] keyBytes = null;

    if (random == null)
    {
      try
      {
	random = java.security.SecureRandom.getInstance (STRINGS[1]);
      }
      catch (NoSuchAlgorithmException _e)
      {
	random = new java.security.SecureRandom ();
      }
    }

    // 160 / 8 gives a 20-byte key.
    keyBytes = new byte[keySizeBits / 8];
    random.nextBytes (keyBytes);

    try
    {
      // If the key constructor throws InvalidKeyException, the exception is dropped and null is
      // returned.
      sealSecretKey = new SealSecretKey (keyBytes);
    }
    catch (InvalidKeyException _e) {}

    return sealSecretKey;
  }

  /**
   * Throws SecurityException unless the provider's isVerified check accepts this class.
   */
  public SealKeyGenerator ()
  {
    final Class type = getClass ();

    if (!IBMJCE.isVerified (type))
      throw new SecurityException (STRINGS[2]);
  }

  /**
   * Messages and names used by index, built once when the class loads.
   */
  private static final String[] STRINGS = new String[4];

  static
  {
    // Each entry is stored masked with a repeating five-character XOR key.
    String[] encoded = { "", "", "", "" };
    int[] mask = { 110, 110, 115, 120, 75 };

    for (int ix = 0; ix < STRINGS.length; ix++)
    {
      char[] chars = encoded[ix].toCharArray ();

      for (int jx = 0; jx < chars.length; jx++)
        chars[jx] ^= mask[jx % 5];

      STRINGS[ix] = new String (chars).intern ();
    }
  }
}
