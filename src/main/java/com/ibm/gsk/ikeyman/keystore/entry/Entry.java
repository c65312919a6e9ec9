package com.ibm.gsk.ikeyman.keystore.entry;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.io.CertificateWriter;
import com.ibm.gsk.ikeyman.keystore.ext.Displayable;

/**
 * An entry of a key database, known by its label. toString() gives the label.
 */
public interface Entry extends Displayable {
	/**
	 * @return the label
	 */
	public String getLabel();

	/**
	 * Changes the label of this object; an entry already stored keeps its label until it is
	 * stored again.
	 *
	 * @param label the new label
	 */
	public void setLabel(String label);

	/**
	 * Writes the entry to a file.
	 *
	 * @param fileName the file, replaced if it exists
	 * @param format the form to write in, or null for the form the kind of entry is usually
	 *            written in
	 * @throws KeyManagerException if the file cannot be written, or the kind of entry cannot be
	 *         written to a file
	 */
	public void extract(String fileName, CertificateWriter.OutputMode format) throws KeyManagerException;
}
