package com.ibm.gsk.ikeyman.error;

import com.ibm.gsk.ikeyman.messages.Messages;

/**
 * Thrown when the user cancels an operation, for example by closing a password prompt. It is
 * not an error, so it is kept apart from KeyManagerException and callers can end the operation
 * quietly.
 */
public class CancelledException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with the message that the operation was cancelled.
	 */
	public CancelledException() {
		// This text is what the command line prints for a cancel. Being unchecked, the exception
		// passes through handlers and methods that declare no throws.
		super(Messages.getString("Error.Cancelled")); //$NON-NLS-1$
	}
}
