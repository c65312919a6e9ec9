package com.ibm.gsk.ikeyman.error;

import com.ibm.gsk.ikeyman.messages.Messages;

import java.text.MessageFormat;

/**
 * A failure that comes from a fault in the program rather than from the user's input or the
 * environment, such as a missing internal argument. Its message marks it as an internal error.
 */
public class InternalKeyManagerException extends KeyManagerException {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an internal error with no cause.
	 *
	 * @param reason why the operation failed
	 * @param details the values for the reason's text, in order
	 */
	public InternalKeyManagerException(ExceptionReason reason, Object... details) {
		super(reason, details);
	}

	/**
	 * Creates an internal error caused by another exception.
	 *
	 * @param reason why the operation failed
	 * @param cause the exception that caused the failure, or null
	 * @param details the values for the reason's text, in order
	 */
	public InternalKeyManagerException(ExceptionReason reason, Throwable cause, Object... details) {
		// The cause is kept for the stack trace only. The shown text comes from the reason and the
		// details, never from the cause.
		super(reason, cause, details);
	}

	/**
	 * @return the reason's text, marked as an internal error
	 */
	@Override
	public String getMessage() {
		// super.getMessage() already has the details filled in. The internal marker wraps that
		// whole text as argument {0}, and toString and getLocalizedMessage show the wrapped text
		// too.
		return MessageFormat.format(Messages.getString("Error.Internal"), super.getMessage()); //$NON-NLS-1$
	}
}
