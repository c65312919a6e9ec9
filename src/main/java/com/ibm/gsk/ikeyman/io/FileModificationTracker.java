package com.ibm.gsk.ikeyman.io;

import java.io.File;

/**
 * Tells whether a file was changed on disk since it was last read, so that a key database held in
 * memory can be read again when another program has written it.
 * <p>
 * The file's state is its existence, its length and the time of its last modification. A change
 * of any of them counts as a modification.
 * </p>
 */
public class FileModificationTracker {
	private final File file;

	/**
	 * Whether the state below was recorded by loaded().
	 */
	private boolean isLoaded = false;
	/**
	 * These three fields are meaningful only once isLoaded is true.
	 */
	private boolean existed;
	private long length;
	private long lastModified;

	/**
	 * Creates a tracker for a file. Nothing is recorded until loaded() is called.
	 *
	 * @param fileName the name of the file to watch
	 */
	public FileModificationTracker(String fileName) {
		this.file = new File(fileName);
	}

	/**
	 * Records the file's current state. Call it just before the file is read, so that a change
	 * made while it is being read is still seen by needsRefresh().
	 */
	public void loaded() {
		existed = file.exists();
		// For a missing file, both length() and lastModified() return 0.
		length = file.length();
		lastModified = file.lastModified();
		isLoaded = true;
	}

	/**
	 * Tells whether the file differs from the state recorded by the last loaded() call. Before
	 * the first loaded() call nothing has been read, so nothing needs reading again and the answer
	 * is false.
	 *
	 * @return true if the file was created, deleted or modified since loaded() was last called
	 */
	public boolean needsRefresh() {
		if (!isLoaded) {
			return false;
		}
		// Values are compared for equality, not order, so a file replaced by one with an older
		// time also counts as modified.
		return file.exists() != existed || file.length() != length || file.lastModified() != lastModified;
	}
}
