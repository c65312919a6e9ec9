package com.ibm.gsk.ikeyman.io;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.security.pkcs12.PFX;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

/**
 * A PKCS#12 file that holds no keys and no certificates, protected by a password.
 * <p>
 * The file is a version 3 PFX (RFC 7292) whose authenticated safe is empty, sealed with an HMAC
 * keyed from the password, so that a PKCS#12 key store opens it with that password and finds no
 * entries.
 * </p>
 */
public class BlankPKCS12File {
	/**
	 * The password-based cipher named to the PFX. An empty PFX encrypts nothing, so the cipher
	 * is never used; only the MAC protects the file.
	 */
	private static final String CIPHER = "PBEWithHmacSHA256AndAES_256"; //$NON-NLS-1$

	/**
	 * Writes the empty PKCS#12 file, replacing a file of the same name.
	 *
	 * @param password the password that protects the file
	 * @param fileName the name of the file
	 * @throws java.io.FileNotFoundException if the file cannot be opened for writing
	 * @throws NoSuchAlgorithmException if the digest of the MAC is not available
	 * @throws KeyManagerException DATABASE_LOCKED if another program holds a lock on the file, or
	 *         IO_ERROR_MSG if the file cannot be protected
	 * @throws IOException if the file cannot be written
	 */
	public void store(char[] password, String fileName) throws IOException, NoSuchAlgorithmException, KeyManagerException {
		PFX pfx = new PFX();
		try {
			// The PFX is protected before the file is opened. A failure here leaves an existing
			// file untouched, because opening the stream empties it.
			pfx.protect(CIPHER, password);
		} catch (NoSuchAlgorithmException e) {
			// The exception is rethrown as declared. This catch must come before the
			// GeneralSecurityException one, since that type is its superclass.
			throw e;
		} catch (GeneralSecurityException e) {
			throw new KeyManagerException(ExceptionReason.IO_ERROR_MSG, e, e.getMessage());
		}

		// This opens and locks the file, and empties it only once the lock is held.
		OutputStream out = new LockedFileOutputStream(fileName);
		try {
			pfx.encode(out);
		} finally {
			// Closing releases the lock even when encoding fails. A failed encode can leave a
			// partly written file.
			out.close();
		}
	}
}
