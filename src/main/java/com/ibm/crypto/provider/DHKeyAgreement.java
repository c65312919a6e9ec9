/*
 * Performs Diffie-Hellman key agreement in three steps. engineInit takes a private key and an
 * optional DHParameterSpec, checks that p and g agree, and stores p, g and x. engineDoPhase takes
 * the peer's public key, checks its p and g against the stored ones, and keeps y.
 * engineGenerateSecret then computes y^x mod p as unsigned big-endian bytes. The secretReady flag
 * enforces this order: doPhase sets it and a successful generateSecret clears it, so each doPhase
 * yields one secret.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements key agreement for Diffie-Hellman keys.
 * 
 */

public final class DHKeyAgreement
  extends KeyAgreementSpi
  implements KeyAgreementMarker
{
  private boolean secretReady = false;
  private BigInteger prime = null;
  private BigInteger generator = null;
  private BigInteger privateValue;
  private BigInteger publicValue;
  private static final String[] strings;

  // Decodes the message table.
  static {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "",
                         "", "", "", "", "", "", "", "", "", "" };
    char[] mask = { 9, 25, 12, 104, 110 };
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int k = 0; k < chars.length; k++) {
        chars[k] = (char) (chars[k] ^ mask[k % 5]);
      }
      decoded[n] = new String(chars).intern();
    }
    strings = decoded;
  }

  public DHKeyAgreement()
  {
    // Only classes accepted by the provider may be instantiated.
    if (IBMJCE.isVerified(getClass()) == false) {
      throw new SecurityException(strings[17]);
    }
  }

  /**
   * Implements KeyAgreement.init, step 1.
   */
  protected void engineInit(Key key, java.security.SecureRandom random)
    throws InvalidKeyException
  {
    try {
      // With null params, the only InvalidAlgorithmParameterException thrown by the three-argument
      // form comes from the type check, and that check cannot fire.
      engineInit(key, null, random);
    } catch(InvalidAlgorithmParameterException e) {
    }
  }

  /**
   * Implements KeyAgreement.init, step 1.
   */
  protected void engineInit(Key key, AlgorithmParameterSpec params, java.security.SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Clearing prime and generator first means a failed init leaves them null, so a following
    // doPhase throws IllegalStateException.
    secretReady = false;
    prime = null;
    generator = null;

    if ((params != null) && (!(params instanceof DHParameterSpec))) {
      throw new InvalidAlgorithmParameterException(strings[2]);
    }

    if (!(key instanceof javax.crypto.interfaces.DHPrivateKey)) {
      throw new InvalidKeyException(strings[1]);
    }

    javax.crypto.interfaces.DHPrivateKey privKey = (javax.crypto.interfaces.DHPrivateKey) key;

    if (params != null) {
      prime = ((DHParameterSpec) params).getP();
      generator = ((DHParameterSpec) params).getG();
    }

    BigInteger keyPrime = privKey.getParams().getP();
    BigInteger keyGenerator = privKey.getParams().getG();

    if (( prime != null) && (keyPrime != null) && (!prime.equals(keyPrime))) {
      throw new InvalidKeyException(strings[4]);
    }

    if (( generator != null) && (keyGenerator != null) && (!generator.equals(keyGenerator))) {
      throw new InvalidKeyException(strings[4]);
    }

    // p and g must each be known from either the key or the spec; after these checks the key's own
    // values are the ones stored.
    if (((prime == null) && (keyPrime == null)) || 
	((generator == null) && (keyGenerator == null))) {
      throw new InvalidKeyException(strings[3]);
    }

    this.prime = keyPrime;
    this.generator = keyGenerator;
    privateValue = privKey.getX();
    return;
  }

  /**
   * Implements KeyAgreement.doPhase, step 2.
   */
  protected Key engineDoPhase(Key key, boolean lastPhase)
    throws InvalidKeyException, IllegalStateException
  {
    byte[] encoded;

    if (!(key instanceof javax.crypto.interfaces.DHPublicKey)) {
      throw new InvalidKeyException(strings[19]);
    }

    // Init must have succeeded before any phase.
    if ((prime == null) || (generator == null)) {
      throw new IllegalStateException(strings[18]);
    }

    javax.crypto.interfaces.DHPublicKey pubKey = (javax.crypto.interfaces.DHPublicKey) key;

    BigInteger keyPrime = pubKey.getParams().getP();
    BigInteger keyGenerator = pubKey.getParams().getG();

    // A public key with null p or g is accepted, and the stored values are used.
    if ((keyPrime != null) && (!prime.equals(keyPrime))) {
      throw new InvalidKeyException(strings[4]);
    }

    if ((keyGenerator != null) && (!generator.equals(keyGenerator))) {
      throw new InvalidKeyException(strings[4]);
    }

    publicValue = pubKey.getY();
    secretReady = true;

    // For an intermediate phase, return the computed value as a public key.
    if (lastPhase == false) {
      // For an intermediate phase, y^x mod p is computed at once, which clears secretReady, and is
      // wrapped as a public key with the same p and g for the next party.
      encoded = engineGenerateSecret();
      return new com.ibm.crypto.provider.DHPublicKey(new BigInteger(1, encoded), prime, generator);
    }
    return null;
  }

  /**
   * Implements KeyAgreement.generateSecret, step 3.
   */
  protected byte[] engineGenerateSecret()
    throws IllegalStateException
  {
    if (secretReady == false) {
      throw new IllegalStateException(strings[0]);
    }

    BigInteger secMag;
    byte[] newSecret;

    // The flag is cleared before computing, so a second call without a new doPhase throws.
    secretReady = false;

    secMag = publicValue.modPow(privateValue, prime);

    // Toss any leading byte and return unsigned encoding
    newSecret = secMag.toByteArray();

    // For a positive value, toByteArray adds a zero sign byte exactly when the bit length is a
    // multiple of 8. For example, 255 has bit length 8 and encodes as {0x00, 0xFF}, and that first
    // byte is dropped.
    if ((secMag.bitLength() % 8) == 0) {
      byte[] tmp = new byte[newSecret.length - 1];
      System.arraycopy(newSecret, 1, tmp, 0, tmp.length);
      return tmp;
    }
    return newSecret;
  }

  /**
   * Implements KeyAgreement.generateSecret, step 3.
   */
  protected int engineGenerateSecret(byte[] sharedSecret, int index)
    throws IllegalStateException, ShortBufferException
  {
    if (secretReady == false) {
      throw new IllegalStateException(strings[0]);
    }

    if (sharedSecret == null) {
      throw new ShortBufferException(strings[7]);
    }

    BigInteger secMag;
    byte[] tmp;

    // Unlike the no-argument form, secretReady is cleared only after the copy succeeds, so after a
    // ShortBufferException the caller can retry with a larger buffer.
    secMag = publicValue.modPow(privateValue, prime);
    tmp = secMag.toByteArray();

    // Strip the leading sign byte, if any, and return unsigned encoding
    if ((secMag.bitLength() % 8) == 0) {
        // For example, a 1024-bit secret encodes as 129 bytes, so 128 bytes must be free from
        // index onward.
        if ((sharedSecret.length-index) < (tmp.length-1)) {
            throw new ShortBufferException(strings[5]);
        }
        System.arraycopy(tmp, 1, sharedSecret, index, tmp.length - 1);
        secretReady = false;
        return tmp.length - 1;
    } else {
        if ((sharedSecret.length-index) < tmp.length) {
            throw new ShortBufferException(strings[6]);
        }
        System.arraycopy(tmp, 0, sharedSecret, index, tmp.length);
        secretReady = false;
        return tmp.length;
    }
  }

  /**
   * Implements KeyAgreement.generateSecret, step 3.
   */
  protected SecretKey engineGenerateSecret(String algorithm)
    throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException
  {
    if (algorithm == null) {
      throw new NoSuchAlgorithmException(strings[13]);
    }

    // Generate the secret bytes
    byte[] secret = engineGenerateSecret();

    // The names at strings[10], strings[8] and strings[16] are matched ignoring case, and the
    // whole secret is passed to the key class.
    if (algorithm.equalsIgnoreCase(strings[10]))
    return new com.ibm.crypto.provider.DESKey(secret);
    if (algorithm.equalsIgnoreCase(strings[8]))
    return new com.ibm.crypto.provider.DESedeKey(secret);
    if (algorithm.equalsIgnoreCase(strings[16]))
    return new com.ibm.crypto.provider.DESedeKey(secret);
    if (algorithm.equalsIgnoreCase(strings[14])) {
      int tmpLen = secret.length;
      // The secret is cut to at most 56 bytes; for example, a 128-byte secret yields its first 56
      // bytes.
      if (tmpLen >= 56) tmpLen = 56;
      return new SecretKeySpec(secret, 0, tmpLen, strings[14]);
    }
    if (algorithm.equalsIgnoreCase(strings[12])) {
      int tmpLen = secret.length;
      SecretKeySpec skSpec = null;
      // AES_KEYSIZES is walked from its last entry to its first, and the secret is truncated to
      // the first entry not larger than its byte length. If no entry fits, InvalidKeyException is
      // thrown.
      for (int keysize=AESKeyConstants.AES_KEYSIZES.length-1; 
           skSpec==null && keysize>=0; keysize--) {
	if (tmpLen >= AESKeyConstants.AES_KEYSIZES[keysize]) { // truncate
	  tmpLen = AESKeyConstants.AES_KEYSIZES[keysize]; // for proper length
	  skSpec = new SecretKeySpec(secret, 0, tmpLen, strings[12]);
	}
      }
      if (skSpec != null) return skSpec;
      else
	throw new InvalidKeyException(strings[15]);
    }
    // This name must match exactly, case included, and the key keeps the whole secret.
    if (algorithm.equals(strings[11]))
      return new SecretKeySpec(secret, strings[11]);
    // Any other name is reported with the requested name appended to the message.
    throw new NoSuchAlgorithmException(strings[9]+algorithm);
  }

}
