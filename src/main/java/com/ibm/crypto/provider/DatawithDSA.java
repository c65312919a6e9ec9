/*
 * Signs and verifies raw data with DSA without hashing it. Bytes passed to the update methods
 * collect in a growing buffer, and at most the first 20 of them serve as the message value.
 * engineInitSign or engineInitVerify must run first to set the mode, the key value and p, q, g
 * from the key's parameters; engineSign and engineVerify then consume the buffer. Signatures are a
 * DER SEQUENCE of the INTEGERs r and s. modInverse supplies k's inverse mod q for signing, while
 * verification uses BigInteger.modInverse.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;

public class DatawithDSA extends SignatureSpi
{
  private static final int STATE_UNINITIALIZED = 0;
  private static final int STATE_SIGN = 1;
  private static final int STATE_VERIFY = 2;
  /**
   * Mode flag: 0 before initialization, 1 after engineInitSign and 2 after engineInitVerify.
   * toString also uses it as an index into names.
   */
  private int state = 0;
  private BigInteger publicValue;
  private BigInteger privateValue;
  private DSAParams params;
  private BigInteger generator;
  private BigInteger p;
  private BigInteger q;
  private static final int BUFFER_INCREMENT = 256;
  /**
   * Number of valid bytes in buffer; the array itself may be longer.
   */
  private int bufferLength = 0;
  private byte[] buffer = new byte[BUFFER_INCREMENT];

  private static final String[] names;
  private static final String[] strings;
  // Decodes the obfuscated message table and the state names
  static { String[] array = new String[10];

    // The loop fills the ten-entry message table first. The first pass (step -1) fills slot 0,
    // steps 0 to 7 fill slots 1 to 8, and step 8 fills slot 9. A new three-entry array is then
    // started for the state names, which steps 9 to 11 fill before the loop ends.
    String[] target = array; int index = 0; String encoded = ""; int step = -1;
    String[] stringsResult = null; String[] namesResult = null;

    while (true) {
      // decodeString XORs each char with a key that cycles over five values by position.
      String decoded = decodeString(prepareChars(encoded));
      switch (step) { case 0:
        target[index] = decoded;
        target = array; index = 2; encoded = ""; step = 1; continue;
      case 1:
        target[index] = decoded;
        target = array; index = 3; encoded = ""; step = 2; continue;
      case 2:
        target[index] = decoded;
        target = array; index = 4; encoded = ""; step = 3; continue;
      case 3:
        target[index] = decoded;
        target = array; index = 5; encoded = ""; step = 4; continue;
      case 4:
        target[index] = decoded;
        target = array; index = 6; encoded = ""; step = 5; continue;
      case 5:
        target[index] = decoded;
        target = array; index = 7; encoded = ""; step = 6; continue;
      case 6:
        target[index] = decoded;
        target = array; index = 8; encoded = ""; step = 7; continue;
      case 7:
        target[index] = decoded;
        target = array; index = 9; encoded = ""; step = 8; continue;
      case 8:
        target[index] = decoded;
        stringsResult = array;
        array = new String[3];
        target = array; index = 0; encoded = ""; step = 9; continue;
      case 9:
        target[index] = decoded;
        target = array; index = 1; encoded = ""; step = 10; continue;
      case 10:
        target[index] = decoded;
        target = array; index = 2; encoded = ""; step = 11; continue;
      case 11:
        target[index] = decoded;
        namesResult = array;
        break;
      default:
        target[index] = decoded;
        target = array; index = 1; encoded = ""; step = 0; continue; }
      break; } strings = stringsResult; names = namesResult;
  }

  public DatawithDSA() throws NoSuchAlgorithmException, NoSuchProviderException
  {
  }

  protected Object engineGetParameter(String param) throws InvalidParameterException {
    throw new UnsupportedOperationException();
  }

  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    if (!(privateKey instanceof java.security.interfaces.DSAPrivateKey)) {
      throw new InvalidKeyException(strings[4] + privateKey);
    }
    this.state = 1;
    java.security.interfaces.DSAPrivateKey dsaKey = (java.security.interfaces.DSAPrivateKey)privateKey;
    this.privateValue = dsaKey.getX();
    this.params = dsaKey.getParams();
    // Signing needs p, q and g, so a key without domain parameters is refused.
    if (this.params == null) {
      throw new InvalidKeyException(strings[1]);
    }
    this.p = this.params.getP();
    this.q = this.params.getQ();
    this.generator = this.params.getG();

    // Bytes left over from an earlier, unfinished operation are dropped when the object is
    // initialized again.
    this.bufferLength = 0;
  }

  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    if (!(publicKey instanceof java.security.interfaces.DSAPublicKey)) {
      throw new InvalidKeyException(strings[0] + publicKey);
    }
    this.state = 2;
    java.security.interfaces.DSAPublicKey dsaKey = (java.security.interfaces.DSAPublicKey)publicKey;
    this.publicValue = dsaKey.getY();
    this.params = dsaKey.getParams();
    if (this.params == null) {
      throw new InvalidKeyException(strings[1]);
    }
    this.p = this.params.getP();
    this.q = this.params.getQ();
    this.generator = this.params.getG();

    this.bufferLength = 0;
  }

  protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    throw new UnsupportedOperationException();
  }

  // Extended Euclidean algorithm: inverse of value modulo modulus
  private BigInteger modInverse(BigInteger value, BigInteger modulus)
  {
    // Remainders run down from (modulus, value) while the coefficient of value is tracked. When
    // the remainder reaches zero, previousCoefficient times value is congruent to the gcd. Example
    // with value 3 and modulus 7: quotients 2 then 3 give coefficients -2 then 7, so the loop ends
    // with previousCoefficient -2, and -2 mod 7 = 5, with 3 * 5 = 15 ≡ 1. value must be nonzero,
    // and the result is an inverse only when the gcd is 1.
    BigInteger previousRemainder = modulus;
    BigInteger remainder = value;
    BigInteger previousCoefficient = BigInteger.ZERO;
    BigInteger coefficient = BigInteger.ONE;
    do
    {
      BigInteger quotient = previousRemainder.divide(remainder);
      BigInteger oldRemainder = remainder;
      remainder = previousRemainder.subtract(quotient.multiply(oldRemainder));
      previousRemainder = oldRemainder;
      BigInteger oldCoefficient = coefficient;
      coefficient = previousCoefficient.subtract(quotient.multiply(oldCoefficient));
      previousCoefficient = oldCoefficient;
    }
    while (remainder.compareTo(BigInteger.ZERO) > 0);
    return previousCoefficient.mod(modulus);
  }

  protected byte[] engineSign()
    throws SignatureException
  {
    BigInteger r = null;
    int digestLength = 20;

    byte[] data = new byte[digestLength];
    // Only the first 20 bytes count, and shorter input is used whole; with 30 bytes buffered,
    // bytes 0 to 19 are taken.
    if (this.bufferLength >= digestLength) {
      data = new byte[digestLength];
      System.arraycopy(this.buffer, 0, data, 0, digestLength);
    }
    else {
      data = new byte[this.bufferLength];
      System.arraycopy(this.buffer, 0, data, 0, this.bufferLength);
    }

    // The buffer is emptied so the next operation starts fresh; the array itself is kept.
    this.bufferLength = 0;

    int count = 0;
    java.security.SecureRandom random = new java.security.SecureRandom();
    Object nonce = null;

    // Draw the per-signature nonce until 1 < k < q
    boolean retry = true;
    while (retry)
    {
      int bits = this.q.bitLength();
      // k gets q.bitLength() random bits, so a 160-bit q yields k below 2^160. Draws of 1 or less,
      // or of q or more, are repeated, so k ends in 2..q-1.
      nonce = new BigInteger(bits, random);

      retry = (((BigInteger)nonce).compareTo(this.q) >= 0) || (((BigInteger)nonce).compareTo(BigInteger.ONE) <= 0);
    }
    BigInteger nonceInverse = modInverse((BigInteger)nonce, this.q);
    // r = (g^k mod p) mod q and s = k⁻¹(H + x·r) mod q, where H is the data read as an unsigned
    // big-endian integer (signum 1).
    r = this.generator.modPow((BigInteger)nonce, this.p).mod(this.q);
    BigInteger s = new BigInteger(1, data).add(this.privateValue.multiply(r)).multiply(nonceInverse).mod(this.q);
    BigInteger[] signature = new BigInteger[2];
    signature[0] = r;
    signature[1] = s;
    try
    {
      DerOutputStream out = new DerOutputStream(100);
      out.putInteger(signature[0]);
      out.putInteger(signature[1]);
      // r and s are wrapped in a DER SEQUENCE (tag 48); an IOException becomes a
      // SignatureException.
      return new DerValue((byte) 48, out.toByteArray()).toByteArray();
    }
    catch (IOException e) {
    }throw new SignatureException(strings[3]);
  }

  protected void engineUpdate(byte b)
    throws SignatureException
  {
    // The array grows when the next byte would fill it: a 256-byte array holding 255 bytes is
    // replaced by one of 511 bytes.
    if (this.buffer.length <= this.bufferLength + 1)
    {
      byte[] grown = new byte[this.bufferLength + BUFFER_INCREMENT];
      System.arraycopy(this.buffer, 0, grown, 0, this.bufferLength);
      this.buffer = grown;
    }
    this.buffer[this.bufferLength] = b;
    this.bufferLength += 1;
  }

  protected void engineUpdate(byte[] data, int offset, int length)
    throws SignatureException
  {
    // Example: with 100 bytes held and 200 arriving in a 256-byte array, 256 <= 300, so the new
    // array has 556 bytes.
    if (this.buffer.length <= this.bufferLength + length)
    {
      byte[] grown = new byte[this.bufferLength + length + BUFFER_INCREMENT];
      System.arraycopy(this.buffer, 0, grown, 0, this.bufferLength);
      this.buffer = grown;
    }
    System.arraycopy(data, offset, this.buffer, this.bufferLength, length);
    this.bufferLength += length;
  }

  protected boolean engineVerify(byte[] signature)
    throws SignatureException
  {
    BigInteger r;
    BigInteger s;
    try
    {
      DerInputStream in = new DerInputStream(signature);
      // getSequence(2) expects the two INTEGERs r and s that engineSign writes; parse failures
      // become a SignatureException.
      DerValue[] values = in.getSequence(2);
      r = values[0].getInteger();
      s = values[1].getInteger();
    }
    catch (IOException e)
    {
      throw new SignatureException(strings[2] + e);
    }
    // Values outside 0 < r < q and 0 < s < q give false instead of an exception.
    if (r.compareTo(BigInteger.ZERO) <= 0) {
      return false;
    }
    if (s.compareTo(BigInteger.ZERO) <= 0) {
      return false;
    }
    if (r.compareTo(this.q) >= 0) {
      return false;
    }
    if (s.compareTo(this.q) >= 0) {
      return false;
    }
    Object v = null;

    int digestLength = 20;
    byte[] data = new byte[digestLength];
    if (this.bufferLength >= digestLength) {
      data = new byte[digestLength];
      System.arraycopy(this.buffer, 0, data, 0, digestLength);
    } else {
      // An empty buffer never verifies.
      if (this.bufferLength == 0) {
        return false;
      }
      data = new byte[this.bufferLength];
      System.arraycopy(this.buffer, 0, data, 0, this.bufferLength);
    }
    this.bufferLength = 0;

    BigInteger digest = new BigInteger(1, data);
    // w = s⁻¹ mod q, u1 = H·w mod q and u2 = r·w mod q. The signature holds when (g^u1 · y^u2 mod
    // p) mod q equals r.
    BigInteger w = s.modInverse(this.q);
    BigInteger u1 = digest.multiply(w).mod(this.q);
    BigInteger u2 = r.multiply(w).mod(this.q);
    v = this.generator.modPow(u1, this.p).multiply(this.publicValue.modPow(u2, this.p)).mod(this.p).mod(this.q);

    return ((BigInteger)v).compareTo(r) == 0;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer(128);
    sb.append(strings[6]);
    // names holds three entries, one for each state value from 0 to 2.
    sb.append(names[this.state]);
    sb.append(')');
    // Before initialization p, q and g are unset, so only the header is printed.
    if (this.state == 0) return sb.toString();

    sb.append(strings[5]);
    sb.append(strings[9]);
    // The parameters are printed in hexadecimal.
    sb.append(this.p.toString(16));
    sb.append(strings[5]);
    sb.append(strings[8]);
    sb.append(this.q.toString(16));
    sb.append(strings[5]);
    sb.append(strings[7]);
    sb.append(this.generator.toString(16));
    sb.append("\n");
    return new String(sb);
  }

  private static char[] prepareChars(String s) {
    char[] tmp = s.toCharArray();
    // When the input has fewer than two chars, its first char is XORed with 123 before
    // decodeString runs.
    if ((tmp.length < 2) && (tmp.length < 2))
      tmp[0] ^= 123;
    return tmp;
  }

  private static String decodeString(char[] chars)
  {
    int length = chars.length;
    for (int pos = 0; length > pos; pos++) {
      char ch = chars[pos];
      int key;
      switch (pos % 5) { case 0:
        key = 117; break;
      case 1:
        key = 13; break;
      case 2:
        key = 5; break;
      case 3:
        key = 59; break;
      default:
        key = 123;
      }

      chars[pos] = ((char)(ch ^ key));
    }
    // Interning makes equal decoded strings share one instance.
    return new String(chars).intern();
  }
}
