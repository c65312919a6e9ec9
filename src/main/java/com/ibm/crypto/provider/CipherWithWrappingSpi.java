/*
 * Wraps a key by encrypting its encoding through engineDoFinal, and unwraps by decrypting back to
 * an encoding and rebuilding a key of the requested type. Subclasses supply the cipher operations,
 * and the cipher must already be initialized for the matching mode. Public and private encodings
 * are rebuilt through a KeyFactory, looked up first with a named provider and then among all
 * providers, while secret encodings become a SecretKeySpec.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class defines the JCE generic key wrapping cipher implementation.
 * Keys are wrapped by encrypting their encoding with this cipher, and
 * unwrapped by decrypting it and rebuilding a key of the requested type.
 *
 */
public abstract class CipherWithWrappingSpi extends CipherSpi
{

    /**
     * Message and provider-name strings for the exceptions and key-factory lookups below, unmasked
     * once at class load.
     */
    private static final String[] strings = new String[4];

    static {
        // string table, each character XOR-masked with a repeating five-value mask
        final int[] mask = {15, 122, 86, 40, 72};
        final String[] masked = {"", "", "", ""};
        for (int n = 0; n < strings.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int i = 0; i < chars.length; i++)
                chars[i] ^= mask[i % 5];
            strings[n] = new String(chars).intern();
        }
    }

    /**
     * Generic key wrapping method.
     *
     */
    protected final byte[] engineWrap(Key key)
            throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] wrapped = null;
        try {
            // The key's encoding is the exact plaintext that gets encrypted, so a key that cannot
            // export an encoding cannot be wrapped.
            byte[] encoding = key.getEncoded();
            if (encoding == null || encoding.length == 0)
                throw new InvalidKeyException(strings[3]);
            // Encrypts the whole encoding in one final call, so the cipher must already be
            // initialized for wrapping.
            wrapped = engineDoFinal(encoding, 0, encoding.length);
        } catch (BadPaddingException bpe) { }
        return wrapped;
    }

    /**
     * Generic key unwrapping method.
     *
     */
    protected final Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key result = null;
        byte[] encoding = null;
        try {
            // Decrypts the entire wrapped array at once; the result is the raw encoding, read
            // below according to wrappedKeyType.
            encoding = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException bpe) {
            // Padding and block-size failures both surface as InvalidKeyException without a cause,
            // since engineUnwrap declares neither cipher exception.
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException ibse) {
            throw new InvalidKeyException();
        }
        // Any type value other than the three Cipher key constants matches no case and leaves the
        // result null.
        switch (wrappedKeyType) {
        case Cipher.SECRET_KEY :
            result = createSecretKey(encoding, wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY :
            result = createPrivateKey(encoding, wrappedKeyAlgorithm);
            break;
        case Cipher.PUBLIC_KEY :
            result = createPublicKey(encoding, wrappedKeyAlgorithm);
            break;
        }
        return result;
    }


    /**
     * Rebuilds a public key from an X.509 encoding, first through a KeyFactory from the provider
     * named in the string table; if that provider lacks the algorithm, any installed provider that
     * has it is used.
     */
    private final PublicKey createPublicKey(byte[] encoding, String alg) throws InvalidKeyException, NoSuchAlgorithmException
    {
        PublicKey result = null;
        try {
            KeyFactory keyFac = KeyFactory.getInstance(alg, strings[2]);
            result = keyFac.generatePublic(new X509EncodedKeySpec(encoding));
        } catch (NoSuchAlgorithmException nsae) {
            try {
                KeyFactory keyFac = KeyFactory.getInstance(alg);
                result = keyFac.generatePublic(new X509EncodedKeySpec(encoding));
            } catch (NoSuchAlgorithmException nsae2) {
                // Reached only when no installed provider offers a KeyFactory for alg.
                throw new NoSuchAlgorithmException(strings[1] + alg + strings[0]);
            } catch (InvalidKeySpecException ikse) {
                throw new InvalidKeyException(ikse);
            }
        } catch (InvalidKeySpecException ikse2) {
            throw new InvalidKeyException(ikse2);
        } catch (NoSuchProviderException nspe) {
            result = null;
        }
        return result;
    }

    /**
     * Same lookup order as createPublicKey, but the decrypted bytes are read as a PKCS#8 private
     * key encoding.
     */
    private final PrivateKey createPrivateKey(byte[] encoding, String alg) throws InvalidKeyException, NoSuchAlgorithmException
    {
        PrivateKey result = null;
        try {
            KeyFactory keyFac = KeyFactory.getInstance(alg, strings[2]);
            result = keyFac.generatePrivate(new PKCS8EncodedKeySpec(encoding));
        } catch (NoSuchAlgorithmException nsae) {
            try {
                KeyFactory keyFac = KeyFactory.getInstance(alg);
                result = keyFac.generatePrivate(new PKCS8EncodedKeySpec(encoding));
            } catch (NoSuchAlgorithmException nsae2) {
                throw new NoSuchAlgorithmException(strings[1] + alg + strings[0]);
            } catch (InvalidKeySpecException ikse) {
                throw new InvalidKeyException(ikse);
            }
        } catch (InvalidKeySpecException ikse2) {
            throw new InvalidKeyException(ikse2);
        } catch (NoSuchProviderException nspe) {
            result = null;
        }
        return result;
    }

    /**
     * Secret keys need no factory: the decrypted bytes become the key material as they are,
     * labelled with alg, with no check of length or algorithm.
     */
    private final SecretKey createSecretKey(byte[] encoding, String alg)
    {
        return new SecretKeySpec(encoding, alg);
    }
}
