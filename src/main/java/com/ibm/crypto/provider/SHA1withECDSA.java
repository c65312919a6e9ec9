/*
 * Implements ECDSA signing and verification as a JCA SignatureSpi: message bytes feed a
 * per-instance digest, and the finished hash, the curve's generator and its order produce or check
 * a DER-encoded (r, s) pair. An init method must run first. It stores the key and copies the
 * curve, generator, order, cofactor and field size, then resets the digest. Point arithmetic is
 * delegated to ECUtils. A nonce set through engineSetParameter replaces the random k for a single
 * signature.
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
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class SHA1withECDSA
  extends SignatureSpi
{
  private static final int STATE_NONE = 0;
  private static final int STATE_SIGN = 1;
  private static final int STATE_VERIFY = 2;
  private int state = 0;
  /**
   * This initializer can throw checked exceptions, which is why the empty constructor declares
   * them.
   */
  private MessageDigest digest = MessageDigest.getInstance(strings[1], strings[0]);
  private ECParameterSpec params;
  private BigInteger privateS;
  private ECPoint publicPoint;
  private EllipticCurve curve;
  private ECPoint generator;
  private BigInteger order;
  /**
   * Field size in bits; it bounds the random nonce's bit length and decides hash truncation.
   */
  private int fieldSize;
  private int cofactor;
  /**
   * When non-null, the next signWithRandom call uses this as k and then clears it.
   */
  private BigInteger nonce;
  private static final String[] strings = { "", "", "", "", "", "", "" };
  
  public SHA1withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {}
  
  protected Object engineGetParameter(String param)
    throws InvalidParameterException
  {
    throw new UnsupportedOperationException();
  }
  
  protected void engineInitSign(PrivateKey key)
    throws InvalidKeyException
  {
    if (!(key instanceof ECPrivateKey)) {
      throw new InvalidKeyException(strings[4] + key);
    }
    this.state = 1;
    ECPrivateKey ecKey = (ECPrivateKey)key;
    this.privateS = ecKey.getS();
    this.params = ecKey.getParams();
    if (this.params == null) {
      throw new InvalidKeyException(strings[3]);
    }
    this.curve = this.params.getCurve();
    this.generator = this.params.getGenerator();
    this.order = this.params.getOrder();
    this.cofactor = this.params.getCofactor();
    this.fieldSize = this.curve.getField().getFieldSize();
    this.digest.reset();
  }
  
  protected void engineInitVerify(PublicKey key)
    throws InvalidKeyException
  {
    if (!(key instanceof ECPublicKey)) {
      throw new InvalidKeyException(strings[2] + key);
    }
    this.state = 2;
    ECPublicKey ecKey = (ECPublicKey)key;
    this.publicPoint = ecKey.getW();
    this.params = ecKey.getParams();
    if (this.params == null) {
      throw new InvalidKeyException(strings[3]);
    }
    this.curve = this.params.getCurve();
    this.generator = this.params.getGenerator();
    this.order = this.params.getOrder();
    this.cofactor = this.params.getCofactor();
    this.fieldSize = this.curve.getField().getFieldSize();
    this.digest.reset();
  }
  
  protected void engineSetParameter(String param, Object value)
    throws InvalidParameterException
  {
    // Only one parameter name is accepted: null clears the nonce, and a String is parsed as a
    // decimal BigInteger. Parse errors and every other name or value type throw
    // UnsupportedOperationException.
    if ("".equals(param))
    {
      if (value == null)
      {
        this.nonce = null;
        return;
      }
      if ((value instanceof String)) {
        try
        {
          this.nonce = new BigInteger((String)value);
          return;
        }
        catch (Exception ex)
        {
          throw new UnsupportedOperationException(ex);
        }
      }
    }
    throw new UnsupportedOperationException();
  }
  
  protected byte[] engineSign()
    throws SignatureException
  {
    return signWithRandom(new SecureRandom());
  }
  
  protected byte[] signWithRandom(SecureRandom random)
    throws SignatureException
  {
    BigInteger r = null;
    BigInteger s = null;
    byte[] hash = this.digest.digest();
    BigInteger k = null;
    if (this.nonce == null)
    {
      do
      {
        // Draws fieldSize random bits and retries until 1 < k < order.
        k = new BigInteger(this.fieldSize, random);
      } while ((k.compareTo(this.order) >= 0) || (k.compareTo(BigInteger.ONE) <= 0));
    }
    else
    {
      k = this.nonce;
      this.nonce = null;
    }
    // r is the affine x-coordinate of k·G reduced mod the order.
    r = ECUtils.multiply(k, this.generator, this.curve).getAffineX().mod(this.order);
    byte[] message = null;
    // For example, a 32-byte hash on a 192-bit field has 256 > 192 bits, so message keeps the
    // first 24 bytes.
    if (hash.length << 3 > this.fieldSize)
    {
      // Fields of 128 or 112 bits are exempt and use the whole hash.
      if ((this.fieldSize == 128) || (this.fieldSize == 112))
      {
        message = hash;
      }
      else
      {
        message = new byte[this.fieldSize >> 3];
        System.arraycopy(hash, 0, message, 0, message.length);
      }
    }
    else {
      message = hash;
    }
    BigInteger hashValue = new BigInteger(1, message);
    // s = k^-1 * (e + d * r) mod n, where d is the private scalar.
    s = invertMod(k, this.order).multiply(hashValue.add(r.multiply(this.privateS))).mod(this.order);
    BigInteger[] signature = { r, s };
    try
    {
      DerOutputStream out = new DerOutputStream(100);
      out.putInteger(signature[0]);
      out.putInteger(signature[1]);
      return new DerValue((byte)48, out.toByteArray()).toByteArray();
    }
    catch (IOException e)
    {
      throw new SignatureException(strings[5]);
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
      DerValue[] values = in.getSequence(2);
      r = values[0].getInteger();
      s = values[1].getInteger();
    }
    catch (IOException e)
    {
      throw new SignatureException(strings[6] + e);
    }
    if (r.compareTo(BigInteger.ZERO) <= 0) {
      return false;
    }
    if (s.compareTo(BigInteger.ZERO) <= 0) {
      return false;
    }
    if (r.compareTo(this.order) >= 0) {
      return false;
    }
    if (s.compareTo(this.order) >= 0) {
      return false;
    }
    byte[] hash = this.digest.digest();
    BigInteger hashValue = new BigInteger(1, hash);
    // Shifting right by (32 - 24) * 8 = 64 bits keeps the same leading 24 bytes that signing kept,
    // including the 128- and 112-bit exemptions.
    if ((hash.length << 3 > this.fieldSize) && (this.fieldSize != 128) && (this.fieldSize != 112)) {
      hashValue = hashValue.shiftRight((hash.length - (this.fieldSize >> 3)) << 3);
    }
    BigInteger u1 = hashValue.multiply(invertMod(s, this.order)).mod(this.order);
    BigInteger u2 = r.multiply(invertMod(s, this.order)).mod(this.order);
    // The check computes u1·G + u2·Q and compares its x-coordinate mod n with r.
    ECPoint point = ECUtils.add(ECUtils.multiply(u1, this.generator, this.curve), ECUtils.multiply(u2, this.publicPoint, this.curve), this.curve);
    return point.getAffineX().mod(this.order).compareTo(r) == 0;
  }
  
  // Modular inverse by the extended Euclidean algorithm
  private BigInteger invertMod(BigInteger value, BigInteger modulus)
  {
    // The value must be coprime to the modulus and nonzero. With inputs 3 and 7 the loop ends
    // holding -2, and mod 7 gives 5.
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
    return previousCoefficient.mod(modulus);
  }
}
