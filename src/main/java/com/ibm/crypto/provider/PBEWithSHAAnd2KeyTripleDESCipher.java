/*
 * Implements a password-based cipher that derives a two-key triple-DES key and an IV from a
 * password key, a salt and an iteration count, and then hands all block work to a DESedeCipher
 * delegate. Initialization goes from the AlgorithmParameters overload to the
 * AlgorithmParameterSpec overload. That overload derives a 16-byte key and an 8-byte IV and
 * initializes the delegate. Update, final, block size, output size and IV calls pass straight
 * through to the delegate. The salt and iterationCount fields persist between initializations, and
 * engineGetParameters reports them. Wrap and unwrap reuse engineDoFinal on the key bytes, so an
 * engineInit call must come first.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd2KeyTripleDESCipher extends CipherSpi {
   /**
    * Delegate that does all block work; its mode and padding are set in the constructor and
    * nothing below changes them.
    */
   protected DESedeCipher cipher;
   /**
    * Stays null until engineInit assigns it, and engineGetParameters returns null while it is
    * null.
    */
   protected byte[] salt;
   /**
    * The default of 10 applies only until a PBEParameterSpec supplies a count; an init without
    * params keeps whatever value an earlier init left here.
    */
   protected int iterationCount = 10;
   /**
    * Filled by the static initializer, which runs before any constructor can read these entries.
    */
   private static final String[] strings;

   public PBEWithSHAAnd2KeyTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
      // Construction fails with SecurityException unless IBMJCE reports this class as verified,
      // and no delegate is created in that case.
      if(!IBMJCE.isVerified(this.getClass())) {
         throw new SecurityException(strings[14]);
      } else {
         this.cipher = new DESedeCipher();
         // Mode and padding are fixed here once; the engineSetMode and engineSetPadding overrides
         // only check requests against these same strings.
         this.cipher.engineSetMode(strings[9]);
         this.cipher.engineSetPadding(strings[12]);
      }
   }

   @Override
   protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
      // A null mode is accepted, and any other value must equal strings[9] ignoring case; nothing
      // is forwarded to the delegate.
      if(mode != null && !mode.equalsIgnoreCase(strings[9])) {
         throw new NoSuchAlgorithmException(strings[10] + mode);
      }
   }

   @Override
   protected void engineSetPadding(String padding) throws NoSuchPaddingException {
      // Same rule as engineSetMode: null or strings[12] in any case passes, and the delegate is
      // not touched.
      if(padding != null && !padding.equalsIgnoreCase(strings[12])) {
         throw new NoSuchPaddingException(strings[11] + padding);
      }
   }

   @Override
   protected int engineGetBlockSize() {
      return this.cipher.engineGetBlockSize();
   }

   @Override
   protected int engineGetOutputSize(int inputLen) {
      return this.cipher.engineGetOutputSize(inputLen);
   }

   @Override
   protected byte[] engineGetIV() {
      return this.cipher.engineGetIV();
   }

   @Override
   protected AlgorithmParameters engineGetParameters() {
      AlgorithmParameters params = null;
      // Before any init there is no salt, so no parameters are reported.
      if(this.salt == null) {
         return null;
      } else {
         PBEParameterSpec pbeSpec = new PBEParameterSpec(this.salt, this.iterationCount);

         try {
            // Lookup failures are rethrown unchecked because engineGetParameters may not declare
            // checked exceptions.
            params = AlgorithmParameters.getInstance(strings[0], strings[5]);
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[7]);
         } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[7]);
         }

         try {
            params.init(pbeSpec);
            return params;
         } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(strings[6]);
         }
      }
   }

   @Override
   protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      // Decrypt (2) and unwrap (4) are refused without parameters, because a fresh random salt
      // would derive a key different from the one used to encrypt; encrypt (1) and wrap (3)
      // continue with null params.
      if(opmode != 2 && opmode != 4) {
         try {
            this.engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
         } catch (InvalidAlgorithmParameterException e) {
            // The spec overload's checked exception is not declared here, so it is rethrown
            // unchecked with its message.
            throw new RuntimeException(e.getMessage());
         }
      } else {
         throw new InvalidKeyException(strings[2]);
      }
   }

   @Override
   protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      // Only decrypt mode is rejected for missing params at this level; other modes go on to
      // random salt generation below.
      if(opmode == 2 && params == null) {
         throw new InvalidAlgorithmParameterException(strings[2]);
      } else {
         try {
            // The key's algorithm name, uppercased, must start with strings[0]; a null key fails
            // with the same exception.
            if(key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[0])) {
               throw new InvalidKeyException(strings[1]);
            }

            byte[] encoded = key.getEncoded();
            if(params == null) {
               // A 20-byte salt is drawn from random, which must therefore be non-null on this
               // path, while iterationCount keeps its current value.
               this.salt = new byte[20];
               random.nextBytes(this.salt);
            } else {
               // Other spec types are rejected before salt or count change.
               if(!(params instanceof PBEParameterSpec)) {
                  throw new InvalidAlgorithmParameterException(strings[4]);
               }

               this.salt = ((PBEParameterSpec)params).getSalt();
               this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
            }

            String digestAlgorithm = strings[3];
            char[] passwordChars = new char[encoded.length];

            for(int messageDigest = 0; messageDigest < passwordChars.length; ++messageDigest) {
               // Each key byte is masked to its low 7 bits and widened to a char, e.g. byte 0xC1
               // (-63) becomes char 0x41.
               passwordChars[messageDigest] = (char)(encoded[messageDigest] & 127);
            }

            // The raw key bytes are zeroed once copied; passwordChars is blanked only after both
            // derivations have used it.
            Arrays.fill(encoded, (byte)0);
            // Leading byte 1 asks for 16 key bytes; the IV call below differs only by leading byte
            // 2 and length 8, so both come from the same password, salt and count.
            byte[] derivedKey = PBEKeyDerivation.derive((byte)1, digestAlgorithm, passwordChars, this.salt, this.iterationCount, 16);
            // Two-key triple DES: the third DES key repeats the first
            byte[] desKeyBackwards = new byte[24];
            System.arraycopy(derivedKey, 0, desKeyBackwards, 0, 16);
            // For derived bytes d0..d15 the 24-byte buffer ends up as d0..d15 followed by d0..d7.
            System.arraycopy(derivedKey, 0, desKeyBackwards, 16, 8);
            DESedeKey desKey = new DESedeKey(desKeyBackwards);
            byte[] tmpIv = PBEKeyDerivation.derive((byte)2, digestAlgorithm, passwordChars, this.salt, this.iterationCount, 8);
            Arrays.fill(passwordChars, ' ');
            // Only the first 8 bytes of tmpIv form the IV, one DES block.
            IvParameterSpec ivSpec = new IvParameterSpec(tmpIv, 0, 8);
            // opmode is passed to the delegate unchanged.
            this.cipher.engineInit(opmode, desKey, ivSpec, random);
         } catch (NoSuchAlgorithmException e) {
            // A missing digest algorithm surfaces as InvalidKeyException carrying the original
            // exception text.
            throw new InvalidKeyException(e.toString());
         }
      }
   }

   @Override
   protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      PBEParameterSpec pbeSpec = null;
      // Null AlgorithmParameters become a null spec, so the null-params rules of the spec overload
      // apply.
      if(params != null) {
         try {
            pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
         } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(strings[13]);
         }
      }

      this.engineInit(opmode, key, pbeSpec, random);
   }

   @Override
   protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      // Update and final calls run directly on the delegate and so depend on a prior engineInit.
      return this.cipher.engineUpdate(input, inputOffset, inputLen);
   }

   @Override
   protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
      return this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
   }

   @Override
   protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
      return this.cipher.engineDoFinal(input, inputOffset, inputLen);
   }

   @Override
   protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
      return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
   }

   @Override
   protected int engineGetKeySize(Key key) throws InvalidKeyException {
      // Returns 168 whatever key is passed; the argument is not examined.
      return 168;
   }

   @Override
   protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
      byte[] wrappedKey = null;

      try {
         byte[] encoded = key.getEncoded();
         // A key with no encoding, or an empty one, is refused; otherwise its encoded bytes are
         // encrypted in one engineDoFinal call.
         if(encoded != null && encoded.length != 0) {
            wrappedKey = this.engineDoFinal(encoded, 0, encoded.length);
         } else {
            throw new InvalidKeyException(strings[8]);
         }
      } catch (BadPaddingException e) {
         ;
      }

      return wrappedKey;
   }

   @Override
   protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
      Key key = null;

      byte[] decrypted;
      try {
         // The whole wrapped array is decrypted at once, and padding and block-size failures both
         // become a bare InvalidKeyException.
         decrypted = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
      } catch (BadPaddingException e) {
         throw new InvalidKeyException();
      } catch (IllegalBlockSizeException e) {
         throw new InvalidKeyException();
      }

      // The type codes are Cipher.PUBLIC_KEY (1), PRIVATE_KEY (2) and SECRET_KEY (3); any other
      // value leaves key null.
      switch(wrappedKeyType) {
      case 1:
         key = ConstructKeys.createPublicKey(decrypted, wrappedKeyAlgorithm);
         break;
      case 2:
         key = ConstructKeys.createPrivateKey(decrypted, wrappedKeyAlgorithm);
         break;
      case 3:
         key = ConstructKeys.createSecretKey(decrypted, wrappedKeyAlgorithm);
      }

      return key;
   }

   // Decodes the XOR-obfuscated message strings
   static {
      String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
      String[] decoded = new String[encoded.length];

      for(int index = 0; index < encoded.length; ++index) {
         char[] chars = encoded[index].toCharArray();

         for(int pos = 0; pos < chars.length; ++pos) {
            int mask;
            // Each character is XORed with one of five masks picked by position modulo 5, e.g.
            // position 7 gives 7 % 5 = 2 and mask 126; the cycle restarts at each entry.
            switch(pos % 5) {
            case 0:
               mask = 49;
               break;
            case 1:
               mask = 26;
               break;
            case 2:
               mask = 126;
               break;
            case 3:
               mask = 39;
               break;
            default:
               mask = 23;
            }

            chars[pos] = (char)(chars[pos] ^ mask);
         }

         // Results are interned and kept in order, so strings[i] comes from encoded[i].
         decoded[index] = (new String(chars)).intern();
      }

      strings = decoded;
   }
}
