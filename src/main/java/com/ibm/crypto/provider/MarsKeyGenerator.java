/*
 * Generates random secret keys of 16, 24 or 32 bytes for the cipher. engineInit(int) sets the
 * length and the random source, and engineInit with a parameter spec always throws.
 * engineGenerateKey obtains a SecureRandom by algorithm name the first time one is needed, falling
 * back to the default, and wraps the bytes in a SecretKeySpec.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class MarsKeyGenerator extends KeyGeneratorSpi {
  private java.security.SecureRandom random = null;

  /**
   * The key length in bytes, which defaults to 16 (128 bits).
   */
  private int keyLength = 16;

  private static final String[] strings;

  static {
    // Fills 5 entries with the same pattern as the cipher class: each starts empty, is XORed with
    // a 5-position repeating key and is interned, until next reaches 5.
    String tmp;
    String strings0[] = new String[5];
    int next = 0;
    strings0[next++] = tmp = "";
    for (;;) {
      char ca[] = tmp.toCharArray();
      int size = ca.length;
        for (int i = 0; i < size; i++) {
        switch (i % 5) {
        case 0:
          ca[i] ^= 92;
          break;

        case 1:
          ca[i] ^= 82;
          break;

        case 2:
          ca[i] ^= 49;
          break;

        case 3:
          ca[i] ^= 18;
          break;

        case 4:
          ca[i] ^= 73;
          break;
        }
      }
      strings0[next-1] = tmp = new String(ca).intern();
      switch (next) {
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
  }

  public MarsKeyGenerator() {
    if (!IBMJCE.isVerified(this.getClass())) {
      throw new SecurityException(strings[2]);
    }
  }



  protected void engineInit(java.security.SecureRandom random) {
    // A null random is allowed, and engineGenerateKey then supplies one.
    this.random = random;
  }

  protected void engineInit(AlgorithmParameterSpec params,
                            java.security.SecureRandom random)
    throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException(strings[3]);
  }

  protected void engineInit(int keySize,
                            java.security.SecureRandom random) {

    // Only 128, 192 or 256 bits are accepted, giving 16, 24 or 32 bytes.
    if (keySize != 128 && keySize != 192 && keySize != 256) {
      throw new InvalidParameterException(strings[4]);
    }
    this.keyLength = keySize/8;
    engineInit(random);
  }

  protected SecretKey engineGenerateKey() {
    if (this.random == null) {
        // Tries the named SecureRandom algorithm first and falls back to the default constructor
        // if it is unavailable. The chosen instance is kept for later keys.
        try {
            this.random = java.security.SecureRandom.getInstance(strings[1]);
        } catch (NoSuchAlgorithmException e) {
            this.random = new java.security.SecureRandom();
        }
    }
    byte[] key = new byte[keyLength];
    this.random.nextBytes(key);
    return new SecretKeySpec(key, strings[0]);
  }
}
