/*
 * Builds KeyStoreProxy objects that wrap a java.security.KeyStore with lazy loading, saving,
 * closing, deletion and refresh checks for several kinds of key database. A caller picks a creator
 * from one of the four static factory methods and calls create with a descriptor and a create
 * flag. The returned proxy loads the store on the first getKeyStore call and again on each reload.
 * File-backed proxies read and write the descriptor's file, spot outside changes through a
 * modification tracker, and map low-level exceptions to KeyManagerException reasons. Proxies
 * without a file report a refresh only after setHasChanged(true), and the PKCS11 ones log out of,
 * add or remove providers in the JVM-wide Security list.
 */
package com.ibm.gsk.ikeyman.keystore;

import com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl;
import com.ibm.gsk.ikeyman.error.CancelledException;
import com.ibm.gsk.ikeyman.error.InternalKeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.io.BlankPKCS12File;
import com.ibm.gsk.ikeyman.io.FileModificationTracker;
import com.ibm.gsk.ikeyman.io.LockedFileOutputStream;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.CMSDatabaseDescriptor;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.DatabaseDescriptor;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.PKCS11ImplDatabaseDescriptorConfig;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.PKCS11ImplDatabaseDescriptorDirect;
import com.ibm.gsk.ikeyman.util.KeymanSettings;
import com.ibm.security.cmskeystore.CMSLoadParameter;
import com.ibm.security.cmskeystore.CMSLoadStoreParameterFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;

public class KeyStoreProxyCreatorFactory {
	/**
	 * Provider name used two ways: with "-" and a token label appended to look up an already
	 * registered per-token provider, and on its own as the name removed before a new provider is
	 * installed.
	 */
	public static final String PKCS11_PROVIDER = "IBMPKCS11Impl";
	/**
	 * Keystore type requested from PKCS11 providers when the descriptor names no driver library.
	 */
	public static final String PKCS11_KEYSTORE_TYPE = "PKCS11IMPLKS";

	/**
	 * Selects the system store; MSCapiKeyStoreCreater appends the constant's name to BASE_KS_NAME,
	 * so MY gives the keystore type "Windows-MY".
	 */
	public enum MSCapiType {
		ROOT, MY
	}
	
	/**
	 * The keyStoreType given here is passed to KeyStore.getInstance on every create call, whatever
	 * the descriptor's type; the descriptor's type only chooses the proxy class.
	 */
	public static KeyStoreProxyCreator<DatabaseDescriptor> newFileKeyStoreCreater(String keyStoreType) {
		return new FileKeyStoreCreater(keyStoreType);
	}

	public static KeyStoreProxyCreator<PKCS11ImplDatabaseDescriptorConfig> newPKCS11ImplKeyStoreCreater() {
		return new PKCS11ImplKeyStoreCreater();
	}
	
	public static KeyStoreProxyCreator<DatabaseDescriptor> newMSCapiKeyStoreCreater(MSCapiType type) {
		return new MSCapiKeyStoreCreater(type);
	}

	public static KeyStoreProxyCreator<PKCS11ImplDatabaseDescriptorDirect> newPKCS11ImplDirectKeyStoreCreater() {
		return new PKCS11ImplDirectKeyStoreCreater();
	}

	/**
	 * getKeyStore loads at most once, reload always loads again, and needsRefresh tells the caller
	 * whether the backing store changed since the last load.
	 */
	public static interface KeyStoreProxy <T extends DatabaseDescriptor> {
		public KeyStore getKeyStore() throws KeyManagerException, CancelledException;
		public KeyStore reload() throws KeyManagerException, CancelledException;
		public void save(T descriptor) throws KeyManagerException;
		public void close() throws KeyManagerException;
		public void delete() throws KeyManagerException;
		public boolean needsRefresh();
		public void setHasChanged(boolean hasChanged);
	}

	public static interface KeyStoreProxyCreator <T extends DatabaseDescriptor> {
		/**
		 * When create is true the proxy starts a new, empty store instead of reading an existing
		 * one. The proxy is returned as a raw type, so its save parameter is not checked against
		 * T.
		 */
		public KeyStoreProxy create(T descriptor, boolean create) throws KeyManagerException, CancelledException;
	}

	/**
	 * Holds the state shared by every proxy; subclasses supply load, which must leave keyStore
	 * filled from the descriptor.
	 */
	private static abstract class AbstractKeyStoreProxy <T extends DatabaseDescriptor> implements KeyStoreProxy<T> {
		protected KeyStore keyStore;
		protected T descriptor;
		protected boolean create;
		/**
		 * Set only after load returns normally, so a failed load leaves it false and the next
		 * getKeyStore call tries again.
		 */
		private boolean isLoaded = false;
		/**
		 * Written through setHasChanged; among the classes here, only FileLessKeyStoreProxy reads
		 * it.
		 */
		protected boolean hasChanged = false;

		/**
		 * Nothing is read here; the first getKeyStore call does the loading.
		 */
		public AbstractKeyStoreProxy(KeyStore keyStore, T descriptor, boolean create) throws KeyManagerException, CancelledException {
			this.keyStore = keyStore;
			this.descriptor = descriptor;
			this.create = create;
		}

		@Override
		public KeyStore getKeyStore() throws KeyManagerException, CancelledException {
			if (!isLoaded) {
				load();
				isLoaded = true;
			}
			return keyStore;
		}

		@Override
		public KeyStore reload() throws KeyManagerException, CancelledException {
			// Clearing create means that a reload of a store first opened with create=true reads
			// the existing data instead of building another empty store.
			create = false;
			load();
			isLoaded = true;
			return keyStore;
		}

		@Override
		public void setHasChanged(boolean hasChanged) {
			this.hasChanged = hasChanged;
	  	}

		protected abstract void load() throws KeyManagerException, CancelledException;
	}

	/**
	 * Proxy for stores kept in a single file named by the descriptor; subclasses change only how
	 * bytes are read and written, through performLoad and performSave.
	 */
	private static class FileKeyStoreProxy <T extends DatabaseDescriptor> extends AbstractKeyStoreProxy<T> {
		/**
		 * Keyed on the descriptor's file name; load marks the load time in it and needsRefresh
		 * asks it whether the file has changed since then.
		 */
		private final FileModificationTracker tracker;

		public FileKeyStoreProxy(KeyStore keyStore, T descriptor, boolean create) throws KeyManagerException, CancelledException {
			super(keyStore, descriptor, create);
			this.tracker = new FileModificationTracker(descriptor.getFileNameString());
		}

		@Override
		protected void load() throws KeyManagerException, CancelledException {
			// The tracker is marked before the file is opened, so a failed load still counts as a
			// load for needsRefresh.
			tracker.loaded();
			
			InputStream in = null;
			try {
				// With create set no file is opened and a null stream reaches KeyStore.load, which
				// by the KeyStore contract starts an empty store.
				if (create) {
					in = null; // database files only loaded if not creating
				} else {
					in = new FileInputStream(descriptor.getFileNameString());
				}
				performLoad(in, create);
			} catch (FileNotFoundException e) {
				throw new KeyManagerException(KeyManagerException.ExceptionReason.INPUT_FILE_NOT_FOUND, e, descriptor.getFileName().toString());
			} catch (NoSuchAlgorithmException e) {
				throw new KeyManagerException(KeyManagerException.ExceptionReason.NO_SUCH_ALGORITHM, e, e.getMessage());
			} catch (CertificateException e) {
				throw new KeyManagerException(KeyManagerException.ExceptionReason.CERTIFICATE_LOAD_ERROR, e);
			} catch (IOException e) {
				// Reasons are chosen from the message text in order: "Illegal key size"
				// (case-sensitive), then "locked", then "incorrect" or "unable to verify mac"
				// (case-insensitive). For example "Keystore is LOCKED" gives DATABASE_LOCKED and
				// "Password incorrect" gives INVALID_PASSWORD.
				if (e.getMessage() != null) {
					if (e.getMessage().contains("Illegal key size")) {
						throw new KeyManagerException(KeyManagerException.ExceptionReason.RESTRICTED_POLICY_FILES, e);
					} else if (e.getMessage().toLowerCase().contains("locked")) {
						throw new KeyManagerException(KeyManagerException.ExceptionReason.DATABASE_LOCKED, e);
					} else if (e.getMessage().toLowerCase().contains("incorrect") || e.getMessage().toLowerCase().contains("unable to verify mac")) {
						throw new KeyManagerException(KeyManagerException.ExceptionReason.INVALID_PASSWORD, e, descriptor.getType().toString());
					} else {
						throw new KeyManagerException(KeyManagerException.ExceptionReason.IO_ERROR_MSG, e, e.getMessage());
					}
				} else {
					throw new KeyManagerException(KeyManagerException.ExceptionReason.IO_ERROR, e);
				}
			} catch (CancelledException e) {
				// pass cancellation on unchanged
				throw e;
			} catch (RuntimeException e) {
				// The inner exception's reason and details are reused, but the RuntimeException is
				// kept as the cause so its stack trace is not lost.
				if (e.getCause() != null && e.getCause() instanceof KeyManagerException) {
					// Some RuntimeExceptions are wrapping KeyManagerExceptions - extract the KeyManagerException
					KeyManagerException cause = (KeyManagerException) e.getCause();
					throw new KeyManagerException(cause.getReason(), e, cause.getDetails());
				} else {
					throw new KeyManagerException(KeyManagerException.ExceptionReason.KEY_STORE_LOAD_ERROR, e, e.getLocalizedMessage());
				}
			} finally {
				// An exception thrown while closing replaces any exception already leaving the try
				// block.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						throw new KeyManagerException(KeyManagerException.ExceptionReason.IO_ERROR, e);
					}
				}
			}
		}

		/**
		 * Default loading feeds the stream straight to the KeyStore with the descriptor's
		 * password. Subclasses override it to read the bytes or try passwords differently.
		 */
		protected void performLoad(InputStream in, boolean create) throws NoSuchAlgorithmException, CertificateException, IOException, KeyManagerException, CancelledException {
			keyStore.load(in, descriptor.getPassword(true, create).toCharArray());
		}

		@Override
		public boolean needsRefresh() {
			return tracker.needsRefresh();
		}

		@Override
		public void save(T descriptor) throws KeyManagerException {
			// performSave does the writing and this method only maps its checked exceptions to
			// KeyManagerException reasons.
			try {
				performSave(descriptor);
			} catch (FileNotFoundException e) {
				// Splits a FileNotFoundException in two: if the target directory exists the file
				// itself could not be written, otherwise the path could not be created.
				if (new File(descriptor.getFileName().getDirectory()).exists()) {
					// write-locked file - whole directory exists, but just can't write the file for some reason (e.g. permissions)
					throw new KeyManagerException(KeyManagerException.ExceptionReason.NO_WRITE_PERMISSION, e, descriptor.getFileNameString());
				} else {
					// General issue saving file
					throw new KeyManagerException(KeyManagerException.ExceptionReason.OUTPUT_FILE_CREATION_ERROR, e, descriptor.getFileNameString());
				}
			} catch (KeyStoreException e) {
				// KeyStore.store raises KeyStoreException when the store was never loaded, so this
				// maps to an internal error and not to a user-facing one.
				throw new InternalKeyManagerException(KeyManagerException.ExceptionReason.UNINITIALISED_KEY_STORE, e);
			} catch (NoSuchAlgorithmException e) {
				throw new KeyManagerException(KeyManagerException.ExceptionReason.NO_SUCH_ALGORITHM, e, e.getMessage());
			} catch (CertificateException e) {
				throw new KeyManagerException(KeyManagerException.ExceptionReason.CERTIFICATE_STORE_ERROR, e);
			} catch (IOException e) {
				throw new KeyManagerException(KeyManagerException.ExceptionReason.IO_ERROR, e);
			}
		}

		protected void performSave(T descriptor) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, KeyManagerException {
			// The stream is closed only after store returns, so the whole store is written before
			// the file is released.
			OutputStream outputStream = new LockedFileOutputStream(descriptor.getFileNameString());
			keyStore.store(outputStream, descriptor.getPassword().toCharArray());
			outputStream.close();
		}

		/**
		 * Nothing stays open between calls, because load closes its input stream itself.
		 */
		@Override public void close() {}

		@Override
		public void delete() throws KeyManagerException {
			File tempFile = new File(descriptor.getFileNameString());
			// File.delete reports failure by returning false and does not throw, so false is
			// turned into DELETION_FAILED with the path.
			if (!tempFile.delete()) {
				throw new KeyManagerException(KeyManagerException.ExceptionReason.DELETION_FAILED, tempFile.toString());
			}
		}

	}
	
	/**
	 * Chooses the proxy class from the descriptor's type, and makes a fresh KeyStore instance for
	 * each create call.
	 */
	private static class FileKeyStoreCreater implements KeyStoreProxyCreator<DatabaseDescriptor> {
		private final String keyStoreType;

		public FileKeyStoreCreater(String keyStoreType) {
			this.keyStoreType = keyStoreType;
		}

		@Override
			public KeyStoreProxy create(DatabaseDescriptor descriptor, boolean create) throws KeyManagerException, CancelledException {
				try {
					// An unknown keystore type fails here, before any proxy or tracker is made.
					KeyStore keyStore = KeyStore.getInstance(keyStoreType);
					switch(descriptor.getType()) {
						case CMS:
							// Descriptors of type CMS must be CMSDatabaseDescriptor instances,
							// because this cast is not checked first.
							return new CMSKeyStoreProxy(keyStore, (CMSDatabaseDescriptor) descriptor, create);
						case PKCS12:
							return new PKCS12KeyStoreProxy(keyStore, descriptor, create);
						default:
							// Every other type uses the plain stream-based load and save.
							return new FileKeyStoreProxy(keyStore, descriptor, create);
					}
				} catch (KeyStoreException e) {
					throw new KeyManagerException(KeyManagerException.ExceptionReason.KEY_STORE_TYPE_NOT_FOUND, e, keyStoreType);
				}
			}
	}

	/**
	 * For loading and saving CMS files.
	 */
	private static class CMSKeyStoreProxy extends FileKeyStoreProxy<CMSDatabaseDescriptor> {
		public CMSKeyStoreProxy(KeyStore keyStore, CMSDatabaseDescriptor descriptor, boolean create) throws KeyManagerException, CancelledException {
			super(keyStore, descriptor, create);
		}

		@Override
		protected void performLoad(InputStream in, boolean create) throws NoSuchAlgorithmException, CertificateException, IOException, KeyManagerException, CancelledException {
			byte[] inputBuffer;
			if (in == null) {
				inputBuffer = null;
			} else {
				// The whole file goes into a buffer so that each load attempt can read it from the
				// start; a stream could be read only once.
				inputBuffer = new byte[in.available()];
				in.read(inputBuffer);
			}
			
			// Try to load the keystore without a password or with the DefaultCMSPassword, without prompting for one
			String password = descriptor.getPassword(false, create);
			// Each attempt returns at once on success; only when all of them fail, or a password
			// was already known, does control reach the descriptor-password load below.
			if (password == null) { // don't load if password was provided by user
				// Try to open it without a password, unless creating while CMSPasswordRequired is set
				if ((!create || !KeymanSettings.Setting.CMSPasswordRequired.getBoolean()) && loadWithPassword(inputBuffer, KeymanSettings.PASSWORDLESS_CMS_PASSWORD)) return;

				// Now try with the default CMS password
				if (KeymanSettings.Setting.DefaultCMSPassword.getString() != null && loadWithPassword(inputBuffer, KeymanSettings.Setting.DefaultCMSPassword.getString())) return;
			}

			// now try with the password in the descriptor
			super.performLoad(inputBuffer == null ? null : new ByteArrayInputStream(inputBuffer), create);
			
			// finally, load using a CMS load parameter to capture the password expiry
			CMSLoadParameter param = (CMSLoadParameter) CMSLoadStoreParameterFactory.newCMSLoadParameter(create ? null : new File(descriptor.getFileNameString()), new KeyStore.PasswordProtection(descriptor.getPassword().toCharArray()));
			// Loads the store again, replacing what the stream load put in it, this time through a
			// CMS parameter that gives the file (null when creating) and exposes the password
			// expiry.
			keyStore.load(param);
			// A newly created store has no stored expiry to read, so the descriptor keeps its own
			// value.
			if(!create) {
				descriptor.setPasswordExpiryTimeSinceEpoch(param.getPasswordExpiry());
			}
		}

		/**
		 * Returns false only for an IOException, which is taken to mean the password did not fit.
		 * Algorithm and certificate errors still propagate. On success the descriptor keeps the
		 * password and is marked protected unless it was the passwordless value.
		 */
		private boolean loadWithPassword(byte[] inputBytes, String password) throws NoSuchAlgorithmException, CertificateException {
			try {
				keyStore.load(inputBytes == null ? null : new ByteArrayInputStream(inputBytes), password.toCharArray());
				descriptor.setPassword(password);
				descriptor.setPasswordProtected(!password.equals(KeymanSettings.PASSWORDLESS_CMS_PASSWORD));
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected void performSave(CMSDatabaseDescriptor descriptor) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
			// CMS files are written through a store parameter carrying the file, password, stash
			// flag and expiry, not through the locked stream the base class uses.
			KeyStore.ProtectionParameter protect = new KeyStore.PasswordProtection(descriptor.getPassword().toCharArray());
			KeyStore.LoadStoreParameter params = CMSLoadStoreParameterFactory.newCMSStoreParameter(new File(descriptor.getFileNameString()), protect, descriptor.isUseStash(), descriptor.getPasswordExpiryTime());
			keyStore.store(params);
		}
	}

	/**
	 * For loading and saving PKCS12 files.
	 */
	private static class PKCS12KeyStoreProxy extends FileKeyStoreProxy<DatabaseDescriptor> {
		public PKCS12KeyStoreProxy(KeyStore keyStore, DatabaseDescriptor descriptor, boolean create) throws KeyManagerException, CancelledException {
			super(keyStore, descriptor, create);
		}

		@Override
		protected void performSave(DatabaseDescriptor descriptor) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, KeyManagerException {
			// A store with no entries is written by BlankPKCS12File with the same password and
			// path; a store with one or more entries goes through the base class stream save.
			if (keyStore.size() == 0) {
				BlankPKCS12File file = new BlankPKCS12File();
				file.store(descriptor.getPassword().toCharArray(), descriptor.getFileNameString()); // an empty keystore is written as a blank PKCS12 file
			} else {
				super.performSave(descriptor);
			}
		}
	}
	
	/**
	 * For stores with no file to watch: needsRefresh is a one-shot flag. After setHasChanged(true)
	 * the first needsRefresh returns true and clears it, so a second call returns false.
	 */
	private static abstract class FileLessKeyStoreProxy <D extends DatabaseDescriptor> extends AbstractKeyStoreProxy<D> {
		public FileLessKeyStoreProxy(KeyStore keyStore, D descriptor, boolean create) throws KeyManagerException, CancelledException {
			super(keyStore, descriptor, create); 
		}

		@Override
		public boolean needsRefresh() {
			if (hasChanged) {
				hasChanged = false;
				return true;
			}
			return false;
		}
	}

	/**
	 * Proxy over a PKCS11 token reached through a registered provider; the token can be opened but
	 * not created, saved or deleted.
	 */
	private static class PKCS11ImplKeyStoreProxy extends FileLessKeyStoreProxy<PKCS11ImplDatabaseDescriptorConfig> {
		/**
		 * True when the creater installed the provider itself; close then removes that provider
		 * from Security as well as logging out.
		 */
		private final boolean tempProv;
		public PKCS11ImplKeyStoreProxy(KeyStore keyStore, PKCS11ImplDatabaseDescriptorConfig descriptor, boolean create, boolean tempProv) throws KeyManagerException, CancelledException {
			super(keyStore, descriptor, create);
			this.tempProv = tempProv;
		}

		@Override
		protected void load() throws KeyManagerException, CancelledException {
			// A token cannot be created through this proxy, so create=true is refused as an
			// internal error before any provider call.
			if (create) {
				throw new InternalKeyManagerException(KeyManagerException.ExceptionReason.INVALID_ARGUMENT, "loadKeyStore:create");
			}

			try {
				// There is no stream to read; the descriptor's password is the only input to the
				// provider's load.
				keyStore.load(null, descriptor.getPassword(true, create).toCharArray());
			} catch (NoSuchAlgorithmException e) {
				throw new KeyManagerException(KeyManagerException.ExceptionReason.NO_SUCH_ALGORITHM, e, e.getMessage());
			} catch (CertificateException e) {
				throw new KeyManagerException(KeyManagerException.ExceptionReason.CERTIFICATE_LOAD_ERROR, e);
			} catch (IOException e) {
				// Matched case-insensitively here, unlike the case-sensitive checks in the other
				// token proxies.
				if (e.getMessage() != null && e.getMessage().toLowerCase().contains("pin is incorrect")) {
					throw new KeyManagerException(KeyManagerException.ExceptionReason.INVALID_PIN, e);
				} else {
					throw new KeyManagerException(KeyManagerException.ExceptionReason.IO_ERROR, e);
				}
			}
		}

		@Override
		public KeyStore reload() throws KeyManagerException, CancelledException {
			// Logging out first means the load below starts a new session with the password. When
			// tempProv is set the provider is also removed, so the keystore must still work once
			// its provider is out of the Security list.
			close();
			return super.reload();
		}

		@Override
		public void save(PKCS11ImplDatabaseDescriptorConfig descriptor) throws KeyManagerException {
			// not implemented
		}

		@Override public void close() throws KeyManagerException {
			try {
				// The provider is found by the descriptor's provider name. If a provider of
				// another class holds that name, the cast fails and is reported as
				// KEYSTORE_CLOSE_ERROR by the catch below.
				IBMPKCS11Impl p11Provider = (IBMPKCS11Impl) Security.getProvider(descriptor.getProvider());
				if (p11Provider != null) {
					p11Provider.logout();
					if (tempProv) {
						Security.removeProvider(p11Provider.getName());
					}
				}
			} catch (Exception e) {
				throw new KeyManagerException(KeyManagerException.ExceptionReason.KEYSTORE_CLOSE_ERROR, e);
			}
		}

		@Override public void delete() throws KeyManagerException {
			throw new InternalKeyManagerException(KeyManagerException.ExceptionReason.INVALID_OPERATION, "PKCS11ImplKeyStoreProxy.delete");
		}
	}

	/**
	 * Builds a PKCS11 token proxy, either from a registered provider or from a provider configured
	 * here from the driver path and token label.
	 */
	private static class PKCS11ImplKeyStoreCreater implements KeyStoreProxyCreator<PKCS11ImplDatabaseDescriptorConfig> {
		@Override
		public KeyStoreProxy create(PKCS11ImplDatabaseDescriptorConfig descriptor, boolean create) throws KeyManagerException, CancelledException {
			String p11Driver = descriptor.getFileNameString();
			String tokenLabel = descriptor.getTokenLabel();
			String providerName = "";
			
			// An empty driver path means a provider named PKCS11_PROVIDER plus "-" plus the label
			// must already be registered. For label "tok1" that is "IBMPKCS11Impl-tok1". The proxy
			// gets tempProv false, so close never removes it.
			if (p11Driver.equals("")) {
				providerName = PKCS11_PROVIDER  + "-" +tokenLabel;
				try {
					KeyStore keyStore = KeyStore.getInstance(PKCS11_KEYSTORE_TYPE, providerName);
					return new PKCS11ImplKeyStoreProxy(keyStore, descriptor, create, false);
				} catch (KeyStoreException e) {
					throw new KeyManagerException(KeyManagerException.ExceptionReason.KEY_STORE_TYPE_NOT_FOUND, e, PKCS11_KEYSTORE_TYPE);
				} catch (NoSuchProviderException e) {
					throw new KeyManagerException(KeyManagerException.ExceptionReason.NO_SUCH_PROVIDER, e, providerName);
            	} 
			} else {
			    try {
			        // Writes the provider configuration in memory: driver library, provider name
			        // and token label taken from the descriptor, plus an attribute block for
			        // private-key objects.
			        CharArrayWriter cw = new CharArrayWriter(1024);
			        BufferedWriter bw = new BufferedWriter(cw);
			        PrintWriter pw = new PrintWriter(bw);
					pw.printf("library = %s\n", p11Driver);
					pw.printf("name = %s\n", tokenLabel);
					pw.printf("tokenlabel = %s\n",  tokenLabel);
					pw.printf("attributes(*,CKO_PRIVATE_KEY,*) = {\n    CKA_PRIVATE = true\n    CKA_TOKEN = true\n}\n");
					pw.flush();
			        BufferedReader br = new BufferedReader(new StringReader(cw.toString()));
					Provider p11withLabel = new IBMPKCS11Impl(br);
					Provider existingProvider = null;
					 // Any provider already registered under the plain PKCS11_PROVIDER name is
					 // taken out while the new provider is added, and put back after the keystore
					 // is obtained.
					 if ((existingProvider = Security.getProvider(PKCS11_PROVIDER)) != null) {
			        	    Security.removeProvider(PKCS11_PROVIDER);
			        	 }
			         // Security.addProvider appends at the lowest priority and does nothing if a
			         // provider with the same name is already installed.
			         Security.addProvider(p11withLabel);
			         providerName = p11withLabel.getName();
			         // The keystore is bound to the provider object itself, not looked up by name.
			         KeyStore keyStore = KeyStore.getInstance(PKCS11_KEYSTORE_TYPE, p11withLabel);
			         if (existingProvider != null) {
			             Security.addProvider(existingProvider);
			         }
			         // tempProv is true, so closing this proxy removes the provider added above.
			         return new PKCS11ImplKeyStoreProxy(keyStore, descriptor, create, true);
				} catch (KeyStoreException e) {
					throw new KeyManagerException(KeyManagerException.ExceptionReason.KEY_STORE_TYPE_NOT_FOUND, e, PKCS11_KEYSTORE_TYPE);
				} catch (NoSuchProviderException e) {
					throw new KeyManagerException(KeyManagerException.ExceptionReason.NO_SUCH_PROVIDER, e, providerName);
				} catch (Exception e) {
					e.printStackTrace();
					throw new KeyManagerException(KeyManagerException.ExceptionReason.NO_SUCH_PROVIDER, e, providerName);
				}
			}
		}
	}

	/**
	 * Read-only proxy over a system certificate store; it has no password, file or save support.
	 */
	private static class MSCapiKeyStoreProxy extends FileLessKeyStoreProxy<DatabaseDescriptor> {
		public MSCapiKeyStoreProxy(KeyStore keyStore, DatabaseDescriptor descriptor, boolean create) throws KeyManagerException, CancelledException {
			super(keyStore, descriptor, create); 
		}

		@Override
		protected void load() throws KeyManagerException {
			if (create) {
				throw new InternalKeyManagerException(KeyManagerException.ExceptionReason.INVALID_ARGUMENT, "loadKeyStore:create");
			}

			try {
				// Both arguments are null because the provider reads the system store itself.
				keyStore.load(null, null);
			} catch (NoSuchAlgorithmException e) {
				throw new KeyManagerException(KeyManagerException.ExceptionReason.NO_SUCH_ALGORITHM, e, e.getMessage());
			} catch (CertificateException e) {
				throw new KeyManagerException(KeyManagerException.ExceptionReason.CERTIFICATE_LOAD_ERROR, e);
			} catch (IOException e) {
				// Message checks here are case-sensitive, so "pin is incorrect" in lower case
				// falls through to IO_ERROR.
				if (e.getMessage() != null && e.getMessage().contains("Invalid slot number")) {
					throw new KeyManagerException(KeyManagerException.ExceptionReason.INVALID_SLOT_NUMBER, e);
				} else if (e.getMessage() != null && e.getMessage().contains("Pin is incorrect")) {
					throw new KeyManagerException(KeyManagerException.ExceptionReason.INVALID_PIN, e);
				}else {
					throw new KeyManagerException(KeyManagerException.ExceptionReason.IO_ERROR, e);
				}
			}
		}

		/**
		 * Changes are not written anywhere by this proxy.
		 */
		@Override public void save(DatabaseDescriptor descriptor) throws KeyManagerException {} // not implemented

		/**
		 * There is no session or provider to release.
		 */
		@Override public void close() throws KeyManagerException {} // not implemented

		@Override
		public void delete() throws KeyManagerException {
			throw new InternalKeyManagerException(KeyManagerException.ExceptionReason.INVALID_OPERATION, "MSCapiEntryInterfaceImpl.delete");
		}
	}

	/**
	 * Builds proxies over the system store chosen by the MSCapiType passed in.
	 */
	private static class MSCapiKeyStoreCreater implements KeyStoreProxyCreator<DatabaseDescriptor> {
		private static final String PROVIDER = "SunMSCAPI";
		private static final String BASE_KS_NAME = "Windows-";
		private final MSCapiType type;

		public MSCapiKeyStoreCreater(MSCapiType type) {
			this.type = type;
		}

		@Override
		public KeyStoreProxy create(DatabaseDescriptor descriptor, boolean create) throws KeyManagerException, CancelledException {
			// The local variable hides the field. For ROOT this gives "Windows-ROOT", the name
			// used in the lookup and in the error message.
			String type = BASE_KS_NAME + this.type;
			try {
				// Both an unknown type and a missing provider are reported, each with its own
				// reason and name.
				KeyStore keyStore = KeyStore.getInstance(type, PROVIDER);
				return new MSCapiKeyStoreProxy(keyStore, descriptor, create);
			} catch (KeyStoreException e) {
				throw new KeyManagerException(KeyManagerException.ExceptionReason.KEY_STORE_TYPE_NOT_FOUND, e, type);
			} catch (NoSuchProviderException e) {
				throw new KeyManagerException(KeyManagerException.ExceptionReason.NO_SUCH_PROVIDER, e, PROVIDER);
			}
		}
	}

	/**
	 * Token proxy that makes its provider from a driver path and slot number on every load,
	 * instead of using a registered one.
	 */
	private static class PKCS11ImplDirectKeyStoreProxy extends FileLessKeyStoreProxy<PKCS11ImplDatabaseDescriptorDirect> {
		private static final String KEYSTORE_NAME = "PKCS11IMPLKS";
		private static final String FILE_NAME_DIVIDER = ":";

		public PKCS11ImplDirectKeyStoreProxy(PKCS11ImplDatabaseDescriptorDirect descriptor, boolean create) throws KeyManagerException, CancelledException {
			// No keystore exists yet; load makes it. getKeyStore always loads before returning, so
			// callers never get this null.
			super(null, descriptor, create);
		}

		@Override
		protected void load() throws KeyManagerException {
			// As with the other token proxies, only opening an existing token is supported.
			if (create) {
				throw new InternalKeyManagerException(KeyManagerException.ExceptionReason.INVALID_ARGUMENT, "loadKeyStore:create");
			}

			try {
				// A new provider is made on each load, so a reload never reuses the previous
				// session object.
				IBMPKCS11Impl pkcs11provider = new IBMPKCS11Impl();
				int slotNumber = descriptor.getSlotNumber();
				// The provider is started with "<driver>:<slot>", for example "/lib/p11.so" and
				// slot 2 give "/lib/p11.so:2", together with the descriptor's password.
				pkcs11provider.Init(descriptor.getFileNameString() + FILE_NAME_DIVIDER + slotNumber, descriptor.getPassword(true, create).toCharArray());

				// replace any installed provider of the same name
				if (Security.getProvider(PKCS11_PROVIDER) != null) {
					Security.removeProvider(PKCS11_PROVIDER);
				}
				// This provider stays registered after the proxy is closed; only the next load
				// replaces it.
				Security.addProvider(pkcs11provider);

				// keyStore is replaced on each load, so references from an earlier getKeyStore
				// call keep the old instance.
				keyStore = KeyStore.getInstance(KEYSTORE_NAME, pkcs11provider);
				// Null arguments are enough because Init already received the password.
				keyStore.load(null, null);
			} catch (KeyStoreException e) {
				throw new KeyManagerException(KeyManagerException.ExceptionReason.KEY_STORE_TYPE_NOT_FOUND, e, KEYSTORE_NAME);
			} catch (NoSuchAlgorithmException e) {
				throw new KeyManagerException(KeyManagerException.ExceptionReason.NO_SUCH_ALGORITHM, e, e.getMessage());
			} catch (CertificateException e) {
				throw new KeyManagerException(KeyManagerException.ExceptionReason.CERTIFICATE_LOAD_ERROR, e);
			} catch (IOException e) {
				if (e.getMessage() != null) {
					if (e.getMessage().contains("Invalid slot number")) {
						throw new KeyManagerException(KeyManagerException.ExceptionReason.INVALID_SLOT_NUMBER, e);
					} else if (e.getMessage().contains("Pin is incorrect")) {
						throw new KeyManagerException(KeyManagerException.ExceptionReason.INVALID_PIN, e);
					} else {
						throw new KeyManagerException(KeyManagerException.ExceptionReason.IO_ERROR_MSG, e, e.getMessage());
					}
				} else {
					throw new KeyManagerException(KeyManagerException.ExceptionReason.IO_ERROR, e);
				}
			}
		}

		@Override
		public void close() throws KeyManagerException {
			try {
				// Only logs out; unlike the config-based proxy it never removes the provider.
				IBMPKCS11Impl p11Provider = (IBMPKCS11Impl) Security.getProvider(descriptor.getProvider());
				if (p11Provider != null) {
					p11Provider.logout();
				}
			} catch (Exception e) {
				throw new KeyManagerException(KeyManagerException.ExceptionReason.KEYSTORE_CLOSE_ERROR, e);
			}
		}
	
		@Override public void delete() throws KeyManagerException {
			throw new InternalKeyManagerException(KeyManagerException.ExceptionReason.INVALID_OPERATION, "PKCS11ImplDirectKeyStoreProxy.delete");
		}

		@Override public void save(PKCS11ImplDatabaseDescriptorDirect descriptor) throws KeyManagerException {} // not implemented

		@Override
		public KeyStore reload() throws KeyManagerException, CancelledException {
			// Logging out before the load ends the old session; the load then installs a new
			// provider in its place.
			close();
			return super.reload();
		}
	}

	/**
	 * Unlike the other creaters it makes no KeyStore up front; the proxy builds one on its first
	 * load.
	 */
	private static class PKCS11ImplDirectKeyStoreCreater implements KeyStoreProxyCreator<PKCS11ImplDatabaseDescriptorDirect> {
		@Override
		public KeyStoreProxy create(PKCS11ImplDatabaseDescriptorDirect descriptor, boolean create) throws KeyManagerException, CancelledException {
			return new PKCS11ImplDirectKeyStoreProxy(descriptor, create);
		}
	}
}
