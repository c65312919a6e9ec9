/*
 * Represents a DSA private key as PKCS#8 key info. The algorithm identifier carries p, q and g,
 * and the key bits hold x as a DER INTEGER. A key is built either from the four numbers, which are
 * encoded at once, or from an existing encoding passed to the inherited decode, with parseKeyBits
 * turning the key bits back into x. getParams recovers the domain parameters from the algorithm
 * identifier.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final class DSAPrivateKey extends PrivateKeyInfo
  implements java.security.interfaces.DSAPrivateKey, Serializable
{
  static final long serialVersionUID = 6681063074876594473L;

  private BigInteger x;

  public DSAPrivateKey(BigInteger x, BigInteger p, BigInteger q, BigInteger g)
    throws InvalidKeyException
  {
    this.x = x;
    this.algid = new AlgIdDSA(p, q, g);
    try
    {
      // Tag 2 is DER INTEGER, and toByteArray gives x as signed big-endian two's complement, the
      // form that INTEGER content uses. An IOException here or in encode() becomes an
      // InvalidKeyException.
      this.key = new DerValue((byte) 2, x.toByteArray()).toByteArray();
      encode();
    }
    catch (IOException e)
    {
      throw new InvalidKeyException(strings[1] + e.getMessage()); }
  }

  public DSAPrivateKey(byte[] encoded) throws InvalidKeyException {
    try {
      decode(encoded); } catch (IOException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  public DSAParams getParams()
  {
    try {
      // An identifier that itself implements DSAParams is returned as is. Otherwise its
      // AlgorithmParameters are converted to a DSAParameterSpec, and the result is null when there
      // are none or the conversion fails.
      if ((this.algid instanceof DSAParams))
        return (DSAParams)this.algid;
      AlgorithmParameters algParams = this.algid.getAlgParameters();
      if (algParams == null) {
        return null;
      }
      return algParams.getParameterSpec(DSAParameterSpec.class);
    }
    catch (InvalidParameterSpecException e) {
    }return null;
  }

  public BigInteger getX()
  {
    return this.x;
  }

  protected void parseKeyBits()
    throws IOException
  {
    DerInputStream in = new DerInputStream(this.key);
    try {
      // Only the first INTEGER of the key bits is read, and it becomes x.
      this.x = in.getInteger();
    } catch (IOException e) {
      throw new IOException(e.getMessage());
    }
  }

  public String toString()
  {
    // Prints a label and the algorithm identifier, not x.
    return strings[0] + this.algid + "\n";
  }
  private static final String[] strings;
  // Decodes the obfuscated message table
  static { String[] array = new String[2];

    // Each pass XORs encoded with a key that cycles over five values by position, then stores the
    // interned result. The first pass fills slot 0; step 0 fills slot 1 and ends the loop.
    String[] target = array; int index = 0; String encoded = ""; int step = -1;
    String[] result = null;

    while (true) { int current = step; char[] chars = encoded.toCharArray(); int length = chars.length; for (int pos = 0; length > pos;
        pos++)
      {
        char ch = chars[pos];
        int key;

        switch (pos % 5)
        {
        case 0:
          key = 100;

          break;
        case 1:
          key = 90;

          break;
        case 2:
          key = 40;

          break;
        case 3:
          key = 6;

          break;
       default:
          key = 24;
        }

        chars[pos] = ((char)(ch ^ key)); }
      String decoded = new String(chars).intern(); switch (current) { case 0:
        target[index] = decoded;
        result = array;
        break;
      default:
        target[index] = decoded;
        target = array; index = 1; encoded = ""; step = 0; continue; }
      break; } strings = result;
  }
}
