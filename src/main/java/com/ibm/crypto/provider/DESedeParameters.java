/*
 * Holds the 8-byte initialization vector for triple-DES. It can be set either from an
 * IvParameterSpec, whose array is copied, or from a DER encoding that must hold exactly one OCTET
 * STRING. It can then be read back as an IvParameterSpec, re-encoded as that OCTET STRING, or
 * shown as a hex dump. The format arguments are ignored, so DER is the only encoding. Every getter
 * reads iv, so one of the engineInit forms must run first.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements the parameter set used with the DESede,
 * triple-DES, encryption algorithm.
 * 
 */

public final class DESedeParameters extends AlgorithmParametersSpi
{
  private byte[] iv;
  private static final String[] strings;

  // Decodes the message table.
  static {
    String[] encoded = { "", "", "", "", "", "", "" };
    char[] mask = { 76, 36, 83, 7, 78 };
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

  /*
   * Initialize from an IvParameterSpec.
   */
  protected void engineInit(AlgorithmParameterSpec ivSpec)
    throws InvalidParameterSpecException
  {
    // Only IvParameterSpec is accepted, and its IV must be exactly one 8-byte block.
    if (!(ivSpec instanceof IvParameterSpec)) {
      throw new InvalidParameterSpecException(strings[2]);
    }
    byte [] iv = ((IvParameterSpec)ivSpec).getIV();
    if (iv.length != 8) {
      throw new InvalidParameterSpecException(strings[6]);
    }
    // The IV is cloned, so later changes to the caller's array do not reach the stored IV.
    this.iv = iv.clone();
  }

  protected void engineInit(byte[] encoded) throws IOException 
  {
    byte[] iv = null;
    DerInputStream der;

    // An out-of-bounds error during parsing is rethrown as IOException, the only exception this
    // method declares.
    try { der = new DerInputStream(encoded); }
    catch (ArrayIndexOutOfBoundsException e) { throw new IOException(e.getMessage()); }

    iv = der.getOctetString();
    // Any bytes left after the OCTET STRING make the encoding invalid.
    if (der.available() != 0) {
      throw new IOException(strings[5]);
    }
    if (iv.length != 8) {
      throw new IOException(strings[6]);
    }

    this.iv = iv;
    return;
  }

  protected void engineInit(byte[] encoded, String format)
    throws java.io.IOException
  {
    engineInit(encoded);
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class ivSpec)
    throws InvalidParameterSpecException
  {
    try {
      // The class named by strings[4] is loaded by name, and ivSpec must be that class or a
      // subtype of it.
      if (!Class.forName(strings[4]).isAssignableFrom(ivSpec)) {
	throw new InvalidParameterSpecException(strings[2]);
      }
      return new IvParameterSpec(iv);
    } catch(ClassNotFoundException e) {
      throw new InvalidParameterSpecException(strings[3]+e.getMessage());
    }
  }

  protected byte[] engineGetEncoded()
    throws IOException
  {
    DerOutputStream der = new DerOutputStream();
    der.putOctetString(iv);
    return der.toByteArray();
  }

  protected byte[] engineGetEncoded(String format)
    throws IOException
  {
    return engineGetEncoded();
  }

  protected String engineToString()
  {
    // The text is built as a leading string, then the hex dump of the IV, then a trailing string.
    String result = strings[1];
    HexDumpEncoder encoder = new HexDumpEncoder();
    result += encoder.encodeBuffer(iv);
    result += strings[0];
    return result;
  }

}
