/*
 * Represents a DSA public key in X.509 form. The algorithm identifier carries p, q and g, and the
 * key bits hold y as a DER INTEGER. When built from the four numbers, the key encodes itself at
 * once; when built from bytes, it relies on the inherited decode, with parseKeyBits reading y back
 * out of the key bits. getParams recovers the domain parameters from the identifier.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final class DSAPublicKey extends X509Key
  implements java.security.interfaces.DSAPublicKey, Serializable
{
  static final long serialVersionUID = -2034453286688059956L;
  private BigInteger y;

  public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g)
    throws InvalidKeyException
  {
    this.y = y;
    this.algid = new AlgIdDSA(p, q, g);
    try {
      // Tag 2 is DER INTEGER holding y's two's-complement bytes. An IOException while building the
      // encoding becomes an InvalidKeyException whose message starts with a table prefix.
      this.key = new DerValue((byte) 2, y.toByteArray()).toByteArray();
      encode();
    }
    catch (IOException e) {
      throw new InvalidKeyException(strings[0] + e.getMessage());
    }
  }

  public DSAPublicKey(byte[] encoded) throws InvalidKeyException {
    decode(encoded);
  }

  public BigInteger getY()
  {
    return this.y;
  }

  public DSAParams getParams()
  {
    try {
      // The identifier is returned directly when it implements DSAParams. Otherwise its
      // AlgorithmParameters are converted to a DSAParameterSpec, giving null when none exist or
      // the conversion fails.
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

  protected void parseKeyBits()
    throws InvalidKeyException
  {
    DerInputStream in = null;
    try {
      in = new DerInputStream(this.key);
      // Only the first INTEGER is read. A read failure is rethrown as InvalidKeyException and
      // keeps the original message after a prefix.
      this.y = in.getInteger();
    } catch (IOException e) {
      throw new InvalidKeyException(strings[2] + e.getMessage());
    }
  }

  public String toString()
  {
    // y must already be set, since it is dereferenced, and it is printed in decimal.
    return strings[1] + this.y.toString() + "\n";
  }
  private static final String[] strings;
  // Decodes the obfuscated message table
  static { String[] array = new String[3];

    // Each pass XORs encoded with a key cycling over five values by position. The first pass fills
    // slot 0, step 0 fills slot 1, and step 1 fills slot 2 and stops.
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
          key = 29;

          break;
        case 1:
          key = 42;

          break;
        case 2:
          key = 41;

          break;
        case 3:
          key = 27;

          break;
        default:
          key = 53;
        }

        chars[pos] = ((char)(ch ^ key)); }
      String decoded = new String(chars).intern(); switch (current) { case 0:
        target[index] = decoded;
        target = array; index = 2; encoded = ""; step = 1; continue;
      case 1:
        target[index] = decoded;
        result = array;

        break;
      default:
        target[index] = decoded;
        target = array; index = 1; encoded = ""; step = 0; continue; }
      break; } strings = result;
  }
}
