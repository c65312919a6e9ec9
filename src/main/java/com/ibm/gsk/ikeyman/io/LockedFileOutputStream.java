package com.ibm.gsk.ikeyman.io;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Writes a file while holding an exclusive lock on it, so that two programs saving the same key
 * database at the same time cannot mix their contents.
 * <p>
 * The file is opened without being emptied, then locked, and only emptied once the lock is held:
 * a file that another program has locked is left as it is. The lock is released when the stream
 * is closed.
 * </p>
 */
public class LockedFileOutputStream extends OutputStream {
	private final FileOutputStream out;
	private final FileLock lock;

	/**
	 * Opens a file for writing, creating it if it does not exist, and locks it. The old contents
	 * are replaced by what is written.
	 *
	 * @param fileName the name of the file
	 * @throws FileNotFoundException if the file cannot be opened for writing, for example because
	 *         its directory does not exist or it may not be written
	 * @throws KeyManagerException DATABASE_LOCKED if another program holds a lock on the file
	 * @throws IOException if the file cannot be locked or emptied for another reason
	 */
	public LockedFileOutputStream(String fileName) throws IOException, KeyManagerException {
		// Append mode opens the file without truncating it; it is emptied below once locked.
		out = new FileOutputStream(fileName, true);
		// This stays null until the lock is held, so the cleanup below releases only a lock taken
		// here.
		FileLock acquired = null;
		try {
			try {
				// tryLock does not wait: it returns null when another program holds a lock.
				acquired = out.getChannel().tryLock();
			} catch (OverlappingFileLockException e) {
				// This program already holds a lock on the file through another stream.
				acquired = null;
			}
			if (acquired == null) {
				throw new KeyManagerException(ExceptionReason.DATABASE_LOCKED, fileName);
			}
			// In append mode, writes go to the end of the file, which is position 0 after this
			// truncation.
			out.getChannel().truncate(0);
		} catch (IOException | KeyManagerException | RuntimeException e) {
			if (acquired != null) {
				acquired.release();
			}
			out.close();
			throw e;
		}
		// The lock is assigned only once the file is locked and emptied.
		lock = acquired;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// The bulk write is passed on whole rather than byte by byte, as OutputStream's default
		// would do.
		out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	/**
	 * Releases the lock and closes the file. Closing a closed stream does nothing.
	 */
	@Override
	public void close() throws IOException {
		try {
			// The lock is no longer valid once released or once its channel is closed, so a second
			// close does not release it again.
			if (lock.isValid()) {
				lock.release();
			}
		} finally {
			out.close();
		}
	}
}
