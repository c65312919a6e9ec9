/*
 * Implements DSA signing and verification for the JCA Signature framework: message bytes stream
 * into a digest, and the finished hash is combined with the key's group parameters to produce or
 * check a DER-encoded (r, s) pair. An init method must run first. It records the key, copies p, q
 * and g into fields, sets the state and resets the digest. engineSign and engineVerify then
 * consume the digest, so every signature starts from a fresh digest state. The digest, the state
 * and the parameter fields persist between calls until the next init replaces them.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

public class SHA1withDSA
  extends SignatureSpi
{
  private static final int STATE_NONE = 0;
  private static final int STATE_SIGN = 1;
  private static final int STATE_VERIFY = 2;
  /**
   * Holds 0, 1 or 2 as named by the constants above, and doubles as the index into stateNames in
   * toString.
   */
  private int state = 0;
  private BigInteger prime;
  private BigInteger subprimeQ;
  private BigInteger generator;
  private BigInteger privateKeyX;
  private BigInteger publicKeyY;
  private DSAParams params;
  /**
   * The byte length of q; hashes longer than this are cut to their leading bytes before use.
   */
  private int byteLength;
  protected MessageDigest digest;
  /**
   * Decoded once at class load; callers pick entries by fixed index for provider names and
   * exception messages.
   */
  private static final String[] strings = {
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars(""))
  };
  protected static String algorithm = decodeString(decodeChars(""));
  private static final String[] stateNames = {
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars(""))
  };
  
  /**
   * Both constructors fetch the digest from the provider named by strings[6]; this one uses the
   * class-wide algorithm, and the protected one lets a subclass choose another digest.
   */
  public SHA1withDSA() throws NoSuchAlgorithmException, NoSuchProviderException
  {
    this.digest = MessageDigest.getInstance(algorithm, strings[6]);
  }
  
  protected SHA1withDSA(String digestAlgorithm)
    throws NoSuchAlgorithmException, NoSuchProviderException
  {
    this.digest = MessageDigest.getInstance(digestAlgorithm, strings[6]);
  }
  
  protected Object engineGetParameter(String param)
    throws InvalidParameterException
  {
    throw new UnsupportedOperationException();
  }
  
  protected void engineInitSign(PrivateKey key)
    throws InvalidKeyException
  {
    if (!(key instanceof DSAPrivateKey)) {
      throw new InvalidKeyException(strings[9] + key);
    }
    this.state = 1;
    DSAPrivateKey dsaKey = (DSAPrivateKey)key;
    this.privateKeyX = dsaKey.getX();
    this.params = dsaKey.getParams();
    if (this.params == null) {
      throw new InvalidKeyException(strings[8]);
    }
    this.prime = this.params.getP();
    this.subprimeQ = this.params.getQ();
    this.generator = this.params.getG();
    // For example, a 160-bit q gives ceil(160 / 8.0) = 20 bytes, and a 224-bit q gives 28.
    this.byteLength = new Double(Math.ceil(this.subprimeQ.bitLength() / 8.0F)).intValue();
    // Discards any bytes fed before this init, so the signature covers only data supplied after
    // it.
    this.digest.reset();
  }
  
  protected void engineInitVerify(PublicKey key)
    throws InvalidKeyException
  {
    if (!(key instanceof DSAPublicKey)) {
      throw new InvalidKeyException(strings[10] + key);
    }
    this.state = 2;
    DSAPublicKey dsaKey = (DSAPublicKey)key;
    this.publicKeyY = dsaKey.getY();
    this.params = dsaKey.getParams();
    if (this.params == null) {
      throw new InvalidKeyException(strings[8]);
    }
    this.prime = this.params.getP();
    this.subprimeQ = this.params.getQ();
    this.generator = this.params.getG();
    this.byteLength = new Double(Math.ceil(this.subprimeQ.bitLength() / 8.0F)).intValue();
    this.digest.reset();
  }
  
  protected void engineSetParameter(String param, Object value)
    throws InvalidParameterException
  {
    throw new UnsupportedOperationException();
  }
  
  // Modular inverse by the extended Euclidean algorithm
  private BigInteger invertMod(BigInteger value, BigInteger modulus)
  {
    // The inputs must be coprime, and value must be nonzero or the first divide throws. Inverting
    // 3 mod 7 gives quotients 2 and 3 and coefficients -2 and 7; the loop exits holding -2, and -2
    // mod 7 = 5, since 3 * 5 = 15 ≡ 1.
    BigInteger previousRemainder = modulus;
    BigInteger remainder = value;
    BigInteger previousCoefficient = BigInteger.ZERO;
    BigInteger coefficient = BigInteger.ONE;
    do
    {
      BigInteger quotient = previousRemainder.divide(remainder);
      BigInteger temp = remainder;
      remainder = previousRemainder.subtract(quotient.multiply(temp));
      previousRemainder = temp;
      temp = coefficient;
      coefficient = previousCoefficient.subtract(quotient.multiply(temp));
      previousCoefficient = temp;
    } while (remainder.compareTo(BigInteger.ZERO) > 0);
    // The Bezout coefficient can be negative, and mod maps it into [0, modulus).
    return previousCoefficient.mod(modulus);
  }
  
  protected byte[] engineSign()
    throws SignatureException
  {
    // Each signature draws its nonce from a new SecureRandom; signWithRandom lets a caller supply
    // the source instead.
    return signWithRandom(new SecureRandom());
  }
  
  protected byte[] signWithRandom(SecureRandom random)
    throws SignatureException
  {
    BigInteger r = null;
    BigInteger s = null;
    // digest() returns the hash and resets the digest, so the next signature needs fresh update
    // calls.
    byte[] hash = this.digest.digest();
    // A 32-byte hash with byteLength 20 keeps bytes 0 to 19; a shorter hash is used whole.
    if (this.byteLength < hash.length)
    {
      byte[] truncated = new byte[this.byteLength];
      System.arraycopy(hash, 0, truncated, 0, truncated.length);
      hash = truncated;
    }
    BigInteger nonce = null;
    // Draws q.bitLength() random bits and retries until 1 < k < q, so k lies in [2, q-1] and is
    // invertible mod q, since q is prime.
    do
    {
      nonce = new BigInteger(this.subprimeQ.bitLength(), random);
    } while ((nonce.compareTo(this.subprimeQ) >= 0) || (nonce.compareTo(BigInteger.ONE) <= 0));
    BigInteger nonceInverse = invertMod(nonce, this.subprimeQ);
    // r = (g^k mod p) mod q.
    r = this.generator.modPow(nonce, this.prime).mod(this.subprimeQ);
    BigInteger hashValue = new BigInteger(1, hash);
    // s = k^-1 * (H + x * r) mod q, with H read as an unsigned big-endian integer.
    s = hashValue.add(this.privateKeyX.multiply(r)).multiply(nonceInverse).mod(this.subprimeQ);
    BigInteger[] signature = { r, s };
    try
    {
      DerOutputStream out = new DerOutputStream(100);
      out.putInteger(signature[0]);
      out.putInteger(signature[1]);
      // Tag 48 (0x30) is the DER SEQUENCE, so the output is SEQUENCE { INTEGER r, INTEGER s }.
      return new DerValue((byte)48, out.toByteArray()).toByteArray();
    }
    catch (IOException e)
    {
      throw new SignatureException(strings[7]);
    }
  }
  
  protected void engineUpdate(byte b)
    throws SignatureException
  {
    this.digest.update(b);
  }
  
  protected void engineUpdate(byte[] data, int offset, int length)
    throws SignatureException
  {
    this.digest.update(data, offset, length);
  }
  
  protected boolean engineVerify(byte[] signature)
    throws SignatureException
  {
    BigInteger r = null;
    BigInteger s = null;
    try
    {
      DerInputStream in = new DerInputStream(signature);
      // Expects a DER sequence; any parse failure becomes a SignatureException carrying the
      // cause's text.
      DerValue[] values = in.getSequence(2);
      r = values[0].getInteger();
      s = values[1].getInteger();
    }
    catch (IOException e)
    {
      throw new SignatureException(strings[5] + e);
    }
    // Both values must lie in [1, q-1]; anything outside fails verification before any modular
    // arithmetic runs.
    if (r.compareTo(BigInteger.ZERO) <= 0) {
      return false;
    }
    if (s.compareTo(BigInteger.ZERO) <= 0) {
      return false;
    }
    if (r.compareTo(this.subprimeQ) >= 0) {
      return false;
    }
    if (s.compareTo(this.subprimeQ) >= 0) {
      return false;
    }
    byte[] hash = this.digest.digest();
    // The hash is truncated exactly as during signing, so both sides reduce the same integer.
    if (this.byteLength < hash.length)
    {
      byte[] truncated = new byte[this.byteLength];
      System.arraycopy(hash, 0, truncated, 0, truncated.length);
      hash = truncated;
    }
    BigInteger hashValue = new BigInteger(1, hash);
    BigInteger sInverse = s.modInverse(this.subprimeQ);
    BigInteger u1 = hashValue.multiply(sInverse).mod(this.subprimeQ);
    BigInteger u2 = r.multiply(sInverse).mod(this.subprimeQ);
    // v = ((g^u1 * y^u2) mod p) mod q; the signature is valid only when v equals r.
    BigInteger v = this.generator.modPow(u1, this.prime).multiply(this.publicKeyY.modPow(u2, this.prime)).mod(this.prime).mod(this.subprimeQ);
    return v.compareTo(r) == 0;
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer(128);
    buffer.append(strings[1]);
    buffer.append(stateNames[this.state]);
    buffer.append(')');
    // Before any init, p, q and g are unset, so only the state name is printed.
    if (this.state == 0) {
      return buffer.toString();
    }
    buffer.append(strings[4]);
    buffer.append(strings[3]);
    // The group parameters are printed in hexadecimal.
    buffer.append(this.prime.toString(16));
    buffer.append(strings[4]);
    buffer.append(strings[2]);
    buffer.append(this.subprimeQ.toString(16));
    buffer.append(strings[4]);
    buffer.append(strings[0]);
    buffer.append(this.generator.toString(16));
    buffer.append("\n");
    return buffer.toString();
  }
  
  private static char[] decodeChars(String text)
  {
    char[] chars = text.toCharArray();
    if (chars.length < 2) {
      // Each helper works in place on the char array: decodeString XORs each character with a key
      // chosen by its index mod 5, then interns the result.
      chars[0] ^= 'V';
    }
    return chars;
  }
  
  private static String decodeString(char[] chars)
  {
    for (int i = 0; i < chars.length; i++) {
      switch (i % 5)
      {
      case 0: 
        chars[i] = ((char)(chars[i] ^ 'W'));
        break;
      case 1: 
        chars[i] = ((char)(chars[i] ^ 'I'));
        break;
      case 2: 
        chars[i] = ((char)(chars[i] ^ '`'));
        break;
      case 3: 
        chars[i] = ((char)(chars[i] ^ 'X'));
        break;
      default: 
        chars[i] = ((char)(chars[i] ^ 'V'));
      }
    }
    return new String(chars).intern();
  }
}
