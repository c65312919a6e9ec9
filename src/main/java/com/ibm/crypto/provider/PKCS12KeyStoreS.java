package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.security.KeyFactory;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PKCS12KeyStoreS extends KeyStoreSpi
{
	/**
	 * Private keys and certificates are stored in a hashtable by alias.
	 * Alias names are not case sensitive.
	 * The hash table entries are instances of NamedKeyEntry, KeyEntry,
	 * NamedCertEntry and CertEntry.
	 */
	private Hashtable entries = new Hashtable();
	private static Date creationDate;

	// Sample data signed and verified to match a private key with its certificate.
	private static final byte signatureData[];

	private java.security.cert.CertificateFactory certificateFactory = null;
	private static java.lang.Class certificateClass;
	private static final String strings[];
	static {
		strings = new String[20];
		strings[0] = unscrambleString(scrambleChars(""));
		strings[1] = unscrambleString(scrambleChars(""));
		strings[2] = unscrambleString(scrambleChars(""));
		strings[3] = unscrambleString(scrambleChars(""));
		strings[4] = unscrambleString(scrambleChars(""));
		strings[5] = unscrambleString(scrambleChars(""));
		strings[6] = unscrambleString(scrambleChars(""));
		strings[7] = unscrambleString(scrambleChars(""));
		strings[8] = unscrambleString(scrambleChars(""));
		strings[9] = unscrambleString(scrambleChars(""));
		strings[10] = unscrambleString(scrambleChars(""));
		strings[11] = unscrambleString(scrambleChars(""));
		strings[12] = unscrambleString(scrambleChars(""));
		strings[13] = unscrambleString(scrambleChars(""));
		strings[14] = unscrambleString(scrambleChars(""));
		strings[15] = unscrambleString(scrambleChars(""));
		strings[16] = unscrambleString(scrambleChars(""));
		strings[17] = unscrambleString(scrambleChars(""));
		strings[18] = unscrambleString(scrambleChars(""));
		strings[19] = unscrambleString(scrambleChars(""));

		creationDate = new Date(0);

		signatureData = unscrambleString(scrambleChars("")).getBytes();

		// Certificate class used to decide which certificates are converted on retrieval.
		try {
			java.lang.Class certClass = java.lang.Class.forName (unscrambleString(scrambleChars("")));
			certificateClass = certClass;
		} catch (java.lang.Exception e) {
			certificateClass = null;
		}
	}

	public PKCS12KeyStoreS()
	{
		super();
	}

	/**
	 * Returns the key associated with the given alias, using the given
	 * password to recover it.
	 *
	 * @param alias the alias name
	 * @param password the password for recovering the key
	 *
	 * @return the requested key, or null if the given alias does not exist
	 * or does not identify a key-related entry.
	 *
	 * @exception NoSuchAlgorithmException if the algorithm for recovering the
	 * key cannot be found
	 * @exception UnrecoverableKeyException if the key cannot be recovered
	 * (e.g., the given password is wrong).
	 */
	public java.security.Key engineGetKey (String alias, char[] password)
	throws NoSuchAlgorithmException, java.security.UnrecoverableKeyException
	{
		java.security.Key privateKey = null;

		// Lookup the entry in the hashtable and make proper type
		// of KeyEntry or NamedKeyEntry.
		Object entry = entries.get (alias.toLowerCase());

		if ((entry == null) || (entry instanceof NamedCertEntry) ||
			(entry instanceof CertEntry))
			return null;

		// Use a KeyProtector to recover the key.
		KeyProtector keyProtector = new KeyProtector (password);

		if (entry instanceof NamedKeyEntry) {
	        byte[] pbe = ((NamedKeyEntry)entry).encryptedKey;
			EncryptedPrivateKeyInfo pb;

			try {
				pb = new EncryptedPrivateKeyInfo (pbe);
			} catch (java.io.IOException e) {
				throw new UnrecoverableKeyException (strings[0]);
			}

			privateKey = keyProtector.decrypt (pb);
		} else 	if (entry instanceof KeyEntry) {
	        byte[] pbe = ((KeyEntry)entry).encryptedKey;
			EncryptedPrivateKeyInfo pb;

			try {
				pb = new EncryptedPrivateKeyInfo (pbe);
			} catch (java.io.IOException e) {
				throw new UnrecoverableKeyException (strings[0]);
			}

			privateKey = keyProtector.decrypt (pb);
		}
	
		return privateKey;
	}

	/**
	 * Returns the certificate chain associated with the give alias.
	 *
	 * @param alias the alias name
	 *
	 * @return the certificate chain (ordered with the user's certificate first
     * and the root certificate authority last), or null if the given alias
     * does not exist or does not contain a certificate chain (i.e., the given
     * alias identifies either a trusted certificate entry or a
     * key entry without a certificate chain).
	 */
	public java.security.cert.Certificate[] engineGetCertificateChain (String alias)
	{
		java.security.cert.Certificate[] certChain = null;

		// Lookup the entry in the hashtable and make proper type of
		// KeyEntry or NamedKeyEntry.
		Object entry = entries.get (alias.toLowerCase());

		if (entry != null) {
			if (entry instanceof NamedKeyEntry) {
				if (((NamedKeyEntry)entry).certChain != null)
					certChain =
					(java.security.cert.Certificate[])((NamedKeyEntry)entry).certChain.clone();
			} else if (entry instanceof KeyEntry) {
				if (((KeyEntry)entry).certChain != null)
					certChain =
					(java.security.cert.Certificate[])((KeyEntry)entry).certChain.clone();
			}
		}

		// regenerate the certificates through the certificate factory
		if ((certChain != null) && (certificateFactory != null) && (certChain[0] != null) && (certificateClass != null) && (!certificateClass.isInstance (certChain[0]))) {

			for (int i=0; i<certChain.length; i++) {
				if (certChain[i] != null) {

					java.security.cert.Certificate original = certChain[i];

					try {
						byte[] foo = certChain[i].getEncoded();
						java.io.ByteArrayInputStream bytes = new java.io.ByteArrayInputStream (foo);
						certChain[i] = certificateFactory.generateCertificate (bytes);
					} catch (java.lang.Exception e) {
						// keep the original if the conversion fails
						certChain[i] = original;
					}
				}
			}
		}

		return certChain;
	}

	/**
	 * Returns the certificate associated with the given alias.
	 *
	 * @param alias the alias name
	 *
	 * @return the certificate, or null if the given alias does not exist or
	 * does not contain a certificate.
	 */
	public java.security.cert.Certificate engineGetCertificate (String alias)
	{
		java.security.cert.Certificate certificate = null;

		// Lookup the entry in the hashtable and make proper type
		// of CertEntry, KeyEntry or NamedKeyEntry.
		Object entry = entries.get (alias.toLowerCase());

		if (entry != null) {
			if (entry instanceof NamedCertEntry) {
				certificate = ((NamedCertEntry)entry).certificate;
			} else if (entry instanceof CertEntry) {
				certificate = ((CertEntry)entry).certificate;
			} else if (entry instanceof NamedKeyEntry) {
				if (((NamedKeyEntry)entry).certChain != null)
					certificate = ((NamedKeyEntry)entry).certChain[0];
			} else if (entry instanceof KeyEntry) {
				if (((KeyEntry)entry).certChain != null)
					certificate = ((KeyEntry)entry).certChain[0];
			}
		}

		// regenerate the certificate through the certificate factory
		if ((certificate != null) && (certificateFactory != null) && (certificateClass != null) && (!certificateClass.isInstance (certificate))) {
			java.security.cert.Certificate original = certificate;
			try {
				byte[] foo = certificate.getEncoded();
				java.io.ByteArrayInputStream bytes = new java.io.ByteArrayInputStream (foo);
				certificate = certificateFactory.generateCertificate (bytes);
			} catch (java.lang.Exception e) {
				// keep the original if the conversion fails
				certificate = original;
			}
		}
		return certificate;
	}


	/**
	 * Returns the creation date of the entry identified by the given alias.
	 *
	 * @param alias the alias name
	 *
	 * @return the creation date, which is the same fixed date for all entries
	 */
	public java.util.Date engineGetCreationDate (String alias)
	{
		return creationDate;
	}

	/**
	 * Assigns the given key to the given alias, protecting it with the given
	 * password.<p>
	 *
	 * Only keys of type <code>java.security.PrivateKey</code> are stored.
	 *
	 * @param alias the name to be associated with the key
	 * @param key the key to be associated with the alias
	 * @param password the password to protect the key
	 * @param chain the certificate chain for the key (ordered with the user's
	 * certificate first and the root certificate authority last)
	 *
	 * @exception KeyStoreException if the given key cannot be protected, or
	 * this operation fails for some other reason
	 */
	public void engineSetKeyEntry (String alias, java.security.Key key, char[] password,
		java.security.cert.Certificate[] chain)
		throws java.security.KeyStoreException
	{
		// Set the key entry in the hashtable.
		// If the alias already exists, overwrite it.
		synchronized (entries) {
			try {
				// Use a KeyProtector to encrypt the key.
				KeyProtector keyProtector =
						new KeyProtector (password);

				if (key instanceof java.security.PrivateKey) {
					NamedKeyEntry entry = new NamedKeyEntry(this);

					entry.encryptedKey =
						keyProtector.encrypt ((java.security.PrivateKey)key);

					if (chain != null)
						entry.certChain =
							(java.security.cert.Certificate[])chain.clone();

					entries.put (alias.toLowerCase(), entry);
				}
			} catch (Exception e) {
				throw new java.security.KeyStoreException (e.getMessage());
			}
		}
	}

	/**
	 * Assigning a key that is already in protected format is not supported.
	 *
	 * @param alias the alias name
	 * @param key the key (in protected format) to be associated with the alias
	 * @param chain the certificate chain for the key (ordered with the user's
	 * certificate first and the root certificate authority last
	 *
	 * @exception KeyStoreException always.
	 */
	public void engineSetKeyEntry (String alias, byte[] key,
		java.security.cert.Certificate[] chain)
		throws java.security.KeyStoreException
	{
		throw new java.security.KeyStoreException (strings[13]);
	}


	/**
	 * Assigns the given certificate to the given alias.<p>
	 *
	 * If the given alias already exists in the keystore and does not identify
	 * a named key entry, the entry associated with it is overridden by the
	 * given certificate.
	 *
	 * @param alias the alias name
	 * @param cert the certificate
	 *
	 * @exception KeyStoreException if the given alias already exists and
	 * identifies a named key entry.
	 */
	public void engineSetCertificateEntry (String alias, java.security.cert.Certificate cert)
		throws java.security.KeyStoreException
	{
		// Set the trusted certificate entry in the hashtable.
		// Do not modify a key entry, named or not.

		synchronized (entries) {
			Object entry = entries.get (alias.toLowerCase());
			if (entry != null && (entry instanceof NamedKeyEntry || entry instanceof KeyEntry)) {
				throw new java.security.KeyStoreException (strings[12]);
			} else {
				NamedCertEntry certEntry = new NamedCertEntry(this);
				certEntry.certificate = cert;
				entries.put (alias.toLowerCase(), certEntry);
			}
		}
	}

	/**
	 * Deletes the entry identified by the given alias from this keystore.
	 *
	 * @param alias the alias name
	 *
	 * @exception KeyStoreException if the entry cannot be removed.
	 */
	public void engineDeleteEntry (String alias)
		throws java.security.KeyStoreException
	{
		// Delete the entry in the hashtable...
		synchronized (entries) {
			entries.remove (alias.toLowerCase());
		}
	}

	/**
	 * Lists all the alias names of this keystore.
	 *
	 * @return enumeration of the alias names
	 */
	public java.util.Enumeration engineAliases()
	{
		// Enumerate the hash table keys...
		return entries.keys();
	}

		/**
	 * Checks if the given alias exists in this keystore.
	 *
	 * @param alias the alias name
	 *
	 * @return true if the alias exists, false otherwise
	 */
	public boolean engineContainsAlias (String alias)
	{
		// Look up the entry by alias name in the hash table...
		return (entries.containsKey (alias.toLowerCase()));
	}

	/**
	 * Retrieves the number of entries in this keystore.
	 *
	 * @return the number of entries in this keystore
	 */
	public int engineSize()
	{
		// Return number of entries referenced in the hash table...
		return entries.size();
	}


	/**
	 * Returns true if the entry identified by the given alias is a
	 * key entry, and false otherwise.
	 *
	 * @return true if the entry identified by the given alias is a
	 * key entry, false otherwise.
	 */
	public boolean engineIsKeyEntry (String alias)
	{
		boolean entryIsKeyEntry = false;

		// Look up the entry by alias name in the hash table to determine if
		// the entry is a key entry...
		Object entry = entries.get (alias.toLowerCase());

		if ((entry != null) &&
			((entry instanceof NamedKeyEntry) ||
			(entry instanceof KeyEntry)))
			entryIsKeyEntry = true;

		return entryIsKeyEntry;
	}
	/**
	 * Returns true if the entry identified by the given alias is a
	 * certifiate entry, and false otherwise.
	 *
	 * @return true if the entry identified by the given alias is a
	 * certificate entry, false otherwise.
	 */
	public boolean engineIsCertificateEntry (String alias)
	{
		boolean entryIsCertificateEntry = false;

		// Look up the entry by alias name in the hash table to determine if
		// the entry is a certificate entry...
		Object entry = entries.get (alias.toLowerCase());

		if ((entry != null) &&
			((entry instanceof NamedCertEntry) ||
			(entry instanceof CertEntry)))
			entryIsCertificateEntry = true;

		return entryIsCertificateEntry;
	}


	/**
	 * Returns the (alias) name of the first keystore entry whose certificate
	 * matches the given certificate.
	 *
	 * @param cert the certificate
	 *
	 * @return the (alias) name of the first keystore entry whose certificate
	 * matches <code>cert</code>, or null if no such entry exists in this
	 * keystore.
	 */
	public String engineGetCertificateAlias (java.security.cert.Certificate cert)
	{
		// Iterate over the hash table searching by certificate.
		java.util.Enumeration entryNames = entries.keys();

		while (entryNames.hasMoreElements()) {

			String name = (String)entryNames.nextElement();
			Object entry = entries.get (name);

			java.security.cert.Certificate foo = null;
			if (entry instanceof NamedCertEntry) {
				foo = ((NamedCertEntry)entry).certificate;
			} else if (entry instanceof CertEntry) {
				foo = ((CertEntry)entry).certificate;
			} else if (entry instanceof NamedKeyEntry && ((NamedKeyEntry)entry).certChain != null) {
				foo = ((NamedKeyEntry)entry).certChain[0];
			} else  if (entry instanceof KeyEntry && ((KeyEntry)entry).certChain != null) {
				foo = ((KeyEntry)entry).certChain[0];
			} else {
				continue;
			}

			if (foo.equals (cert))
				return (name);
		}

		return null;
	}

	/**
	 * Stores this keystore to the given output stream, and protects its
	 * integrity with the given password.
	 *
	 * @param stream the output stream to which this keystore is written
	 * @param password the password to generate the keystore integrity check
	 *
	 * @exception IOException if there was an I/O problem with data
	 * @exception NoSuchAlgorithmException if the algorithm used to check
	 * the integrity of the keystore cannot be found
	 * @exception CertificateException if any of the certificates included in
	 * the keystore data could not be stored
	 */
	public void engineStore (java.io.OutputStream stream, char[] password)
		throws java.io.IOException,
		java.security.NoSuchAlgorithmException,
		java.security.cert.CertificateException
	{
		synchronized (entries) {
			if (password == null)
				throw new IllegalArgumentException (strings[1]);

			long counter = (new java.util.Date()).getTime ();

			try {
				PFX pfx = new PFX ();

				java.util.Enumeration aliases = entries.keys ();

				while (aliases.hasMoreElements ()) {

					String alias = (String)aliases.nextElement();
					Object entry = entries.get (alias);

					// If it is a NamedKeyEntry,
					//   add PrivateKey, alias, and UID,
					//   and add each certificate in the chain with alias
					//   and a UID; the first certificate shares the key's
					//   UID, the others get new ones.

					if (entry instanceof NamedKeyEntry) {

						byte[] uid = String.valueOf(counter++).getBytes();

						// Initialize a KeyProtector to decrypt the key.
						KeyProtector keyProtector =
							new KeyProtector (password);

						// Get the private key and protect it with password.
						byte[] encryptedBytes =
							((NamedKeyEntry)entry).encryptedKey;

						EncryptedPrivateKeyInfo epki =
							new EncryptedPrivateKeyInfo (encryptedBytes);

						pfx.addPrivateKey ((java.security.PrivateKey)
							keyProtector.decrypt (epki),  // protected key
							alias, // friendly name
							uid);  // uid

						java.security.cert.Certificate[] chain =
							((NamedKeyEntry) entry).certChain;

						if (chain != null) {
							// Add PFX entries for all certificates in chain.
							// These have the same alias.
							// Generate a new uid for the second and later certificates.

							for (int i = 0; i < chain.length; i++) {
								pfx.addCertificate(
									chain[i], // certificate
									alias,    // friendly name
									uid);     // uid (unique identifier)
								uid = String.valueOf(counter++).getBytes();
							}
						}
					} else if (entry instanceof KeyEntry) {

						byte[] uid = String.valueOf(counter++).getBytes();

						// Initialize a KeyProtector to decrypt the key.
						KeyProtector keyProtector =
							new KeyProtector (password);

						// Get the private key and protect it with password.
						byte[] encryptedBytes =
							((KeyEntry)entry).encryptedKey;

						EncryptedPrivateKeyInfo epki =
							new EncryptedPrivateKeyInfo (encryptedBytes);

						pfx.addPrivateKey ((java.security.PrivateKey)
							keyProtector.decrypt (epki),  // protected key
							null, // no friendly name
							uid);  // uid

						java.security.cert.Certificate[] chain =
							((KeyEntry) entry).certChain;

						if (chain != null) {
							// Add PFX entries for all certificates in chain.
							// Generate a new uid for the second and later certificates.

							for (int i = 0; i < chain.length; i++) {
								pfx.addCertificate(
									chain[i], // certificate
									null,    // no friendly name
									uid);     // uid (unique identifier)
								uid = String.valueOf(counter++).getBytes();
							}
						}
					} else if (entry instanceof NamedCertEntry) {

						byte[] uid = String.valueOf(counter++).getBytes();

						// If it is a NamedCertEntry,
						//   add Certificate, alias, and UID

						pfx.addCertificate(
							((NamedCertEntry)entry).certificate, // certificate
							alias,    // friendly name
							uid);     // uid

					} else if (entry instanceof CertEntry) {//friendlyName=null
						byte[] uid = String.valueOf(counter++).getBytes();

						pfx.addCertificate(
							((CertEntry)entry).certificate, // certificate
							null,    // no friendly name
							uid);     // uid

					}

				} // while aliases

				pfx.protect (strings[3], password);
				//Encode the PFX Object
				pfx.encode (stream);

			} catch (java.lang.Exception e) {
				throw new java.io.IOException (strings[2] + e.getMessage());
			}
		}
	}

	/**
	 * Loads the keystore from the given input stream.<p>
	 *
	 * Nothing is loaded if either the stream or the password is null.
	 *
	 * @param stream the input stream from which the keystore is loaded
	 * @param password the password used to unlock the keystore
	 * and check its integrity
	 *
	 * @exception IOException if there is an I/O or format problem with the
	 * keystore data.
	 * @exception NoSuchAlgorithmException if the algorithm used to check
	 * the integrity of the keystore cannot be found
	 * @exception CertificateException if any of the certificates in the
	 * keystore could not be loaded
	 */
	public void engineLoad (java.io.InputStream stream, char[] password)
		throws java.io.IOException,
		java.security.NoSuchAlgorithmException,
		java.security.cert.CertificateException
	{
		// Set up the certificate factory used to convert returned certificates.
		try {
			java.lang.String version = System.getProperty (strings[16]);
			if (version.compareTo (strings[14]) < 0) {
				try {
					certificateFactory = java.security.cert.CertificateFactory.getInstance (strings[19], strings[18]);
				} catch (java.security.NoSuchProviderException e) {
					certificateFactory = null;
				}
			}
		} catch (java.lang.SecurityException e) {
			certificateFactory = null;
		}

			
		// Load the entries into a hashtable.
		synchronized (entries) {
			if (stream == null)
				return;

			if (password == null)
				return;

			byte[] pfxbytes = stream.readAllBytes();
			PFX pfxObject = new PFX (pfxbytes);

			if (!pfxObject.verifyMac (password))
				throw new java.io.IOException (strings[17]);

			// Extract the array of certificates, the array of private keys,
			// and the array of shrouded keys from the PFX structure.
			// Arrays of the same objects for each friendly name
			// are also extracted, when present.

			PrivateKeyInfo[] privateKeyArray = null;
			EncryptedPrivateKeyInfo[] shroudedKeyArray = null;
			Certificate[] certificateArray = null;
			String[] friendlyNames = null;

			try {
				friendlyNames = pfxObject.getFriendlyNames (password);
			} catch (Exception e) {
				friendlyNames = null;
			}

			PrivateKeyInfo[] privateKeyArrayByFriendlyName = null;
			EncryptedPrivateKeyInfo[] shroudedKeyArrayByFriendlyName = null;
			Certificate[] certificateArrayByFriendlyName = null;

			Vector certificateVector = new Vector();
			Vector keyVector = new Vector();
			Vector shroudedVector = new Vector();
			Vector chainVector = new Vector();

			try {

				// Get the entire set of objects...
				certificateArray = pfxObject.getCertificates (password);
				privateKeyArray = pfxObject.getPrivateKeys (password);
				shroudedKeyArray = pfxObject.getShroudedKeys (password);

			} catch (Exception e) {

				throw new java.io.IOException (strings[15] +
						e.getMessage());
			}

			if (friendlyNames != null)
			{
				try {
					for (int i = 0; i < friendlyNames.length; i++) {

						// Get the objects by friendly name...

						privateKeyArrayByFriendlyName =
							pfxObject.getPrivateKeysByFriendlyName (
							password, friendlyNames[i]);

						shroudedKeyArrayByFriendlyName =
							pfxObject.getShroudedKeysByFriendlyName (
							password, friendlyNames[i]);

						certificateArrayByFriendlyName =
							pfxObject.getCertificatesByFriendlyName (
							password, friendlyNames[i]);

						// Gather objects by friendly name for later reference

						if (certificateArrayByFriendlyName != null) {
							for (int j = 0; j < certificateArrayByFriendlyName.length; j++) {
								certificateVector.add (certificateArrayByFriendlyName[j]);
							}
						}

						if (privateKeyArrayByFriendlyName != null)
							for (int j = 0; j < privateKeyArrayByFriendlyName.length; j++) {
								keyVector.add (privateKeyArrayByFriendlyName[j]);
							}

						if (shroudedKeyArrayByFriendlyName != null)
							for (int j = 0; j < shroudedKeyArrayByFriendlyName.length; j++) {
								shroudedVector.add (shroudedKeyArrayByFriendlyName[j]);
							}

						// Try private keys (non-shrouded keys)...
						if (privateKeyArrayByFriendlyName != null &&
							privateKeyArrayByFriendlyName.length != 0) {

							// Search for the partner certificate
							Certificate[] foo =
								buildCertChain (copyPrivateKey
									(privateKeyArrayByFriendlyName[0]),
									certificateArray);

							// Build an alias-identified equivalent entry
								NamedKeyEntry entry = new NamedKeyEntry(this);
								if (foo != null) {

									entry.certChain = (Certificate[])foo.clone ();
									chainVector.add (entry.certChain[0]);
								}

								KeyProtector keyProtector =
									new KeyProtector (password);

								entry.encryptedKey =
									keyProtector.encrypt (
										privateKeyArrayByFriendlyName[0]);

								entries.put (friendlyNames[i].toLowerCase(), entry);
						// Try shrouded keys
						} else	if (shroudedKeyArrayByFriendlyName != null &&
							shroudedKeyArrayByFriendlyName.length != 0) {

							// Decrypt the first shrouded key.
							PrivateKey privateKey = copyPrivateKey (new PrivateKeyInfo (
								shroudedKeyArrayByFriendlyName[0].decrypt (password)));

							// Search for the partner certificate...
							Certificate[] foo =
								buildCertChain (privateKey,
									pfxObject.getCertificates (password));

							// Build an alias-identified equivalent entry
								NamedKeyEntry entry = new NamedKeyEntry(this);
								if (foo != null) {
									entry.certChain = (Certificate[])foo.clone ();
									chainVector.add (entry.certChain[0]);
								}

								KeyProtector keyProtector =
									new KeyProtector (password);

								entry.encryptedKey =
									keyProtector.encrypt (privateKey);

								entries.put (friendlyNames[i].toLowerCase(), entry);
						} else {

							Certificate[] foo = certificateArrayByFriendlyName;

							if (foo == null || foo.length == 0)
								continue;

							NamedCertEntry entry = new NamedCertEntry(this);
							entry.certificate = foo[foo.length - 1];
							entries.put (friendlyNames[i].toLowerCase(), entry);
						}
					}
				} catch (Exception e) {
					throw new java.io.IOException (strings[15] +
							e.getMessage());
				}

			}

			// Try by private key in the PFX...
			if (privateKeyArray != null &&
				privateKeyArray.length != 0) {

				if (keyVector.size() == 0) { // all keys were unassociated
					for (int i = 0; i < privateKeyArray.length; i++) {
						try {
							// Search for the partner certificate
							Certificate[] foo =
								buildCertChain (copyPrivateKey
									(privateKeyArray[i]), certificateArray);
								KeyEntry keyEntry = new KeyEntry(this);
								if (foo != null) {
									keyEntry.certChain =  (Certificate[])foo.clone ();
									chainVector.add (keyEntry.certChain[0]);
									KeyProtector keyProtector = new KeyProtector (password);
									keyEntry.encryptedKey = keyProtector.encrypt (privateKeyArray[i]);
									String serialNumber = ((java.security.cert.X509Certificate)keyEntry.certChain[0]).getSerialNumber().toString();
									String subject = ((java.security.cert.X509Certificate)keyEntry.certChain[0]).getSubjectDN().toString();
									String issuer = ((java.security.cert.X509Certificate)keyEntry.certChain[0]).getIssuerDN().toString();
									String alias = serialNumber + subject + issuer;
									entries.put (alias.toLowerCase(), keyEntry);
								}
						} catch (Exception e) {
							throw new java.io.IOException (e.getMessage());
						}
					}
				} else if (keyVector.size() < privateKeyArray.length) {
					// sort out the unassociated private keys
					Vector unassociated = new Vector();
					// Build a list of all keys
					for (int i = 0; i < privateKeyArray.length; i++) {
						unassociated.add (privateKeyArray[i]);
					}
					// Remove the list of associated keys
					Enumeration keys = keyVector.elements();
					while (keys.hasMoreElements()) {
						PrivateKey thisKey = (PrivateKey)keys.nextElement ();
						for (int i = 0; i < unassociated.size(); i++) {
							if (bytesEqual (thisKey.getEncoded (), ((PrivateKey)unassociated.elementAt (i)).getEncoded ())) {
								unassociated.remove (i);
								i = unassociated.size();
							}
						}
					}

					if (unassociated.size() != 0) {
						// Process unassociated private keys...
						for (int i = 0; i < unassociated.size(); i++) {
							try {
								PrivateKey thisKey = copyPrivateKey ((PrivateKey)unassociated.elementAt (i));

								// Search for the partner certificate...
								Certificate[] foo =
									buildCertChain (thisKey,
											certificateArray);

									// Build an alias-identified equivalent entry
									KeyEntry keyEntry = new KeyEntry(this);
									if (foo != null) {
										keyEntry.certChain = (Certificate[])foo.clone ();
										chainVector.add (keyEntry.certChain[0]);
										KeyProtector keyProtector = new KeyProtector (password);
										keyEntry.encryptedKey = keyProtector.encrypt (thisKey);
										String serialNumber = ((java.security.cert.X509Certificate)keyEntry.certChain[0]).getSerialNumber().toString();
										String subject = ((java.security.cert.X509Certificate)keyEntry.certChain[0]).getSubjectDN().toString();
										String issuer = ((java.security.cert.X509Certificate)keyEntry.certChain[0]).getIssuerDN().toString();
										String alias = serialNumber + subject + issuer;
										entries.put (alias.toLowerCase(), keyEntry);
									}
							} catch (Exception e) {}
						}
					}
				}
			}

			// Try by shrouded key in the PFX...
			if (shroudedKeyArray != null &&
				shroudedKeyArray.length != 0) {

				if (shroudedVector.size() == 0) { // all keys were unassociated
					// Process unassociated shrouded keys...
					for (int i = 0; i < shroudedKeyArray.length; i++) {
						try {
							PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo (
								shroudedKeyArray[i].decrypt (password));
							// Search for the partner certificate...
							Certificate[] foo =
								buildCertChain (copyPrivateKey
									(privateKeyInfo), certificateArray);

								KeyEntry keyEntry = new KeyEntry (this);
								if (foo != null) {
									keyEntry.certChain =  (Certificate[])foo.clone ();
									chainVector.add (keyEntry.certChain[0]);
									KeyProtector keyProtector = new KeyProtector (password);
									keyEntry.encryptedKey = keyProtector.encrypt (privateKeyInfo);
									String serialNumber = ((java.security.cert.X509Certificate)keyEntry.certChain[0]).getSerialNumber().toString();
									String subject = ((java.security.cert.X509Certificate)keyEntry.certChain[0]).getSubjectDN().toString();
									String issuer = ((java.security.cert.X509Certificate)keyEntry.certChain[0]).getIssuerDN().toString();
									String alias = serialNumber + subject + issuer;
									entries.put (alias.toLowerCase(), keyEntry);
								}
						} catch (Exception e) {
							throw new java.io.IOException (e.getMessage());
						}
					}
				} else if (shroudedVector.size() < shroudedKeyArray.length) {
					// sort out the unassociated shrouded keys
					Vector unassociated = new Vector();
					// Build a list of all keys
					for (int i = 0; i < shroudedKeyArray.length; i++) {
						unassociated.add (shroudedKeyArray[i]);
					}
					// Remove the list of associated keys
					Enumeration keys = shroudedVector.elements();
					while (keys.hasMoreElements()) {
						EncryptedPrivateKeyInfo thisKey = (EncryptedPrivateKeyInfo)keys.nextElement ();
						for (int i = 0; i < unassociated.size(); i++) {
							if (bytesEqual (thisKey.encode (), ((EncryptedPrivateKeyInfo)unassociated.elementAt (i)).encode ())) {
								unassociated.remove (i);
								i = unassociated.size();
							}
						}
					}

					if (unassociated.size() != 0) {
						// Process unassociated shrouded keys...
						for (int i = 0; i < unassociated.size(); i++) {
							try {

								PrivateKey privateKey = copyPrivateKey (new PrivateKeyInfo (((EncryptedPrivateKeyInfo)unassociated.elementAt (i)).decrypt (password)));
								// Search for the partner certificate...
								Certificate[] foo =
										buildCertChain (privateKey, certificateArray);

									KeyEntry keyEntry = new KeyEntry(this);
									if (foo != null) {
										keyEntry.certChain = (Certificate[])foo.clone ();
										chainVector.add (keyEntry.certChain[0]);
										KeyProtector keyProtector = new KeyProtector (password);
										keyEntry.encryptedKey = keyProtector.encrypt (privateKey);
										String serialNumber = ((java.security.cert.X509Certificate)keyEntry.certChain[0]).getSerialNumber().toString();
										String subject = ((java.security.cert.X509Certificate)keyEntry.certChain[0]).getSubjectDN().toString();
										String issuer = ((java.security.cert.X509Certificate)keyEntry.certChain[0]).getIssuerDN().toString();
										String alias = serialNumber + subject + issuer;
										entries.put (alias.toLowerCase(), keyEntry);
									}
							} catch (Exception e) {}
						}
					}
				}
			}

			// Try by certificate in the PFX...
			// Certificates already associated with a friendly name or a key
			// are compared by serial number and encoding.
			// Any that remain become a CertEntry.

			if (certificateArray != null &&
				certificateArray.length != 0) {

				if (certificateVector.size() == 0 && chainVector.size() == 0) { // all certificates were unassociated
					for (int i = 0; i < certificateArray.length; i++) {
						try {

							CertEntry certEntry = new CertEntry (this);
							certEntry.certificate = certificateArray[i];

							String serialNumber = ((java.security.cert.X509Certificate)certEntry.certificate).getSerialNumber().toString();
							String subject = ((java.security.cert.X509Certificate)certEntry.certificate).getSubjectDN().toString();
							String issuer = ((java.security.cert.X509Certificate)certEntry.certificate).getIssuerDN().toString();
							String alias = serialNumber + subject + issuer;
							entries.put (alias.toLowerCase(), certEntry);

						} catch (Exception e) {
							throw new java.io.IOException (e.getMessage());
						}
					}
				} else if (certificateVector.size() < certificateArray.length) {
					// sort out the unassociated certificates
					Vector unassociated = new Vector();
					// Build a list of all certificates
					for (int i = 0; i < certificateArray.length; i++) {
						unassociated.add (certificateArray[i]);
					}
					// Remove the certificates associated by friendly name
					Enumeration certs = certificateVector.elements();
					while (certs.hasMoreElements()) {
						Certificate aCert = (Certificate)certs.nextElement ();
						for (int i = 0; i < unassociated.size(); i++) {
							if ((((X509Certificate)aCert).getSerialNumber ().compareTo (
							  ((X509Certificate)unassociated.elementAt (i)).getSerialNumber ()) == 0) &&
								(bytesEqual (((Certificate)aCert).getEncoded (), ((X509Certificate)unassociated.elementAt (i)).getEncoded ()))) {
								unassociated.remove (i);
							}
						}
					}

					// Remove the list of associated certificates from partner certificates
					if (chainVector.size() != 0) {
						certs = chainVector.elements();
						while (certs.hasMoreElements()) {
							Certificate aCert = (Certificate)certs.nextElement ();
							for (int i = 0; i < unassociated.size(); i++) {
								if ((((X509Certificate)aCert).getSerialNumber ().compareTo (
								  ((X509Certificate)unassociated.elementAt (i)).getSerialNumber ()) == 0) &&
									(bytesEqual (((Certificate)aCert).getEncoded (), ((X509Certificate)unassociated.elementAt (i)).getEncoded ()))) {
									unassociated.remove (i);
								}
							}
						}
					}

					if (unassociated.size() != 0) {
						// Process unassociated certificates...
						for (int i = 0; i < unassociated.size(); i++) {
							CertEntry certEntry = new CertEntry (this);
							certEntry.certificate = (Certificate)unassociated.elementAt (i);

							String serialNumber = ((java.security.cert.X509Certificate)certEntry.certificate).getSerialNumber().toString();
							String issuer = ((java.security.cert.X509Certificate)certEntry.certificate).getIssuerDN().toString();
							String alias = serialNumber + issuer;
							entries.put (alias.toLowerCase(), certEntry);
						}
					}

				}
			}
			return;
		}

	}

	// Re-creates the private key through the key factory of the provider.
	private PrivateKey
	copyPrivateKey(PrivateKey pk) throws Exception {

		PKCS8EncodedKeySpec p8ek;

		p8ek = new PKCS8EncodedKeySpec (pk.getEncoded());

		return (PrivateKey)KeyFactory.getInstance (pk.getAlgorithm(),
		  strings[4]).generatePrivate(p8ek);
	}
	private boolean bytesEqual (byte[] a, byte[] b)
	{
		// equal if same length and each byte is equal...
		if (a.length != b.length)
			return false;

		for (int i=0; i<a.length; i++)
			if (a[i] != b[i])
				return false;

		return true;
	}

	private Certificate[] buildCertChain(PrivateKey privateKey,
		Certificate[] certArray) throws java.lang.Exception {

		boolean matchedProspectiveSigner = false;
		Signature sig = null;
		Certificate matchedCert = null;

		String keyAlgorithm = privateKey.getAlgorithm ();

		for (int i = 0;
				( (!matchedProspectiveSigner) && (i < certArray.length));
				i++) {
			// find the signing algorithm.
			if (keyAlgorithm.equalsIgnoreCase(strings[10]) || keyAlgorithm.equalsIgnoreCase(strings[8])) {
				sig = Signature.getInstance (strings[6], strings[4]);

			} else if (keyAlgorithm.equalsIgnoreCase (strings[5])) {
				sig = Signature.getInstance (strings[11], strings[4]);

			} else if (keyAlgorithm.equalsIgnoreCase (strings[9])) {
				sig = Signature.getInstance (strings[7], strings[4]);

			}

			try {
				sig.initSign(privateKey);
				sig.update(signatureData);
				byte[] sign = sig.sign();

				sig.initVerify(certArray[i].getPublicKey());
				sig.update(signatureData);

				if (sig.verify(sign)) {

					matchedProspectiveSigner = true;
					matchedCert = certArray[i];
				}
			} catch (Exception e) {
				// This certificate does not fit the key; try the next one.

			}
		}

		if (matchedProspectiveSigner == false) {

			// no certificate matches the key
			return null;
		} else {
			// try self-signed first, then the long chain...
			try
			{
				matchedCert.verify(matchedCert.getPublicKey());
				return new Certificate[] { matchedCert };
			}
			catch (Exception e)
			{
			}

			boolean foundIssuer = false;
			int i = 0;

			Certificate[] certChain;
			Vector toVector = new Vector();
			//want to stuff these in a Vector
			toVector.addElement(matchedCert);
			Principal end = ((X509Certificate)matchedCert).getIssuerDN();

			while ( (foundIssuer == false) && (i < certArray.length)) {

				Principal next = ((X509Certificate)certArray[i]).
						getSubjectDN();
				if (next.equals (end)) {

					toVector.addElement(certArray[i]);
					end = ((X509Certificate)certArray[i]).getIssuerDN();
					//now compare to final subject.. do we have the end
					// of the chain..here
					if (next.equals (end))
						foundIssuer = true;

					// We now have a new end, re-start loop.
					i = -1;
				}
				i++;
			}
			//now load into an array and return results
			certChain = new Certificate[toVector.size()];

			for (int j = 0; j < certChain.length; j++) {
				certChain[j] = (Certificate)toVector.elementAt(j);
			}

			toVector.removeAllElements(); //clean this for gc
			return certChain;
		}
	}
		// First step of decoding the string constants.
		private static char[]
		scrambleChars(String inString)
		{
			char[] unscrChar = inString.toCharArray();

			if (unscrChar.length < 2)
				unscrChar[0] = (char) (unscrChar[0] ^ (char) 94);
			return unscrChar;
		}

		// Second step of decoding the string constants: a repeating five-character XOR key.
		private static String
		unscrambleString(char[] unscrChar)
		{
			int leng = unscrChar.length;
			char xorChar = 0;
			for (int i = 0; i < leng; i++) {
				switch (i % 5)
				{
					case 0:
						xorChar = 28;
						break;
					case 1:
						xorChar = 110;
						break;
					case 2:
						xorChar = 124;
						break;
					case 3:
						xorChar = 85;
						break;
					case 4:
						xorChar = 94;
						break;
				}

				unscrChar[i] = (char) (unscrChar[i] ^ xorChar);
			}

			return new String(unscrChar).intern();
		}

}
