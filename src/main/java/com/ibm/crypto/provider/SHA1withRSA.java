/*
 * Binds a digest to RSA signing by passing its parent, RSADigestSignature, two decoded names and
 * an empty parameter array.
 */
package com.ibm.crypto.provider;

public final class SHA1withRSA
  extends RSADigestSignature
{
  private static final String[] strings = {
    decodeString(decodeChars("")),
    decodeString(decodeChars(""))
  };
  private static String algorithmName = decodeString(decodeChars(""));
  /**
   * An empty array, passed on unchanged to the parent constructor.
   */
  private static byte[] noParams = new byte[0];
  
  public SHA1withRSA()
  {
    super(strings[1], noParams, strings[0]);
  }
  
  private static char[] decodeChars(String text)
  {
    char[] chars = text.toCharArray();
    if (chars.length < 2) {
      // Works like the DSA class's helpers but with a different five-entry XOR key, indexed by
      // character position mod 5, and interns the result.
      chars[0] ^= 0x15;
    }
    return chars;
  }
  
  private static String decodeString(char[] chars)
  {
    for (int i = 0; i < chars.length; i++) {
      switch (i % 5)
      {
      case 0: 
        chars[i] = ((char)(chars[i] ^ 0x27));
        break;
      case 1: 
        chars[i] = ((char)(chars[i] ^ 0x2E));
        break;
      case 2: 
        chars[i] = ((char)(chars[i] ^ 0x70));
        break;
      case 3: 
        chars[i] = ((char)(chars[i] ^ 0x20));
        break;
      default: 
        chars[i] = ((char)(chars[i] ^ 0x15));
      }
    }
    return new String(chars).intern();
  }
}
