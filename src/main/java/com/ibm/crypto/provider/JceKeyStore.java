/*
 * Keeps a password-protected key store in memory as a table from lower-cased alias to one of three
 * entry kinds: private keys held as encrypted PKCS#8 bytes with an optional certificate chain,
 * other keys held as sealed objects, and trusted certificates. The lookup and update methods
 * lower-case the alias before touching the table, and the methods that change it lock on the
 * table. engineStore writes a magic number, version 2, the entry count and then each entry with a
 * tag of 1, 2 or 3, and ends with a digest that was seeded with the password and run over every
 * byte written. engineLoad reads the same layout, accepts both magic numbers and both versions,
 * and checks that trailing digest only when a password is given.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SealedObject;

/**
 * This class implements a key store which is protected
 * using a password.
 *
 */

public final class JceKeyStore extends KeyStoreSpi {
	// The keystore entries
	private Hashtable entries = new Hashtable();

	/**
	 * engineLoad accepts both magic numbers and both versions, while engineStore always writes
	 * MAGIC_CURRENT with VERSION_2.
	 */
	private static final int MAGIC_CURRENT = 0xCECECECE,
		MAGIC_LEGACY  = 0xFEEDFEED,
		VERSION_1 = 0x01,
		VERSION_2 = 0x02;

	/**
	 * Messages and algorithm or provider names used throughout the class, filled in once by the
	 * static block below and then only read.
	 */
	private static final String[] strings;

	// The strings are kept XOR-masked and unmasked once here.
	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", ""
		};
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			// The mask cycles over five values by position: characters 0, 5, 10 use 37, characters
			// 1, 6, 11 use 79, and so on, so XOR-ing again with the same cycle reverses it.
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 5) {
					case 0: mask = 37; break;
					case 1: mask = 79; break;
					case 2: mask = 48; break;
					case 3: mask = 28; break;
					default: mask = 54; break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			strings[i] = new String(chars).intern();
		}
	}

	public JceKeyStore() {
	}

	/**
	 * Returns null when the alias is absent or names a trusted certificate. Otherwise the password
	 * builds a KeyProtector, which either decrypts the PKCS#8 bytes of a private key entry or
	 * unseals a sealed key entry.
	 */
	public Key engineGetKey(String alias, char[] password)
										throws NoSuchAlgorithmException,
											   UnrecoverableKeyException {
		Key key = null;
		Object entry = entries.get(alias.toLowerCase());
		if ((entry != null) && !(entry instanceof TrustedCertEntry2)) {
			KeyProtector pt = new KeyProtector(password);
			if (entry instanceof PrivateKeyEntry) {
				try {
					key = pt.recover(new EncryptedPrivateKeyInfo(((PrivateKeyEntry)entry).protectedKey));
				} catch (IOException e) {
					// A malformed stored encoding is reported as an unrecoverable key rather than
					// as an I/O error.
					throw new UnrecoverableKeyException(strings[14]);
				}
			}
			else {
				key = pt.unseal(((SealedKeyEntry)entry).sealedKey);
			}
		}
		return key;
	}

	/**
	 * Returns a copy of the array, so callers cannot replace certificates in the stored chain.
	 * Sealed key entries, trusted certificates and keys stored without a chain give null.
	 */
	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate[] chain = null;
		Object entry = entries.get(alias.toLowerCase());

		if ((entry != null) &&
			(entry instanceof PrivateKeyEntry) &&
			(((PrivateKeyEntry)entry).chain != null))
			chain = ((PrivateKeyEntry)entry).chain.clone();

		return chain;
	}

	/**
	 * For a private key entry, the first certificate of its chain stands for the entry; a trusted
	 * certificate entry returns its own certificate.
	 */
	public Certificate engineGetCertificate(String alias) {
		Certificate cert = null;
		Object entry = entries.get(alias.toLowerCase());

		if (entry != null) {
			if (entry instanceof TrustedCertEntry2)
				cert = ((TrustedCertEntry2)entry).certificate;
			else if ((entry instanceof PrivateKeyEntry) &&
					 (((PrivateKeyEntry)entry).chain != null))
				cert = ((PrivateKeyEntry)entry).chain[0];
		}
		return cert;
	}

	/**
	 * Each branch returns a new Date built from the stored time, so a caller that changes the
	 * result leaves the entry untouched. The final branch treats any other entry as a
	 * SealedKeyEntry, since only the three entry kinds are put in the table.
	 */
	public Date engineGetCreationDate(String alias) {
		Date date = null;
		Object entry = entries.get(alias.toLowerCase());

		if (entry != null) {
			if (entry instanceof TrustedCertEntry2)
				date = new Date(((TrustedCertEntry2)entry).creationDate.getTime());
			else if (entry instanceof PrivateKeyEntry)
				date = new Date(((PrivateKeyEntry)entry).creationDate.getTime());
			else
				date = new Date(((SealedKeyEntry)entry).creationDate.getTime());
		}
		return date;
	}

	/**
	 * A private key is encrypted with the password and kept as bytes, together with a copy of the
	 * chain; any other key is sealed with the password. In both cases an earlier entry under the
	 * same lower-cased alias is replaced. Any failure, including the class-name check below,
	 * surfaces as a KeyStoreException that carries only the cause's message.
	 */
	public void engineSetKeyEntry(String alias, Key key, char[] password,
								  Certificate[] chain)
								  throws KeyStoreException {
		synchronized(entries) {
			try {
				KeyProtector pt = new KeyProtector(password);
				if ((key instanceof java.security.PrivateKey)) {
					// A private key whose class name contains strings[3] is refused.
					if (key.getClass().getName().indexOf(strings[3]) < 0) {
						PrivateKeyEntry entry = new PrivateKeyEntry();
						entry.creationDate = new Date();
						entry.protectedKey = pt.protect((java.security.PrivateKey)key);
						if (chain != null)
							entry.chain = chain.clone();
						entries.put(alias.toLowerCase(), entry);
					} else {
						throw new KeyStoreException(strings[2]);
					}
				}
				else {

					SealedKeyEntry entry = new SealedKeyEntry();
					entry.creationDate = new Date();
					entry.sealedKey = pt.seal(key);
					entries.put(alias.toLowerCase(), entry);
				}
			} catch (Exception e) {
				throw new KeyStoreException(e.getMessage());
			}
		}
	}

	/**
	 * The bytes are taken as an already protected key and stored without a password. They are
	 * copied, so later changes to the caller's array do not reach the store.
	 */
	public void engineSetKeyEntry(String alias, final byte[] key,
								  Certificate[] chain)
								  throws KeyStoreException {
		synchronized(entries) {
			PrivateKeyEntry entry = new PrivateKeyEntry();
			entry.creationDate = new Date();
			entry.protectedKey = key.clone();
			if (chain != null)
				entry.chain = chain.clone();
			entries.put(alias.toLowerCase(), entry);
		}
	}

	/**
	 * A trusted certificate may replace another trusted certificate, but not a key entry under the
	 * same alias; each of the two key kinds has its own error message.
	 */
	public void engineSetCertificateEntry(String alias, Certificate cert)
												throws KeyStoreException {
		synchronized(entries) {
			Object entry = entries.get(alias.toLowerCase());
			if (entry != null) {
				if (entry instanceof PrivateKeyEntry) {
					throw new KeyStoreException(strings[1]);
				} else if (entry instanceof SealedKeyEntry) {
					throw new KeyStoreException(strings[0]);
				}
			}
			entry = new TrustedCertEntry2();
			((TrustedCertEntry2)entry).certificate = cert;
			((TrustedCertEntry2)entry).creationDate = new Date();
			entries.put(alias.toLowerCase(), entry);
		} // end synchronized
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException {
		synchronized(entries) {
			// Removing an alias that is not present changes nothing.
			entries.remove(alias.toLowerCase());
		}
	}

	/**
	 * The enumeration yields the aliases in their stored, lower-cased form.
	 */
	public Enumeration engineAliases() {
		return entries.keys();
	}

	public boolean engineContainsAlias(String alias) {
		return entries.containsKey(alias.toLowerCase());
	}

	public int engineSize() {
		return entries.size();
	}

	/**
	 * Both key kinds count as key entries; trusted certificates do not.
	 */
	public boolean engineIsKeyEntry(String alias) {
		boolean key = false;
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null)
			key = ((entry instanceof PrivateKeyEntry) ||
				   (entry instanceof SealedKeyEntry));

		return key;
	}

	public boolean engineIsCertificateEntry(String alias) {
		boolean cert = false;
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null)
			cert = (entry instanceof TrustedCertEntry2);
		return cert;
	}

	// Only trusted certificate entries and private key entries with a chain are searched
	public String engineGetCertificateAlias(Certificate cert) {

		// Entries are scanned in the table's enumeration order and the first match wins, so when
		// two aliases hold the same certificate, the alias returned depends on that order. Returns
		// null when nothing matches.
		String alias = null, current;
		Certificate nextcert;
		for (Enumeration e = entries.keys(); e.hasMoreElements(); ) {
			current = (String)e.nextElement();
			Object entry = entries.get(current);
			if (entry instanceof TrustedCertEntry2)
				nextcert = ((TrustedCertEntry2)entry).certificate;
			else if ((entry instanceof PrivateKeyEntry) &&
				     (((PrivateKeyEntry)entry).chain != null))
				nextcert = ((PrivateKeyEntry)entry).chain[0];
			else
				continue; // no certificate for this entry
			// Certificate.equals compares encoded forms, so a separately parsed copy of the same
			// certificate still matches.
			if (nextcert.equals(cert)) {
				alias = current;
				break;
			}
		}
		return alias;
	}

	public void engineStore(OutputStream stream, char[] password)
		throws IOException, NoSuchAlgorithmException, CertificateException {
		synchronized(entries) {
			// A null password is refused here, while engineLoad accepts one and skips the digest
			// check.
			if (password == null)
				throw new IllegalArgumentException(strings[4]);

			MessageDigest md = derivePasswordDigest(password);

			// Write out keystore
			DataOutputStream dos;
			// Every byte written through dos also passes into md, which already holds the password
			// and strings[19], so the digest appended at the end covers both the secret and the
			// whole body.
			dos = new DataOutputStream(new DigestOutputStream(stream, md));

			// Store keystore type
			dos.writeInt(MAGIC_CURRENT);

			// Store keystore version
			dos.writeInt(VERSION_2);

			// Store keystore size
			dos.writeInt(entries.size());

			// Save all keystore entries
			for (Enumeration e = entries.keys(); e.hasMoreElements(); ) {
				String alias = (String)e.nextElement();
				Object entry = entries.get(alias);
				if (entry instanceof PrivateKeyEntry) {
					// Store private key entry
					PrivateKeyEntry pentry = (PrivateKeyEntry)entry;

					// Store entry tag
					dos.writeInt(1);

					// Store entry alias
					dos.writeUTF(alias);

					// Store entry creation date
					dos.writeLong(pentry.creationDate.getTime());

					// Store protected private key
					dos.writeInt(pentry.protectedKey.length);
					dos.write(pentry.protectedKey);

					// A null chain is written as a count of 0, and engineLoad turns a count of 0
					// back into null.
					int numOfCerts = (pentry.chain == null) ? 0 : pentry.chain.length;

					// Store certificate chain length
					dos.writeInt(numOfCerts);

					// Store certificate chain
					for (int j = 0; j < numOfCerts; j++) {
						// Each certificate is written as its type, its encoded length and its
						// encoding, so the loader can choose a factory for that type.
						byte[] encoded = pentry.chain[j].getEncoded();
						dos.writeUTF(pentry.chain[j].getType());
						dos.writeInt(encoded.length);
						dos.write(encoded);
					}
				}
				else if (entry instanceof TrustedCertEntry2) {
					// Store trusted certificate entry
					dos.writeInt(2);

					// Store entry alias
					dos.writeUTF(alias);

					// Store entry creation date
					dos.writeLong(((TrustedCertEntry2)entry).creationDate.getTime());

					// Store trusted certificate
					byte[] encoded = ((TrustedCertEntry2)entry).certificate.getEncoded();
					dos.writeUTF(((TrustedCertEntry2)entry).certificate.getType());
					dos.writeInt(encoded.length);
					dos.write(encoded);
				}
				else {
					// Store secret key entry
					dos.writeInt(3);

					// Store entry alias
					dos.writeUTF(alias);

					// Store entry creation date
					dos.writeLong(((SealedKeyEntry)entry).creationDate.getTime());

					// Store SealedObject
					ObjectOutputStream oos = new ObjectOutputStream(dos);
					// The SealedObject is written as a Java serialized object straight into the
					// digesting stream, and engineLoad reads it back the same way from its data
					// stream.
					oos.writeObject(((SealedKeyEntry)entry).sealedKey);
				}
			}
			// Calculate & Write keystore signature
			dos.write(md.digest());
			// Only flushes; the caller's stream is left open.
			dos.flush();
		} // end synchronized
	}

	/**
	 * Replaces the table's contents with what the stream holds, and a null stream leaves the store
	 * unchanged. The trailing digest is compared only after every entry has been read, because it
	 * covers all of them.
	 */
	public void engineLoad(InputStream stream, char[] password)
		throws IOException, NoSuchAlgorithmException, CertificateException {

		synchronized(entries) {
		String alias;
		DataInputStream dis;
		CertificateFactory cf = null;
		Hashtable cfs = null;
		MessageDigest md = null;

		if (stream == null)
			return;

		// Verify keystore signature (if password is provided)
		if (password != null) {
			// Calculate keystore signature
			md = derivePasswordDigest(password);
			// The digest stream feeds every byte read into md, which already holds the password,
			// so md matches the stored digest only when the same password and the same bytes were
			// used.
			dis = new DataInputStream(new DigestInputStream(stream, md));
		}
		else {
			dis = new DataInputStream(stream);
		}

		// ---- Read ---
		int type = dis.readInt();
		int version = dis.readInt();
		// Any of the four magic and version pairs is accepted, for example the legacy magic with
		// version 2.
		if (!(((type == MAGIC_CURRENT) || (type == MAGIC_LEGACY)) &&
			  ((version == VERSION_1) || (version == VERSION_2))))
			throw new IOException(strings[10]);

		// Version 1 uses a single CertificateFactory; version 2 keeps
		// one CertificateFactory per certificate type read in.
		if (version == VERSION_1) {
			try {
				// Version 1 files carry no certificate type, so every certificate is parsed with
				// one factory for the type named by strings[8]. That factory comes from the
				// provider named by strings[6] when it is installed, and otherwise from any
				// provider.
				cf = CertificateFactory.getInstance(strings[8], strings[6]);
			} catch (NoSuchProviderException nspe) {
				cf = CertificateFactory.getInstance(strings[8]);
			}
		} else { // New version
			// Initialize CertificateFactory cache
			cfs = new Hashtable(3);
		}

		// Clearing happens after the header check, so a stream with a bad header leaves the old
		// entries in place.
		entries.clear();

		// Load keystore entries
		for (int i = 0, size = dis.readInt(); i < size; i++) {
			// A tag outside 1 to 3 stops the load with an IOException.
			int tag = dis.readInt();
			if (tag == 1) {
				// Load private key entry
				PrivateKeyEntry entry = new PrivateKeyEntry();
				alias = dis.readUTF();

				entry.creationDate = new Date(dis.readLong());

				try {
					// A length read from the stream that is too large to allocate is turned into
					// an IOException instead of an error.
					entry.protectedKey = new byte[dis.readInt()];
				} catch (OutOfMemoryError e) {
					throw new IOException(strings[13]);
				}
				dis.readFully(entry.protectedKey);

				try {
					entry.chain = new Certificate[dis.readInt()];
				} catch (OutOfMemoryError e) {
					throw new IOException(strings[11]);
				}

				// Load certificate chain
				for (int j = 0; j < entry.chain.length; j++) {
					if (version == VERSION_2) {
						String certType = dis.readUTF();
						// Factories are cached by type name in cfs, so certificates of one type
						// share a single factory for the whole load.
						if (cfs.containsKey(certType)) {
							// reuse certificate factory
							cf = (CertificateFactory)cfs.get(certType);
						} else {
						// create new certificate factory
						try {
							cf = CertificateFactory.getInstance(certType, strings[6]);
						} catch (NoSuchProviderException nspe) {
							cf = CertificateFactory.getInstance(certType);
						}
						cfs.put(certType, cf);
						}
					}

					byte[] encoded;
					try {
						encoded = new byte[dis.readInt()];
					} catch (OutOfMemoryError e) {
						throw new IOException(strings[9]);
					}
					dis.readFully(encoded);
					ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
					entry.chain[j] = cf.generateCertificate(bais);
					bais.close();
				}
				// a key stored without a chain gets no chain back
				if (entry.chain.length == 0) {
					entry.chain = null;
				}

				// Put this entry in keystore
				entries.put(alias, entry);
			}
			else if (tag == 2) {
					// Load trusted certificate entry
					TrustedCertEntry2 entry= new TrustedCertEntry2();
					alias = dis.readUTF();
					entry.creationDate = new Date(dis.readLong());

					if (version == VERSION_2) {
						String certType = dis.readUTF();
						if (cfs.containsKey(certType)) {
							// reuse certificate factory
							cf = (CertificateFactory)cfs.get(certType);
						} else {
						// create new certificate factory
						try {
							cf = CertificateFactory.getInstance(certType, strings[6]);
						} catch (NoSuchProviderException nspe) {
							cf = CertificateFactory.getInstance(certType);
						}
						cfs.put(certType, cf);
						}
					}

					byte[] encoded;
					try {
						encoded = new byte[dis.readInt()];
					} catch (OutOfMemoryError e) {
						throw new IOException(strings[9]);
					}
					dis.readFully(encoded);

					ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
					entry.certificate = cf.generateCertificate(bais);
					bais.close();

					// Put this entry in keystore
					entries.put(alias, entry);
			}
			else if (tag == 3) {
					// Load secret key entry
					SealedKeyEntry entry = new SealedKeyEntry();
					alias = dis.readUTF();

					entry.creationDate = new Date(dis.readLong());

					// The sealed key is deserialized from the same data stream, so when a password
					// is given its bytes also pass through the digest; the filter limits which
					// classes may appear.
					ObjectInputStream ois = new ObjectInputStream(dis);
					ois.setObjectInputFilter(JceKeyStore::checkSealedKeyClass);
					try {
						  entry.sealedKey = (SealedObject)ois.readObject();
					} catch (ClassNotFoundException cnfe) {
						throw new IOException(cnfe.getMessage());
					}
					// Put this entry in keystore
					entries.put(alias, entry);
			}
			else {
				throw new IOException(strings[7]);
			}
		}

		if (password != null) {
			// Verify keystore signature
			byte[] computed = md.digest();
			// The stored digest has the same length as the computed one and follows directly after
			// the last entry; a stream that ends too early makes readFully throw an EOFException.
			byte actual[] = new byte[computed.length];
			dis.readFully(actual);
			for (int j = 0; j < computed.length; j++) {
				if (computed[j] != actual[j]) {
					UnrecoverableKeyException uke = new UnrecoverableKeyException(strings[5]);
					// A mismatch is reported as an IOException whose cause is an
					// UnrecoverableKeyException, so callers can tell a wrong password or changed
					// data apart from other I/O failures.
					throw (IOException)new IOException(strings[12]).initCause(uke);
				}
			}
		}

		} // end synchronized
	}

	// A stored secret key entry holds a SealedObject and its String and byte[] fields
	private static ObjectInputFilter.Status checkSealedKeyClass(ObjectInputFilter.FilterInfo info) {
		// Calls that carry no class, such as checks of depth or array length, are left UNDECIDED
		// for any other filter to judge. Arrays are judged by their element type, so byte[] and
		// String[] pass, while arrays of any other object type are rejected.
		Class<?> c = info.serialClass();
		if (c == null)
			return ObjectInputFilter.Status.UNDECIDED;
		while (c.isArray())
			c = c.getComponentType();
		if (c.isPrimitive() || c == String.class || SealedObject.class.isAssignableFrom(c))
			return ObjectInputFilter.Status.ALLOWED;
		return ObjectInputFilter.Status.REJECTED;
	}

	/**
	 * Starts the digest that keys the store. The algorithm named by strings[17] is looked up first
	 * from the provider named by strings[6], then from any provider if that provider is missing,
	 * or from the provider named by strings[16] if the first provider lacks the algorithm.
	 */
	private MessageDigest derivePasswordDigest(char[] password)
						  throws NoSuchAlgorithmException,
						  UnsupportedEncodingException {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance(strings[17], strings[6]);
		} catch (NoSuchProviderException e) {
			md = MessageDigest.getInstance(strings[17]);
		} catch (NoSuchAlgorithmException nsae) {
			try {
				md = MessageDigest.getInstance(strings[17], strings[16]);
			} catch (NoSuchProviderException e) {
				throw new NoSuchAlgorithmException(strings[15]);
			}
		}
		// Feed the password as big-endian two-byte chars, then wipe the copy
		byte[] passwdBytes = new byte[password.length * 2];
		int i = 0;
		for( int j=0; j<password.length; j++ ) {
			// For example, 'A' (0x0041) becomes the bytes 0x00 and 0x41, so a password of n
			// characters feeds 2n bytes.
			passwdBytes[i++] = (byte) (password[j] >> 8);
			passwdBytes[i++] = (byte) password[j];
		}
		md.update(passwdBytes);
		for( int j=0; j<passwdBytes.length; j++ )
			passwdBytes[j] = 0;

		// A fixed string, encoded with the charset named by strings[18], is mixed in after the
		// password, so storing and loading start from the same digest state.
		md.update(strings[19].getBytes(strings[18]));
		return md;
	}

	/** A private key entry: the protected key and its certificate chain. */
	private class PrivateKeyEntry {
		/** When the entry was made. */
		Date creationDate;
		/** The encoding of the key's EncryptedPrivateKeyInfo. */
		byte[] protectedKey;
		/** The certificate chain of the key, or null. */
		Certificate[] chain;
	}

	/** A secret key entry: the key sealed under the password. */
	private class SealedKeyEntry {
		/** When the entry was made. */
		Date creationDate;
		/** The sealed key. */
		SealedObject sealedKey;
	}

	/** A trusted certificate entry. */
	private class TrustedCertEntry2 {
		/** When the entry was made. */
		Date creationDate;
		/** The trusted certificate. */
		Certificate certificate;
	}
}
