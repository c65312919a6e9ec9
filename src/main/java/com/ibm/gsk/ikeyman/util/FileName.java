package com.ibm.gsk.ikeyman.util;

import java.io.File;
import java.nio.file.InvalidPathException;

/**
 * A file name as the user gave it, with access to its parts. The extension is the part of the
 * last path element from its last '.', dot included, for example ".kdb" in "dir/key.kdb". A
 * name whose last element has no '.' after its first character has the empty extension "".
 * <p>
 * Two file names are equal when they denote the same absolute, normalised path.
 * </p>
 */
public class FileName {
	private static final char EXTENSION_SEPARATOR = '.';

	private String path;

	/**
	 * @param name the file name, with or without a directory; null is taken as the empty name
	 */
	public FileName(String name) {
		// Null becomes "" so every other method can use path without a null check.
		this.path = name == null ? "" : name; //$NON-NLS-1$
	}

	/**
	 * Copies a file name.
	 *
	 * @param name the file name to copy
	 */
	public FileName(FileName name) {
		this.path = name.path;
	}

	/**
	 * @return the last path element, for example "key.kdb" for "dir/key.kdb"
	 */
	public String getName() {
		return new File(path).getName();
	}

	/**
	 * @return the directory that holds the file: the directory given in the name, made absolute,
	 *         or the current directory if the name has none
	 */
	public String getDirectory() {
		File parent = new File(path).getAbsoluteFile().getParentFile();
		// The parent is null only when the absolute path is a root, which is then its own
		// directory.
		return parent == null ? new File(path).getAbsolutePath() : parent.getPath();
	}

	/**
	 * @return the extension with its leading '.', or "" if the name has none
	 */
	public String getFileExtension() {
		String name = getName();
		int index = name.lastIndexOf(EXTENSION_SEPARATOR);
		// The index must be above 0, so a leading dot is not an extension: ".profile" has "", and
		// "key.kdb" gives index 3 and ".kdb".
		return index > 0 ? name.substring(index) : ""; //$NON-NLS-1$
	}

	/**
	 * Replaces the extension of this name, or adds one if it has none.
	 *
	 * @param extension the new extension; a '.' is put in front if it has none, and null or ""
	 *            removes the extension
	 */
	public void setExtension(String extension) {
		String current = getFileExtension();
		// The extension is a suffix of the last element and so of the whole path; for example,
		// "dir/key.kdb" minus ".kdb" is "dir/key".
		String base = path.substring(0, path.length() - current.length());
		path = base + normaliseExtension(extension);
	}

	/**
	 * @param extension the new extension, as for setExtension(String)
	 * @return a new file name that is this one with the extension replaced; this one is unchanged
	 */
	public FileName substituteExtension(String extension) {
		FileName result = new FileName(this);
		result.setExtension(extension);
		return result;
	}

	/**
	 * @param extension the new extension, as for setExtension(String)
	 * @return this name with the extension replaced, for example "key.sth" for "key.kdb" and
	 *         ".sth"; this one is unchanged
	 */
	public String changeExtension(String extension) {
		return substituteExtension(extension).toString();
	}

	/**
	 * @return the name as given, with any extension changes
	 */
	@Override
	public String toString() {
		return path;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FileName)) {
			return false;
		}
		// hashCode uses the same normalised file, so equal names always have equal hash codes.
		return getNormalisedFile().equals(((FileName) o).getNormalisedFile());
	}

	@Override
	public int hashCode() {
		return getNormalisedFile().hashCode();
	}

	private static String normaliseExtension(String extension) {
		if (extension == null || extension.length() == 0) {
			return ""; //$NON-NLS-1$
		}
		return extension.charAt(0) == EXTENSION_SEPARATOR ? extension : EXTENSION_SEPARATOR + extension;
	}

	/**
	 * The absolute path with "." and ".." elements resolved. The comparison of File follows the
	 * platform, so it ignores case where the file system does.
	 */
	private File getNormalisedFile() {
		File absolute = new File(path).getAbsoluteFile();
		try {
			// A path the platform cannot turn into a Path is compared by its absolute form,
			// unnormalised, instead of failing.
			return absolute.toPath().normalize().toFile();
		} catch (InvalidPathException e) {
			return absolute;
		}
	}
}
