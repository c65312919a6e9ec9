package com.ibm.gsk.ikeyman.util;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;

/**
 * Restricts the access to files the tool writes (key databases, stash files, extracted keys
 * and certificates) to their owner.
 */
public final class FilePermissions {
	private FilePermissions() {
	}

	/**
	 * Restricts the access to a file to its owner, as for setFilePermissions(File).
	 *
	 * @param fileName the name of the file
	 * @throws KeyManagerException if the permissions of an existing file cannot be changed
	 */
	public static void setFilePermissions(String fileName) throws KeyManagerException {
		setFilePermissions(new File(fileName));
	}

	/**
	 * Restricts the access to a file to its owner: on a POSIX file system the permissions become
	 * read and write for the owner only (rw-------). On other file systems read and write access
	 * is taken from everyone but the owner, as far as the file system allows it. A file that does
	 * not exist, or a directory, is left alone, so this can be called after an operation that may
	 * not have written its file.
	 *
	 * @param file the file
	 * @throws KeyManagerException if the permissions of an existing file cannot be changed
	 */
	public static void setFilePermissions(File file) throws KeyManagerException {
		// isFile is false both for a missing file and for a directory, so both return quietly.
		if (!file.isFile()) {
			return;
		}

		// The view is null where the file system has no POSIX attributes.
		PosixFileAttributeView posixView = Files.getFileAttributeView(file.toPath(), PosixFileAttributeView.class);
		if (posixView != null) {
			try {
				// This replaces the whole permission set, so any group, other and execute bits are
				// cleared.
				posixView.setPermissions(EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
			} catch (IOException e) {
				// Some IOExceptions have no message, so the path is used instead.
				throw new KeyManagerException(ExceptionReason.IO_ERROR_MSG, e,
						e.getMessage() == null ? file.getPath() : e.getMessage());
			}
		} else {
			// The results are not checked: file systems without POSIX permissions often cannot
			// take the access away from others, and then the file keeps the access it has.
			file.setReadable(false, false);
			// The order matters: access is first taken from everyone, then given back to the
			// owner. The other way round would leave the owner without access.
			file.setReadable(true, true);
			file.setWritable(false, false);
			file.setWritable(true, true);
			file.setExecutable(false, false);
		}
	}
}
