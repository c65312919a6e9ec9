package com.ibm.gsk.ikeyman.keystore.ext;

import com.ibm.gsk.ikeyman.command.CommandParameters;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateItem;
import com.ibm.gsk.ikeyman.keystore.entry.Entry;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.DatabaseDescriptor;

import java.security.KeyPair;
import java.security.Provider;
import java.util.Collection;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * An open key database and the entries in it: certificates, certificates with their private
 * keys, certificate requests with their private keys, and secret keys. Every change is saved to
 * the database at once.
 *
 * @param <T> the kind of descriptor of the database
 */
public interface KeyStoreItem<T extends DatabaseDescriptor> {
	/**
	 * The checks made on entries before they are added.
	 */
	public enum ValidationMode {
		/**
		 * For entries read from a file: the label must not be in use, and a certificate must not
		 * be in the database already under another label.
		 */
		ADD,
		/**
		 * For entries taken from another key database or made by the tool: the label must not be
		 * in use.
		 */
		IMPORT
	}

	/**
	 * Makes keys for a key database, with the provider that holds its keys.
	 */
	public interface KeyCreator {
		/**
		 * Makes a key pair of the type that the signature algorithm (-sig_alg) signs with and of
		 * the size -size gives.
		 *
		 * @param params the parameters of the command
		 * @return the key pair
		 * @throws KeyManagerException if the algorithm or size is not available
		 */
		public KeyPair generateKeyPair(CommandParameters params) throws KeyManagerException;

		/**
		 * Makes one secret key of the algorithm -keyalg and size -keysize give for each label
		 * the command names (-label or -labelrange).
		 *
		 * @param params the parameters of the command
		 * @return the keys by label, in the order of the labels
		 * @throws KeyManagerException if the algorithm or size is not available
		 */
		public Map<String, SecretKey> generateSecretKeys(CommandParameters params) throws KeyManagerException;

		/**
		 * @return the provider that holds the keys of the database, such as that of a
		 *         cryptographic token; null for a file, whose keys any installed provider handles
		 */
		public Provider getProvider();
	}

	/**
	 * @return the descriptor of the database
	 */
	public T getDescriptor();

	/**
	 * @return the key maker of the database
	 */
	public KeyCreator getKeyCreator();

	/**
	 * @return the labels of the entries
	 * @throws KeyManagerException if the database cannot be read
	 */
	public Collection<String> getAliases() throws KeyManagerException;

	/**
	 * @param label a label
	 * @return the entry with the label
	 * @throws KeyManagerException NO_CERTIFICATE_FOR_LABEL if there is no entry with the label
	 */
	public Entry getItem(String label) throws KeyManagerException;

	/**
	 * @param label a label
	 * @return the certificate with the label, with its private key if it has one
	 * @throws KeyManagerException NO_CERTIFICATE_FOR_LABEL if there is no certificate with the
	 *         label
	 */
	public CertificateItem getCertificate(String label) throws KeyManagerException;

	/**
	 * @param label a label
	 * @param type the kind of entry wanted
	 * @param reason the reason of the exception thrown if the label names no entry of the kind
	 * @return the entry
	 * @throws KeyManagerException with the given reason and the label if there is no entry of the
	 *         kind with the label
	 */
	public <E extends Entry> E getEntry(String label, Class<E> type, ExceptionReason reason) throws KeyManagerException;

	/**
	 * @param type the kind of entry wanted, Entry for all
	 * @return the entries of the kind
	 * @throws KeyManagerException if the database cannot be read
	 */
	public <E extends Entry> Collection<E> getEntries(Class<E> type) throws KeyManagerException;

	/**
	 * @param type a kind of entry
	 * @return whether the database can hold entries of the kind
	 */
	public boolean supportsEntry(Class<? extends Entry> type);

	/**
	 * Adds an entry, with the checks of ValidationMode.IMPORT.
	 *
	 * @param entry the entry
	 * @throws KeyManagerException if the label is in use or the entry cannot be stored
	 */
	public void add(Entry entry) throws KeyManagerException;

	/**
	 * Adds entries. All are checked before any is added, so that a failed check adds nothing.
	 *
	 * @param entries the entries
	 * @param ignoreExisting whether an entry that fails the checks (its label is in use, or its
	 *            certificate is in the database already) is left out instead of stopping the
	 *            whole addition
	 * @param replaceExisting whether an entry whose label is in use replaces the entry with that
	 *            label
	 * @param mode the checks made
	 * @throws KeyManagerException if an entry fails the checks or cannot be stored
	 */
	public void addAll(Collection<? extends Entry> entries, boolean ignoreExisting, boolean replaceExisting, ValidationMode mode) throws KeyManagerException;

	/**
	 * Stores certificates signed by a certificate authority with the private key of the
	 * certificate request they answer: the request becomes a personal certificate, with the
	 * received issuer certificates as its chain.
	 *
	 * @param certificates the received certificate and its issuers, in any order
	 * @return the label of the personal certificate, that of the request
	 * @throws KeyManagerException NO_REQUEST_FOR_CERTIFICATE if no request in the database has the
	 *         public key of the certificate
	 */
	public String receiveCertificate(Collection<CertificateItem> certificates) throws KeyManagerException;

	/**
	 * Deletes the entry with a label.
	 *
	 * @param label the label
	 * @throws KeyManagerException NO_CERTIFICATE_FOR_LABEL if there is no entry with the label
	 */
	public void delete(String label) throws KeyManagerException;

	/**
	 * Deletes the entry with the label of an entry.
	 *
	 * @param entry the entry
	 * @throws KeyManagerException NO_CERTIFICATE_FOR_LABEL if there is no entry with the label
	 */
	public void delete(Entry entry) throws KeyManagerException;

	/**
	 * Deletes the database itself, with the files that belong to it.
	 *
	 * @throws KeyManagerException if a file cannot be deleted, or the database type cannot be
	 *         deleted
	 */
	public void delete() throws KeyManagerException;

	/**
	 * Deletes all the entries.
	 *
	 * @throws KeyManagerException if the database cannot be saved
	 */
	public void clear() throws KeyManagerException;

	/**
	 * Protects the database with the new password of the command (-new_pw), and for the types
	 * that have them sets the stash and the password expiry the command gives.
	 *
	 * @param params the parameters of the command
	 * @throws KeyManagerException if the database cannot be saved
	 */
	public void changePassword(CommandParameters params) throws KeyManagerException;

	/**
	 * Closes the database, for example logs out of a cryptographic token.
	 *
	 * @throws KeyManagerException if the database cannot be closed
	 */
	public void close() throws KeyManagerException;
}
