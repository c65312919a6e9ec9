package com.ibm.security.x509;

/**
 * Signals that a set of general names cannot be encoded, e.g. because it is
 * empty while RFC 5280 asks for at least one name.
 */
public class GeneralNamesException extends Exception {

	/**
	 * Exception is Serializable; a fixed value keeps serialized forms readable as the class
	 * changes.
	 */
	private static final long serialVersionUID = 3186502640915786853L;

	/**
	 * @param message what went wrong
	 */
	public GeneralNamesException(String message) {
		super(message);
	}
}
