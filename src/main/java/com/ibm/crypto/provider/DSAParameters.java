/*
 * Holds DSA domain parameters p, q and g for the AlgorithmParameters framework, filled either from
 * a DSAParameterSpec or from a DER SEQUENCE of three INTEGERs. engineGetEncoded writes the same
 * SEQUENCE layout that engineInit(byte[]) reads, and engineGetParameterSpec hands the values back
 * as a new DSAParameterSpec. One of the engineInit forms must run first, because the getters and
 * engineToString read the three fields without null checks. Message texts come from a string table
 * built once in the static initializer.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameters extends AlgorithmParametersSpi
{
  protected BigInteger p;
  protected BigInteger q;
  protected BigInteger g;
  /**
   * Ten-entry message table, used by the exceptions and by engineToString below.
   */
  private static final String[] strings;

  // Decodes the obfuscated message table
  static { String[] array = new String[10];

    // Each loop pass XORs the chars of encoded with a key that cycles through five values by
    // position (pos % 5), interns the result and stores it at target[index]. The switch on the
    // step taken before the pass then picks the next slot: the first pass (step -1) fills slot 0,
    // steps 0 to 7 fill slots 1 to 8, and step 8 fills slot 9 and ends the loop.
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
          key = 83;

          break;
        case 1:
          key = 117;

          break;
        case 2:
          key = 92;

          break;
        case 3:
          key = 12;

          break;
        default:
          key = 125;
        }

        chars[pos] = ((char)(ch ^ key)); }
      String decoded = new String(chars).intern(); switch (current) { case 0:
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
        result = array;
        break;
      default:
        target[index] = decoded;
        target = array; index = 1; encoded = ""; step = 0; continue; }
      break; } strings = result;
  }

  protected void engineInit(AlgorithmParameterSpec spec)
    throws InvalidParameterSpecException
  {
    // Any other spec type, including null, is rejected here before the casts below could fail.
    if (!(spec instanceof DSAParameterSpec))
    {
      throw new InvalidParameterSpecException(strings[0]);
    }
    this.p = ((DSAParameterSpec)spec).getP();
    this.q = ((DSAParameterSpec)spec).getQ();
    this.g = ((DSAParameterSpec)spec).getG();
  }

  protected void engineInit(byte[] encoded)
    throws IOException
  {
    DerValue value = new DerValue(encoded);
    // Tag 48 (0x30) is a DER SEQUENCE; the reads below take its contents in the order p, q, g.
    if (value.getTag() != 48)
    {
      throw new IOException(strings[3]);
    }
    value.getData().reset();

    this.p = value.getData().getInteger();
    this.q = value.getData().getInteger();
    this.g = value.getData().getInteger();
    // Bytes left after g make the encoding invalid, and the number of leftover bytes goes into the
    // message.
    if (value.getData().available() != 0)
    {
      throw new IOException(strings[2] + value.getData().available() + strings[1]);
    }
  }

  protected void engineInit(byte[] encoded, String format)
    throws IOException
  {
    // The format name is ignored; only the DER form is understood.
    engineInit(encoded);
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException
  {
    try
    {
      // isAssignableFrom holds when specClass is the class named by the table entry or a subtype
      // of it. A class that cannot be loaded is reported as an InvalidParameterSpecException.
      if (!Class.forName(strings[6]).isAssignableFrom(specClass))
      {
        throw new InvalidParameterSpecException(strings[5]);
      }
    }
    catch (ClassNotFoundException e) {
      throw new InvalidParameterSpecException(strings[4] + e.getMessage());
    }
    return new DSAParameterSpec(this.p, this.q, this.g);
  }

  protected byte[] engineGetEncoded() throws IOException
  {
    DerOutputStream out = new DerOutputStream();
    DerOutputStream sequence = new DerOutputStream();

    sequence.putInteger(this.p);
    sequence.putInteger(this.q);
    sequence.putInteger(this.g);
    // Wraps p, q and g under tag 48 (SEQUENCE), the layout that engineInit(byte[]) reads back.
    out.write((byte) 48, sequence);
    return out.toByteArray();
  }

  protected byte[] engineGetEncoded(String format) throws IOException
  {
    return engineGetEncoded();
  }

  protected String engineToString() {
    // Each value is printed in decimal through BigInteger.toString().
    return strings[7] + this.p.toString() + strings[9] + this.q.toString() + strings[8] + this.g.toString() + "\n";
  }
}
