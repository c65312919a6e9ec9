package com.ibm.gsk.ikeyman.keystore.entry;

import com.ibm.gsk.ikeyman.error.KeyManagerException;

import java.security.Provider;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * A secret key. It leaves a key database only encrypted, see encryptKey; extract refuses it.
 */
public interface SecretKeyItem extends Entry {
	/**
	 * @return the key
	 */
	public SecretKey getSecretKey();

	/**
	 * @return the algorithm of the key, for example "AES"
	 */
	public String getAlgorithm();

	/**
	 * Encrypts (wraps) the key for the holder of a private key, who can read it back with
	 * EntryFactory.loadSecretKeys.
	 *
	 * @param publicKey the RSA public key to encrypt with
	 * @param provider the provider that holds the key, or null for any
	 * @return the encrypted key
	 * @throws KeyManagerException if the key cannot be encrypted
	 */
	public byte[] encryptKey(PublicKey publicKey, Provider provider) throws KeyManagerException;
}
