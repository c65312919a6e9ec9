/*
 * Rebuilds keys of a chosen kind from their encoded bytes: secret keys directly as SecretKeySpec,
 * and public keys from X.509 and private keys from PKCS#8 through a KeyFactory. createKey
 * dispatches on the Cipher key-type constant to one of three static builders, which share no state
 * beyond the unmasked string table.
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

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utilities that construct public, private and secret keys from their encodings.
 *
 */
final class ConstructKeys {
    /**
     * Unmasked once at class load; index 0 names the preferred provider, and indices 2 and 1 frame
     * the missing-algorithm message.
     */
    private static final String[] strings = new String[3];

    static {
        // string table, each character XOR-masked with a repeating five-value mask
        final int[] mask = {10, 31, 112, 36, 106};
        final String[] masked = {"", "", ""};
        for (int n = 0; n < strings.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int i = 0; i < chars.length; i++)
                chars[i] ^= mask[i % 5];
            strings[n] = new String(chars).intern();
        }
    }

    static final PublicKey createPublicKey(byte[] encoding, String alg) throws InvalidKeyException, NoSuchAlgorithmException
    {
        PublicKey result = null;
        try {
            // First asks the preferred provider; a missing algorithm there falls through to a
            // search of all installed providers below.
            KeyFactory keyFac = KeyFactory.getInstance(alg, strings[0]);
            result = keyFac.generatePublic(new X509EncodedKeySpec(encoding));
        } catch (NoSuchAlgorithmException nsae) {
            try {
                KeyFactory keyFac = KeyFactory.getInstance(alg);
                result = keyFac.generatePublic(new X509EncodedKeySpec(encoding));
            } catch (NoSuchAlgorithmException nsae2) {
                // No installed provider offers the algorithm, so the lookup failure is rethrown
                // with alg in its message.
                throw new NoSuchAlgorithmException(strings[2] + alg + strings[1]);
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
     * Same two-step provider lookup as createPublicKey, applied to a PKCS#8 private key encoding.
     */
    static final PrivateKey createPrivateKey(byte[] encoding, String alg) throws InvalidKeyException, NoSuchAlgorithmException
    {
        PrivateKey result = null;
        try {
            KeyFactory keyFac = KeyFactory.getInstance(alg, strings[0]);
            result = keyFac.generatePrivate(new PKCS8EncodedKeySpec(encoding));
        } catch (NoSuchAlgorithmException nsae) {
            try {
                KeyFactory keyFac = KeyFactory.getInstance(alg);
                result = keyFac.generatePrivate(new PKCS8EncodedKeySpec(encoding));
            } catch (NoSuchAlgorithmException nsae2) {
                throw new NoSuchAlgorithmException(strings[2] + alg + strings[1]);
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
     * The encoding is used directly as key material under the name alg; no length or algorithm
     * check happens here.
     */
    static final SecretKey createSecretKey(byte[] encoding, String alg)
    {
        return new SecretKeySpec(encoding, alg);
    }

    /**
     * Picks the builder from Cipher.SECRET_KEY, PRIVATE_KEY or PUBLIC_KEY; for example,
     * PRIVATE_KEY with an RSA PKCS#8 encoding goes to createPrivateKey. Any other keyType returns
     * null.
     */
    static final Key createKey(byte[] encoding, String alg, int keyType) throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key result = null;
        switch (keyType) {
        case Cipher.SECRET_KEY :
            result = createSecretKey(encoding, alg);
            break;
        case Cipher.PRIVATE_KEY :
            result = createPrivateKey(encoding, alg);
            break;
        case Cipher.PUBLIC_KEY :
            result = createPublicKey(encoding, alg);
            break;
        }
        return result;
    }
}
