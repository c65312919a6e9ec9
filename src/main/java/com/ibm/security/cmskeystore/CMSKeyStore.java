package com.ibm.security.cmskeystore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * The CMS key database keystore, KeyStore type "IBMCMSKS". It holds private key entries with their
 * certificate chains, trusted certificate entries and secret key entries, and the expiry time of the
 * database password.
 * </p>
 * <p>
 * The whole content is encrypted under the database password, so the entries have no passwords of
 * their own: the password given to setKeyEntry and getKey is not used. Aliases are matched without
 * regard to case and keep the spelling they were set with.
 * </p>
 * <p>
 * File layout (big-endian, as written by DataOutputStream):
 * </p>
 * <pre>
 * "CMKD" magic, 4 bytes
 * version         byte (1)
 * iterations      int, PBKDF2 iteration count
 * salt            int length, then the salt
 * iv              int length, then the AES-GCM nonce
 * content length  int, then the content encrypted with AES-256-GCM (128-bit tag) under the key
 *                 that PBKDF2WithHmacSHA256 derives from the password and salt; every byte before
 *                 the encrypted content is authenticated as additional data
 * </pre>
 * <p>
 * The content: password expiry (int, seconds since the epoch, 0 for none), number of entries (int),
 * then each entry as a tag byte, the alias (UTF), the creation date (long, milliseconds since the
 * epoch) and
 * </p>
 * <pre>
 * 1 private key:  key algorithm (UTF), PKCS#8 encoding (int length, bytes), chain length (int),
 *                 each certificate as type (UTF) and encoding (int length, bytes)
 * 2 trusted cert: certificate type (UTF), encoding (int length, bytes)
 * 3 secret key:   key algorithm (UTF), raw encoding (int length, bytes)
 * </pre>
 * <p>
 * A wrong password fails the GCM tag check, and load then throws an IOException whose cause is an
 * UnrecoverableKeyException. Loading through a CMSLoadParameter without a password reads the
 * password from the stash file (see StashFile); storing through the store parameter of
 * CMSLoadStoreParameterFactory writes the stash file when asked.
 * </p>
 */
public final class CMSKeyStore extends KeyStoreSpi {
	private static final byte[] MAGIC = { 'C', 'M', 'K', 'D' };
	private static final int VERSION = 1;

	private static final String KDF_ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final String CIPHER_ALGORITHM = "AES/GCM/NoPadding";
	private static final String JDK_PROVIDER = "SunJCE";
	private static final int ITERATIONS = 100000;
	private static final int MAX_ITERATIONS = 10000000;
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	private static final int KEY_BITS = 256;
	private static final int TAG_BITS = 128;

	private static final int PRIVATE_KEY_ENTRY = 1;
	private static final int TRUSTED_CERT_ENTRY = 2;
	private static final int SECRET_KEY_ENTRY = 3;

	/**
	 * The entries in the order they were added, keyed by the alias in lower case.
	 */
	private Map<String, StoredEntry> entries = new LinkedHashMap<String, StoredEntry>();

	/**
	 * The password expiry time, seconds since the epoch; 0 means no expiry.
	 */
	private int passwordExpiry = 0;

	private abstract static class StoredEntry {
		final String alias;
		final Date date;

		StoredEntry(final String alias, final Date date) {
			this.alias = alias;
			this.date = date;
		}
	}

	/**
	 * A private key with its chain, or a secret key (chain null).
	 */
	private static final class KeyEntry extends StoredEntry {
		final Key key;
		final Certificate[] chain;

		KeyEntry(final String alias, final Date date, final Key key, final Certificate[] chain) {
			super(alias, date);
			this.key = key;
			this.chain = chain;
		}
	}

	private static final class CertEntry extends StoredEntry {
		final Certificate certificate;

		CertEntry(final String alias, final Date date, final Certificate certificate) {
			super(alias, date);
			this.certificate = certificate;
		}
	}

	/**
	 * Locale.ROOT keeps aliases matching the same way under every default locale; a Turkish
	 * locale, for instance, would lower-case "I" to a dotless i.
	 */
	private static String keyOf(final String alias) {
		return alias.toLowerCase(Locale.ROOT);
	}

	@Override
	public Key engineGetKey(final String alias, final char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		final StoredEntry entry = entries.get(keyOf(alias));
		// The password is not used because the whole database is encrypted. A missing alias or a
		// certificate entry gives null.
		return entry instanceof KeyEntry ? ((KeyEntry) entry).key : null;
	}

	@Override
	public Certificate[] engineGetCertificateChain(final String alias) {
		final StoredEntry entry = entries.get(keyOf(alias));
		if (entry instanceof KeyEntry && ((KeyEntry) entry).chain != null) {
			return ((KeyEntry) entry).chain.clone();
		}
		return null;
	}

	@Override
	public Certificate engineGetCertificate(final String alias) {
		final StoredEntry entry = entries.get(keyOf(alias));
		if (entry instanceof CertEntry) {
			return ((CertEntry) entry).certificate;
		}
		if (entry instanceof KeyEntry && ((KeyEntry) entry).chain != null) {
			// Never empty here: a private key always has a chain of at least one certificate (see
			// engineSetKeyEntry and fromBytes), and the first certificate is the entry's own.
			return ((KeyEntry) entry).chain[0];
		}
		return null;
	}

	@Override
	public Date engineGetCreationDate(final String alias) {
		final StoredEntry entry = entries.get(keyOf(alias));
		// Returns a copy so that callers cannot change the stored date.
		return entry == null ? null : new Date(entry.date.getTime());
	}

	@Override
	public void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain) throws KeyStoreException {
		if (key instanceof PrivateKey) {
			if (chain == null || chain.length == 0) {
				throw new KeyStoreException("A private key entry needs a certificate chain");
			}
			if (!"PKCS#8".equalsIgnoreCase(key.getFormat()) || key.getEncoded() == null) {
				throw new KeyStoreException("The private key cannot be exported in PKCS#8 form, so it cannot be stored");
			}
			// The chain is cloned, so later changes to the caller's array do not reach the entry.
			entries.put(keyOf(alias), new KeyEntry(alias, new Date(), key, chain.clone()));
		} else if (key instanceof SecretKey) {
			if (key.getEncoded() == null) {
				throw new KeyStoreException("The secret key cannot be exported, so it cannot be stored");
			}
			entries.put(keyOf(alias), new KeyEntry(alias, new Date(), key, null));
		} else {
			throw new KeyStoreException("Only private keys and secret keys can be stored, not " + (key == null ? "null" : key.getClass().getName()));
		}
	}

	/**
	 * The protected form of a key in this keystore is its PKCS#8 PrivateKeyInfo, since the database
	 * as a whole is encrypted; the key algorithm is that of the chain's first certificate.
	 */
	@Override
	public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) throws KeyStoreException {
		if (chain == null || chain.length == 0) {
			throw new KeyStoreException("A private key entry needs a certificate chain");
		}
		final PrivateKey privateKey;
		try {
			// The key algorithm comes from the first certificate's public key. An RSA certificate,
			// for example, needs an RSA PKCS#8 key.
			privateKey = KeyFactory.getInstance(chain[0].getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(key));
		} catch (GeneralSecurityException e) {
			throw new KeyStoreException("The key is not a PKCS#8 private key matching the certificate", e);
		}
		// The password is null because entries have no passwords of their own.
		engineSetKeyEntry(alias, privateKey, null, chain);
	}

	@Override
	public void engineSetCertificateEntry(final String alias, final Certificate cert) throws KeyStoreException {
		// Only a key entry is protected from being replaced. A key entry, by contrast, silently
		// replaces a certificate entry.
		if (entries.get(keyOf(alias)) instanceof KeyEntry) {
			throw new KeyStoreException("Alias " + alias + " already holds a key entry");
		}
		entries.put(keyOf(alias), new CertEntry(alias, new Date(), cert));
	}

	@Override
	public void engineDeleteEntry(final String alias) throws KeyStoreException {
		entries.remove(keyOf(alias));
	}

	@Override
	public Enumeration<String> engineAliases() {
		// Takes a snapshot in insertion order with the original spelling, so later changes to the
		// entries do not affect the enumeration.
		final List<String> aliases = new ArrayList<String>(entries.size());
		for (StoredEntry entry : entries.values()) {
			aliases.add(entry.alias);
		}
		return Collections.enumeration(aliases);
	}

	@Override
	public boolean engineContainsAlias(final String alias) {
		return entries.containsKey(keyOf(alias));
	}

	@Override
	public int engineSize() {
		return entries.size();
	}

	@Override
	public boolean engineIsKeyEntry(final String alias) {
		return entries.get(keyOf(alias)) instanceof KeyEntry;
	}

	@Override
	public boolean engineIsCertificateEntry(final String alias) {
		return entries.get(keyOf(alias)) instanceof CertEntry;
	}

	@Override
	public String engineGetCertificateAlias(final Certificate cert) {
		// Returns the first match in insertion order. For key entries only the first certificate
		// of the chain is compared.
		for (StoredEntry entry : entries.values()) {
			if (entry instanceof CertEntry && ((CertEntry) entry).certificate.equals(cert)) {
				return entry.alias;
			}
			if (entry instanceof KeyEntry && ((KeyEntry) entry).chain != null && ((KeyEntry) entry).chain[0].equals(cert)) {
				return entry.alias;
			}
		}
		return null;
	}

	/**
	 * Writes the database protected by the password, with the password expiry it was loaded with
	 * or last stored with.
	 */
	@Override
	public void engineStore(final OutputStream stream, final char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		stream.write(toBytes(password, passwordExpiry));
		stream.flush();
	}

	/**
	 * Writes the database to the file of a store parameter made by
	 * CMSLoadStoreParameterFactory.newCMSStoreParameter, with its password expiry, and writes the
	 * stash file if the parameter asks for it.
	 */
	@Override
	public void engineStore(final KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
		if (!(param instanceof CMSLoadStoreParameterFactory.StoreParameter)) {
			throw new IllegalArgumentException("A CMS key database is stored with the parameter from CMSLoadStoreParameterFactory.newCMSStoreParameter");
		}
		final CMSLoadStoreParameterFactory.StoreParameter storeParam = (CMSLoadStoreParameterFactory.StoreParameter) param;
		final char[] password = getPassword(storeParam.getProtectionParameter());
		if (password == null) {
			throw new IllegalArgumentException("A password is needed to store a CMS key database");
		}
		final byte[] data = toBytes(password, storeParam.getPasswordExpiry());
		// The file is overwritten in place. If the write fails, the expiry below stays unchanged.
		try (OutputStream out = new FileOutputStream(storeParam.getFile())) {
			out.write(data);
		}
		if (storeParam.isStash()) {
			StashFile.write(storeParam.getFile(), password);
		}
		// The expiry is recorded only after the file, and the stash file if asked for, have been
		// written.
		passwordExpiry = storeParam.getPasswordExpiry();
	}

	/**
	 * Reads the database from the stream; a null stream gives an empty database.
	 */
	@Override
	public void engineLoad(final InputStream stream, final char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		if (stream == null) {
			entries = new LinkedHashMap<String, StoredEntry>();
			passwordExpiry = 0;
		} else {
			fromBytes(stream.readAllBytes(), password);
		}
	}

	/**
	 * Reads the database file of a parameter made by CMSLoadStoreParameterFactory.newCMSLoadParameter
	 * and records the password expiry in it. Without a file the database starts empty; without a
	 * password the password is read from the stash file. Other parameters are handled as
	 * KeyStoreSpi does by default.
	 */
	@Override
	public void engineLoad(final KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
		if (!(param instanceof CMSLoadStoreParameterFactory.LoadParameter)) {
			// Covers a null parameter and parameters from other sources.
			super.engineLoad(param);
			return;
		}
		final CMSLoadStoreParameterFactory.LoadParameter loadParam = (CMSLoadStoreParameterFactory.LoadParameter) param;
		final File file = loadParam.getFile();
		if (file == null) {
			// Without a file the database is empty and its expiry is 0, and that expiry is still
			// reported to the parameter.
			engineLoad((InputStream) null, null);
		} else {
			char[] password = getPassword(loadParam.getProtectionParameter());
			final boolean fromStash = password == null;
			if (fromStash) {
				password = StashFile.read(file);
			}
			try (InputStream in = new FileInputStream(file)) {
				fromBytes(in.readAllBytes(), password);
			} finally {
				if (fromStash) {
					// Only the password read from the stash is cleared. A password passed in
					// belongs to the caller.
					Arrays.fill(password, '\0');
				}
			}
		}
		loadParam.setPasswordExpiry(passwordExpiry);
	}

	/**
	 * Returns the password of a password protection, null for no protection or no password.
	 */
	private static char[] getPassword(final KeyStore.ProtectionParameter protection) {
		if (protection == null) {
			return null;
		}
		if (!(protection instanceof KeyStore.PasswordProtection)) {
			throw new IllegalArgumentException("A CMS key database is protected by a KeyStore.PasswordProtection, not " + protection.getClass().getName());
		}
		return ((KeyStore.PasswordProtection) protection).getPassword();
	}

	/**
	 * Serialises and encrypts the entries.
	 */
	private byte[] toBytes(final char[] password, final int expiry) throws IOException, NoSuchAlgorithmException, CertificateException {
		if (password == null) {
			throw new IOException("A password is needed to store a CMS key database");
		}
		final ByteArrayOutputStream contentBuffer = new ByteArrayOutputStream();
		final DataOutputStream content = new DataOutputStream(contentBuffer);
		content.writeInt(expiry);
		content.writeInt(entries.size());
		for (StoredEntry entry : entries.values()) {
			if (entry instanceof CertEntry) {
				content.writeByte(TRUSTED_CERT_ENTRY);
				content.writeUTF(entry.alias);
				content.writeLong(entry.date.getTime());
				writeCertificate(content, ((CertEntry) entry).certificate);
			} else {
				final KeyEntry keyEntry = (KeyEntry) entry;
				// A chain marks a private key and no chain marks a secret key. This relies on
				// engineSetKeyEntry never storing a private key without a chain.
				content.writeByte(keyEntry.chain != null ? PRIVATE_KEY_ENTRY : SECRET_KEY_ENTRY);
				// The field order for each entry must match the reading switch in fromBytes.
				content.writeUTF(entry.alias);
				content.writeLong(entry.date.getTime());
				content.writeUTF(keyEntry.key.getAlgorithm());
				final byte[] encoded = keyEntry.key.getEncoded();
				writeBytes(content, encoded);
				Arrays.fill(encoded, (byte) 0);
				if (keyEntry.chain != null) {
					content.writeInt(keyEntry.chain.length);
					for (Certificate certificate : keyEntry.chain) {
						writeCertificate(content, certificate);
					}
				}
			}
		}
		content.flush();
		final byte[] plain = contentBuffer.toByteArray();

		// A new salt and nonce on every store: GCM must never see the same nonce twice under one
		// key.
		final SecureRandom random = new SecureRandom();
		final byte[] salt = new byte[SALT_LENGTH];
		random.nextBytes(salt);
		final byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);

		final ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
		final DataOutputStream file = new DataOutputStream(fileBuffer);
		file.write(MAGIC);
		file.writeByte(VERSION);
		file.writeInt(ITERATIONS);
		writeBytes(file, salt);
		writeBytes(file, iv);
		try {
			final Cipher cipher = newCipher();
			cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt, ITERATIONS), new GCMParameterSpec(TAG_BITS, iv));
			// The length includes the 16-byte tag. For example, 100 bytes of content give 116.
			file.writeInt(cipher.getOutputSize(plain.length));
			file.flush();
			// The additional data must be given before doFinal. It covers everything from the
			// magic through the content length, which is the same span fromBytes gets as
			// data.length - length.
			cipher.updateAAD(fileBuffer.toByteArray());
			final byte[] encrypted = cipher.doFinal(plain);
			file.write(encrypted);
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot encrypt the key database", e);
		} finally {
			Arrays.fill(plain, (byte) 0);
		}
		file.flush();
		return fileBuffer.toByteArray();
	}

	/**
	 * Decrypts and reads a database; the entries and expiry replace the current ones only when
	 * everything has been read.
	 */
	private void fromBytes(final byte[] data, final char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		final DataInputStream file = new DataInputStream(new ByteArrayInputStream(data));
		final byte[] plain;
		try {
			final byte[] magic = new byte[MAGIC.length];
			file.readFully(magic);
			if (!Arrays.equals(magic, MAGIC)) {
				throw new IOException("Not a CMS key database: unknown file format");
			}
			final int version = file.readUnsignedByte();
			if (version != VERSION) {
				throw new IOException("Unsupported CMS key database version " + version);
			}
			final int iterations = file.readInt();
			// The upper bound stops a damaged file from forcing an unbounded PBKDF2 run.
			if (iterations < 1 || iterations > MAX_ITERATIONS) {
				throw new IOException("Damaged CMS key database: iteration count " + iterations);
			}
			// Bounding field lengths by the file size keeps a corrupt length from allocating a
			// huge array.
			final byte[] salt = readBytes(file, data.length);
			final byte[] iv = readBytes(file, data.length);
			final int length = file.readInt();
			// available() on a byte array stream is exactly the number of bytes left, so both
			// trailing bytes and a short file are refused.
			if (length < 0 || length != file.available()) {
				throw new IOException("Damaged CMS key database: content length " + length + " does not match the file");
			}
			// For a file written here this is 4 + 1 + 4 + (4 + 16) + (4 + 12) + 4 = 49 bytes.
			final int headerLength = data.length - length;
			// Checked after the header, so a file in a foreign format is reported as such even
			// without a password.
			if (password == null) {
				throw new IOException("No password given for the key database", new UnrecoverableKeyException("A password is needed to open the key database"));
			}
			final Cipher cipher = newCipher();
			cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt, iterations), new GCMParameterSpec(TAG_BITS, iv));
			cipher.updateAAD(data, 0, headerLength);
			plain = cipher.doFinal(data, headerLength, length);
		} catch (AEADBadTagException e) {
			final UnrecoverableKeyException cause = new UnrecoverableKeyException("The integrity check failed: the password is wrong or the file is damaged");
			cause.initCause(e);
			throw new IOException("Keystore password was incorrect", cause);
		} catch (EOFException e) {
			throw new IOException("Not a CMS key database: the file is too short", e);
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot decrypt the key database", e);
		}

		try {
			final DataInputStream content = new DataInputStream(new ByteArrayInputStream(plain));
			final int expiry = content.readInt();
			final int count = content.readInt();
			// A count of zero is valid and gives an empty database.
			if (count < 0) {
				throw new IOException("Damaged CMS key database: entry count " + count);
			}
			final Map<String, StoredEntry> loaded = new LinkedHashMap<String, StoredEntry>();
			for (int i = 0; i < count; i++) {
				final int tag = content.readUnsignedByte();
				final String alias = content.readUTF();
				final Date date = new Date(content.readLong());
				final StoredEntry entry;
				switch (tag) {
				case TRUSTED_CERT_ENTRY:
					entry = new CertEntry(alias, date, readCertificate(content, plain.length));
					break;
				case PRIVATE_KEY_ENTRY: {
					final String algorithm = content.readUTF();
					final byte[] encoded = readBytes(content, plain.length);
					final PrivateKey key;
					try {
						key = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
					} catch (InvalidKeySpecException e) {
						throw new IOException("Damaged private key for alias " + alias, e);
					} finally {
						Arrays.fill(encoded, (byte) 0);
					}
					final int chainLength = content.readInt();
					// Each certificate takes at least one byte, so a count above the content size
					// cannot be genuine. The check also caps the array allocation.
					if (chainLength < 1 || chainLength > plain.length) {
						throw new IOException("Damaged CMS key database: chain length " + chainLength + " for alias " + alias);
					}
					final Certificate[] chain = new Certificate[chainLength];
					for (int j = 0; j < chainLength; j++) {
						chain[j] = readCertificate(content, plain.length);
					}
					entry = new KeyEntry(alias, date, key, chain);
					break;
				}
				case SECRET_KEY_ENTRY: {
					final String algorithm = content.readUTF();
					final byte[] encoded = readBytes(content, plain.length);
					entry = new KeyEntry(alias, date, new SecretKeySpec(encoded, algorithm), null);
					Arrays.fill(encoded, (byte) 0);
					break;
				}
				default:
					throw new IOException("Damaged CMS key database: unknown entry type " + tag);
				}
				// Aliases that differ only in case collapse into one entry, the last one read.
				loaded.put(keyOf(alias), entry);
			}
			// The current entries and expiry are replaced only here, so any failure above leaves
			// the previous state intact.
			entries = loaded;
			passwordExpiry = expiry;
		} catch (EOFException e) {
			throw new IOException("Damaged CMS key database: the content is truncated", e);
		} finally {
			// The decrypted content is cleared on both success and failure.
			Arrays.fill(plain, (byte) 0);
		}
	}

	private static void writeBytes(final DataOutputStream out, final byte[] bytes) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	/**
	 * Reads a length and that many bytes; a length beyond the data read from is refused.
	 */
	private static byte[] readBytes(final DataInputStream in, final int limit) throws IOException {
		final int length = in.readInt();
		// The limit is checked before allocating, so a corrupt length fails here instead of
		// causing an oversized allocation.
		if (length < 0 || length > limit) {
			throw new IOException("Damaged CMS key database: field length " + length);
		}
		final byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}

	private static void writeCertificate(final DataOutputStream out, final Certificate certificate) throws IOException, CertificateException {
		out.writeUTF(certificate.getType());
		writeBytes(out, certificate.getEncoded());
	}

	private static Certificate readCertificate(final DataInputStream in, final int limit) throws IOException, CertificateException {
		final String type = in.readUTF();
		final byte[] encoded = readBytes(in, limit);
		return CertificateFactory.getInstance(type).generateCertificate(new ByteArrayInputStream(encoded));
	}

	/**
	 * Derives the AES key from the password with PBKDF2-HMAC-SHA256.
	 */
	private static SecretKey deriveKey(final char[] password, final byte[] salt, final int iterations) throws GeneralSecurityException {
		final Provider jdk = Security.getProvider(JDK_PROVIDER);
		// Uses SunJCE when it is installed, and otherwise whichever provider offers the algorithm.
		final SecretKeyFactory factory = jdk != null ? SecretKeyFactory.getInstance(KDF_ALGORITHM, jdk) : SecretKeyFactory.getInstance(KDF_ALGORITHM);
		final PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, KEY_BITS);
		try {
			final byte[] derived = factory.generateSecret(spec).getEncoded();
			final SecretKey key = new SecretKeySpec(derived, "AES");
			// SecretKeySpec holds its own copy, so clearing the derived bytes leaves the key
			// usable.
			Arrays.fill(derived, (byte) 0);
			return key;
		} finally {
			// PBEKeySpec holds a copy of the password, so clearing it does not touch the caller's
			// array.
			spec.clearPassword();
		}
	}

	/**
	 * Returns the AES-GCM cipher, from the JDK's own provider when it is installed.
	 */
	private static Cipher newCipher() throws GeneralSecurityException {
		final Provider jdk = Security.getProvider(JDK_PROVIDER);
		return jdk != null ? Cipher.getInstance(CIPHER_ALGORITHM, jdk) : Cipher.getInstance(CIPHER_ALGORITHM);
	}
}
