/*
 * Searches for DSA domain parameters (primes p and q, generator g) using a hashed random seed, and
 * returns them as AlgorithmParameters. One of the engineInit overloads must run first to set the
 * SecureRandom. The size overload stores keySize and clears params, while the spec overload wraps
 * a given parameter spec directly. engineGenerateParameters runs the search only when params is
 * null: generateDomainParameters finds q from the seed, then p with q dividing p-1, gets g from
 * computeGenerator, and stores all three through initFromValues and initParameters.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameterGenerator extends AlgorithmParameterGeneratorSpi
{
  /**
   * Filled once by the static initializer. Entries 0 and 1 are passed to getInstance as algorithm
   * and provider names, entry 2 is the bad-size message, entries 3 and 4 are digest algorithm
   * names, and entries 5 to 16 are parsed into the hex constants.
   */
  private static final String[] decodedStrings;
  static final BigInteger hexConstantD;
  static final BigInteger hexConstantE;
  static final BigInteger hexConstantF;
  static final BigInteger hexConstantG;
  static final BigInteger hexConstantH;
  static final BigInteger hexConstantI;
  static final BigInteger hexConstantJ;
  static final BigInteger hexConstantK;
  static final BigInteger hexConstantL;
  static final BigInteger hexConstantM;
  static final BigInteger hexConstantN;
  static final BigInteger hexConstantO;
  /**
   * The bit length of p; it stays at 2048 unless engineInit(int) changes it.
   */
  private int keySize = 2048;
  /**
   * Cached result; null makes the next engineGenerateParameters call run a new search.
   */
  private AlgorithmParameters params;
  /**
   * generateDomainParameters and computeGenerator read this directly, so an engineInit call must
   * set it before any generation.
   */
  private SecureRandom random;
  
  public DSAParameterGenerator() {}
  
  @Override
  protected AlgorithmParameters engineGenerateParameters()
  {
    // Caching returns the same object on repeated calls until engineInit(int) clears it.
    if (params == null) {
      generateDomainParameters();
    }
    return params;
  }
  
  @Override
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidAlgorithmParameterException
  {
    this.random = random;
    initParameters(params);
  }
  
  private void initParameters(AlgorithmParameterSpec params)
    throws InvalidAlgorithmParameterException
  {
    try
    {
      // If the algorithm is not found, params stays null, so the next generation searches at the
      // current keySize. If the provider is not found, the failure becomes an unchecked
      // RuntimeException.
      AlgorithmParameters p = AlgorithmParameters.getInstance(decodedStrings[0], decodedStrings[1]);
      try
      {
        p.init(params);
        this.params = p;
      } catch (InvalidParameterSpecException e) {
        // A spec that AlgorithmParameters rejects is reported as the checked exception, without
        // the original cause.
        throw new InvalidAlgorithmParameterException();
      }
    } catch (NoSuchAlgorithmException e) {
      this.params = null;
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(e.getMessage());
    }
  }
  
  @Override
  protected void engineInit(int size, SecureRandom random)
  {
    // Accepts 512 to 2048 in steps of 64. For example, 1024 passes, but 1000 fails because 1000 %
    // 64 is 40.
    if ((size < 512) || (size > 2048) || (size % 64 != 0)) {
      throw new InvalidParameterException(decodedStrings[2]);
    }
    keySize = size;
    this.random = random;
    // Clearing params forces a fresh search at the new size.
    params = null;
  }
  
  // Picks random W in (1, p) until W^((p-1)/q) mod p differs from 1.
  private BigInteger computeGenerator(BigInteger p, BigInteger q)
  {
    // The division is exact because the search builds p so that p-1 is a multiple of q. Any W^h
    // then satisfies (W^h)^q = 1 mod p, so a result other than 1 has order q, since q is prime.
    BigInteger h = p.subtract(BigInteger.ONE).divide(q);
    BigInteger g;
    do
    {
      BigInteger W;
      do
      {
        int len = p.bitLength();
        // A random value of p's bit length can still be p or larger, so the loop redraws until 1 <
        // W < p.
        W = new BigInteger(len, random);
      }
      while ((W.compareTo(p) >= 0) || (W.compareTo(BigInteger.ONE) <= 0));
      
      g = W.modPow(h, p);
    }
    while (g.compareTo(BigInteger.ONE) == 0);
    
    return g;
  }
  
  private void initFromValues(BigInteger p, BigInteger q, BigInteger g)
  {
    try
    {
      DSAParameterSpec spec = new DSAParameterSpec(p, q, g);
      
      // The values come from the search itself, so a rejection here is rethrown as an unchecked
      // exception.
      initParameters(spec);
    } catch (InvalidAlgorithmParameterException e) {
      throw new RuntimeException(e.toString());
    }
  }
  
  private byte[] xorBytes(byte[] term1, byte[] term2)
  {
    // The length follows term1, so term2 must be at least as long. The two digests XORed here come
    // from the same algorithm and have equal length.
    byte[] ret = new byte[term1.length];
    for (int I = 0; I < ret.length; I++) {
      ret[I] = ((byte)(term1[I] ^ term2[I]));
    }
    return ret;
  }
  
  private void generateDomainParameters()
  {
    BigInteger two = BigInteger.valueOf(2L);
    // N is the bit length of q: 256 with a 2048-bit p, otherwise 160, and each case has its own
    // digest name.
    int N = keySize == 2048 ? 256 : 160;
    BigInteger modPrime = two.pow(N);
    int prbCert = 80;
    String hashName = keySize == 2048 ? decodedStrings[4] : decodedStrings[3];
    
    int I = (keySize - 1) / N;
    int T = keySize - 1 - N * I;
    BigInteger upperBound = two.pow(keySize - 1);
    BigInteger twoPowT = two.pow(T);
    for (;;)
    {
      BigInteger seed;
      BigInteger Q;
      do
      {
        byte[] seedBytes = new byte[N / 8];
        random.nextBytes(seedBytes);
        seed = new BigInteger(1, seedBytes);
        MessageDigest mdSeedPlusOne;
        try { mdSeedPlusOne = MessageDigest.getInstance(hashName, decodedStrings[1]);
        } catch (NoSuchAlgorithmException e) { throw new RuntimeException(e.getMessage()); }
        catch (NoSuchProviderException e) { throw new RuntimeException(e.getMessage());
        }
        mdSeedPlusOne.update(seedBytes, 0, seedBytes.length);
        byte[] U1 = mdSeedPlusOne.digest();
        
        // The seed plus one is hashed mod 2^N, and that digest is XORed with the seed's digest.
        // The candidate then has bit 0 set, making it odd, and bit N-1 set, giving it exactly N
        // bits.
        BigInteger W = seed.add(BigInteger.ONE).mod(modPrime);
        mdSeedPlusOne.reset();
        byte[] seedPlusOne = W.toByteArray();
        mdSeedPlusOne.update(seedPlusOne, 0, seedPlusOne.length);
        byte[] U2 = xorBytes(U1, mdSeedPlusOne.digest());
        Q = new BigInteger(1, U2).setBit(0).setBit(N - 1);
      } while (!Q.isProbablePrime(prbCert));
      
      int counter = 0;
      BigInteger offset = two;
      do
      {
        BigInteger[] V = new BigInteger[I + 1];
        BigInteger W = seed.add(offset);
        MessageDigest mdBlock;
        try { mdBlock = MessageDigest.getInstance(hashName, decodedStrings[1]);
        } catch (NoSuchAlgorithmException e) { throw new RuntimeException(e.getMessage()); }
        catch (NoSuchProviderException e) { throw new RuntimeException(e.getMessage());
        }
        for (int j = 0; j <= I; j++) {
          // Block j is the digest of (seed+offset+j) mod 2^N, for j from 0 to I.
          V[j] = new BigInteger(1, mdBlock.digest(W.add(BigInteger.valueOf(j)).mod(modPrime).toByteArray()));
        }
        BigInteger U = V[0];
        for (int j = 1; j < I; j++) {
          U = U.add(V[j].shiftLeft(N * j));
        }
        // The top block is cut to T bits, and adding 2^(keySize-1) sets the top bit so that W has
        // exactly keySize bits.
        W = U.add(V[I].mod(twoPowT).shiftLeft(N * I)).add(upperBound);
        
        // Subtracting (W mod 2q) - 1 leaves P ≡ 1 mod 2q, so P is odd and q divides P-1. P can
        // drop below 2^(keySize-1), which the next check rejects.
        BigInteger P = W.subtract(W.mod(two.multiply(Q)).subtract(BigInteger.ONE));
        
        if ((P.compareTo(upperBound) >= 0) && (P.isProbablePrime(prbCert))) {
          initFromValues(P, Q, computeGenerator(P, Q));
          return;
        }
        
        // After 4096 failed candidates, the outer loop draws a new seed and a new q.
        counter++;
        offset = offset.add(offset).add(BigInteger.valueOf(I)).add(BigInteger.ONE);
      }
      while (counter != 4096);
    }
  }
  
  static
  {
    // Each pass XORs every character of tmp with a five-character key chosen by position mod 5,
    // interns the result, and stores it in s[i]. j starts at -1, so the first pass takes the
    // default case and fills slot 0. Cases 0 to 14 then fill slots 1 to 15, and case 15 fills slot
    // 16 and leaves the loop.
    String[] s = new String[17]; int i = 0; String tmp = ""; int j = -1;
    decode:
    for (;;)
    {
      char[] chars = tmp.toCharArray(); int k = chars.length;
      for (int m = 0; k > m; m++) {
        char ch = chars[m]; char c;
        switch (m % 5) {
        case 0: 
          c = 'v';
          break;
        case 1: 
          c = 't';
          break;
        case 2: 
          c = '\005';
          break;
        case 3: 
          c = '0';
          break;
        default: 
          c = '\005';
        }
        chars[m] = ((char)(ch ^ c));
      }
      tmp = new String(chars).intern();
      switch (j)
      {
      case 0: 
        s[i] = tmp;i = 2;tmp = "";j = 1;
        break;
      case 1: 
        s[i] = tmp;i = 3;tmp = "";j = 2;
        break;
      case 2: 
        s[i] = tmp;i = 4;tmp = "";j = 3;
        break;
      case 3: 
        s[i] = tmp;i = 5;tmp = "";j = 4;
        break;
      case 4: 
        s[i] = tmp;i = 6;tmp = "";j = 5;
        break;
      case 5: 
        s[i] = tmp;i = 7;tmp = "";j = 6;
        break;
      case 6: 
        s[i] = tmp;i = 8;tmp = "";j = 7;
        break;
      case 7: 
        s[i] = tmp;i = 9;tmp = "";j = 8;
        break;
      case 8: 
        s[i] = tmp;i = 10;tmp = "";j = 9;
        break;
      case 9: 
        s[i] = tmp;i = 11;tmp = "";j = 10;
        break;
      case 10: 
        s[i] = tmp;i = 12;tmp = "";j = 11;
        break;
      case 11: 
        s[i] = tmp;i = 13;tmp = "";j = 12;
        break;
      case 12: 
        s[i] = tmp;i = 14;tmp = "";j = 13;
        break;
      case 13: 
        s[i] = tmp;i = 15;tmp = "";j = 14;
        break;
      case 14: 
        s[i] = tmp;i = 16;tmp = "";j = 15;
        break;
      case 15: 
        s[i] = tmp;
        break decode;
      default: 
        s[i] = tmp;i = 1;tmp = ""; j = 0;
      }
    }
    
    decodedStrings = s;
    
    // Entries 16 down to 5 are parsed as base-16 text. A parse error here would make class
    // initialization fail.
    hexConstantD = new BigInteger(decodedStrings[16], 16);
    hexConstantE = new BigInteger(decodedStrings[15], 16);
    hexConstantF = new BigInteger(decodedStrings[14], 16);
    hexConstantG = new BigInteger(decodedStrings[13], 16);
    hexConstantH = new BigInteger(decodedStrings[12], 16);
    hexConstantI = new BigInteger(decodedStrings[11], 16);
    hexConstantJ = new BigInteger(decodedStrings[10], 16);
    hexConstantK = new BigInteger(decodedStrings[9], 16);
    hexConstantL = new BigInteger(decodedStrings[8], 16);
    hexConstantM = new BigInteger(decodedStrings[7], 16);
    hexConstantN = new BigInteger(decodedStrings[6], 16);
    hexConstantO = new BigInteger(decodedStrings[5], 16);
  }
}
