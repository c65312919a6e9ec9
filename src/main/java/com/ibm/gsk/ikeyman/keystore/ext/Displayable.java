package com.ibm.gsk.ikeyman.keystore.ext;

import com.ibm.gsk.ikeyman.error.KeyManagerException;

/**
 * Something in a key database that a view can show: in one line through toString(), or in full
 * as a tree of named values.
 */
public interface Displayable {
	/**
	 * @return the details, as a tree of named values
	 * @throws KeyManagerException if the details cannot be read
	 */
	public KeymanTree toTree() throws KeyManagerException;
}
