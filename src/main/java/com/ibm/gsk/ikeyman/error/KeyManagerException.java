package com.ibm.gsk.ikeyman.error;

import com.ibm.gsk.ikeyman.messages.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The error reported by every key management operation. Each exception carries a reason and a
 * list of details. The text shown to the user is the reason's text in the message file (key
 * "Error." followed by the reason name), with the details filled in as the arguments {0}, {1}
 * and so on. Details beyond the arguments that the text uses, such as one added later with
 * addDetail(), are appended in parentheses, so no detail is lost from the message.
 */
public class KeyManagerException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The prefix of the message keys of the reasons' texts.
	 */
	private static final String MESSAGE_KEY_PREFIX = "Error."; //$NON-NLS-1$

	/**
	 * Why an operation failed. The comment on each reason names the details its text expects,
	 * in order.
	 */
	public enum ExceptionReason {
		/** An object of a class could not be created. Details: the class name. */
		CANNOT_INSTANTIATE_OBJECT,
		/** A certificate could not be encoded. */
		CERTIFICATE_ENCODING_ERROR,
		/** A certificate could not be processed. */
		CERTIFICATE_ERROR,
		/** A certificate in a key database could not be loaded. */
		CERTIFICATE_LOAD_ERROR,
		/** Certificate data could not be parsed. */
		CERTIFICATE_PARSING_ERROR,
		/** A certificate could not be stored in a key database. */
		CERTIFICATE_STORE_ERROR,
		/** A class was not found. Details: the class name. */
		CLASS_NOT_FOUND,
		/** The key database is locked. */
		DATABASE_LOCKED,
		/** A key database file could not be deleted. Details: the file name. */
		DELETION_FAILED,
		/** DER data could not be encoded or decoded. */
		DER_ENCODING_ERROR,
		/** A file could not be deleted. Details: the file name. */
		FILE_DELETION_FAILED,
		/** An input file does not exist. Details: the file name. */
		INPUT_FILE_NOT_FOUND,
		/** The parameters of an algorithm are not valid. */
		INVALID_ALGORITHM_PARAMETERS,
		/** An internal argument is not valid. Details: a description of the argument. */
		INVALID_ARGUMENT,
		/** A database type name is not known. Details: the name, the accepted names. */
		INVALID_DATABASE_TYPE,
		/** A parameter does not apply to a database type. Details: the parameter, the type. */
		INVALID_DATABASE_TYPE_FOR_PARAMETER,
		/** A distinguished name is not valid. Details, optional: the name. */
		INVALID_DN,
		/** A list filter word is not known. Details: the word, the accepted words. */
		INVALID_LIST_FILTER,
		/** An operation is not allowed. Details: the operation. */
		INVALID_OPERATION,
		/** The password of a key database is not correct. Details: the database type. */
		INVALID_PASSWORD,
		/** The PFX option was given for a database that is not PKCS12. */
		INVALID_PFX_OPTION,
		/** The PIN of a cryptographic token is not correct. */
		INVALID_PIN,
		/** A subject alternative name is not valid. Details: the reason. */
		INVALID_SAN,
		/** A signature algorithm name is not known. Details: the name, the accepted names. */
		INVALID_SIGNATURE_ALGORITHM,
		/** The slot number of a cryptographic token is not valid. */
		INVALID_SLOT_NUMBER,
		/** An action is not supported for a database type. Details: the action, the type. */
		INVALID_TYPE_FOR_ACTION,
		/** An input or output operation failed. */
		IO_ERROR,
		/** An input or output operation failed. Details: the error text. */
		IO_ERROR_MSG,
		/** A key database could not be closed. */
		KEYSTORE_CLOSE_ERROR,
		/** A key store of a type could not be created. Details: the key store type. */
		KEY_STORE_INSTANTIATION_ERROR,
		/** A key database could not be loaded. Details: the error text. */
		KEY_STORE_LOAD_ERROR,
		/** A key store type is not available. Details: the key store type. */
		KEY_STORE_TYPE_NOT_FOUND,
		/** A class is not a security provider. Details: the class name. */
		NOT_A_PROVIDER,
		/** No signer certificates are known for a label. Details: the label, the list action. */
		NO_CA_CERT_FOR_LABEL,
		/** No certificate has a label. Details: the label. */
		NO_CERTIFICATE_FOR_LABEL,
		/** No cryptographic module was given. Details: the setting that can name one. */
		NO_CRYPTO_MODULE_SPECIFIED,
		/** No key has a label. Details: the label. */
		NO_KEY_FOR_LABEL,
		/** No certificate request has a label. Details: the label. */
		NO_REQUEST_FOR_LABEL,
		/** No source database was given. */
		NO_SOURCE_DATABASE_SPECIFIED,
		/** An algorithm is not available. Details: the algorithm or the error text. */
		NO_SUCH_ALGORITHM,
		/** A security provider is not available. Details: the provider name. */
		NO_SUCH_PROVIDER,
		/** No target database was given. */
		NO_TARGET_DATABASE_SPECIFIED,
		/** A file cannot be written. Details: the file name. */
		NO_WRITE_PERMISSION,
		/** An internal parameter is missing. Details: a description of the parameter. */
		NULL_PARAMETER,
		/** An internal object could not be created. */
		OBJECT_INSTANTIATION_ERROR,
		/** An output file could not be created. Details: the file name. */
		OUTPUT_FILE_CREATION_ERROR,
		/** An output file already exists. Details: the file name. */
		OUTPUT_FILE_EXISTS,
		/** An empty password was given. */
		PASSWORD_CANNOT_BE_NULL,
		/** A security provider is already installed. Details: the class name. */
		PROVIDER_ALREADY_INSTALLED,
		/** The key size is not allowed by the Java cryptography policy. */
		RESTRICTED_POLICY_FILES,
		/** Subject alternative names could not be encoded. */
		SAN_ENCODING_ERROR,
		/** A key store was used before it was loaded. */
		UNINITIALISED_KEY_STORE,
		/** A password prompt could not handle a request. */
		UNSUPPORTED_CALLBACK,
		/** A required parameter is missing. Details: the parameter or the choice of parameters. */
		MISSING_PARAMETER,
		/** A parameter is not valid for the command. Details: the parameter, and a conflicting one. */
		INVALID_PARAMETER,
		/** A parameter's value is refused. Details: the value, the accepted values, the parameter. */
		INVALID_PARAMETER_VALUE,
		/** A word on the command line is no parameter. Details: the word. */
		UNKNOWN_PARAMETER,
		/** A parameter has no value. Details: the parameter. */
		MISSING_PARAMETER_VALUE,
		/** A parameter is given twice. Details: the parameter. */
		DUPLICATE_PARAMETER,
		/** The first word is no object. Details: the word, the valid objects. */
		INVALID_OBJECT,
		/** The second word is no action of the object. Details: the word, the object, the valid actions. */
		INVALID_ACTION,
		/** The label is in use already. Details: the label. */
		DUPLICATE_LABEL,
		/** The certificate is in the database already. Details: the label it is stored under. */
		DUPLICATE_CERTIFICATE,
		/** The database has no default certificate. */
		NO_DEFAULT_CERTIFICATE,
		/** No request of the database matches the certificate. Details: the subject. */
		NO_REQUEST_FOR_CERTIFICATE
	}

	private final ExceptionReason reason;
	private final List<Object> details = new ArrayList<Object>();

	/**
	 * Creates an exception with no cause.
	 *
	 * @param reason why the operation failed
	 * @param details the values for the reason's text, in order
	 */
	public KeyManagerException(ExceptionReason reason, Object... details) {
		super();
		this.reason = reason;
		// Passing a Throwable as the only detail selects the cause constructor, so it becomes the
		// cause and not a detail. A null array passed for the details throws NullPointerException
		// here.
		this.details.addAll(Arrays.asList(details));
	}

	/**
	 * Creates an exception caused by another one.
	 *
	 * @param reason why the operation failed
	 * @param cause the exception that caused the failure, or null
	 * @param details the values for the reason's text, in order
	 */
	public KeyManagerException(ExceptionReason reason, Throwable cause, Object... details) {
		// Exception(Throwable) sets the message to the cause's text, but getMessage is overridden,
		// so that text never reaches the user.
		super(cause);
		this.reason = reason;
		this.details.addAll(Arrays.asList(details));
	}

	/**
	 * @return why the operation failed
	 */
	public ExceptionReason getReason() {
		return reason;
	}

	/**
	 * @return a copy of the details, in the order they were given and added
	 */
	public Object[] getDetails() {
		// Changing the returned array does not change the exception's details.
		return details.toArray();
	}

	/**
	 * Adds a detail after the existing ones, for example the name of the option whose value was
	 * refused.
	 *
	 * @param detail the detail to add
	 */
	public void addDetail(String detail) {
		// Usually the text has no argument for this detail, so it is appended in parentheses. If
		// the text has a {n} at this index, the detail fills it instead.
		details.add(detail);
	}

	/**
	 * @return the reason's text with the details filled in
	 */
	@Override
	public String getMessage() {
		return formatMessage();
	}

	/**
	 * Fills the reason's text with the details. Details that the text has no argument for are
	 * appended in parentheses, separated by commas.
	 */
	private String formatMessage() {
		// The key is "Error." plus the reason name, for example "Error.INVALID_PASSWORD". In that
		// text, MessageFormat treats a single apostrophe as a quote, so a literal one must be
		// doubled.
		MessageFormat format = new MessageFormat(Messages.getString(MESSAGE_KEY_PREFIX + reason.name()));
		Object[] arguments = details.toArray();
		// Details are missing for some arguments the text uses? MessageFormat writes those as
		// "{n}" unchanged, and a null detail is written as "null".
		StringBuffer text = format.format(arguments, new StringBuffer(), null);

		// The length is the highest argument index the text uses, plus one. For "{0} is not in
		// {1}" with details a, b, c, the result is "a is not in b (c)". A text with no arguments
		// and details a, b gives "text (a, b)". If the text uses {0} and {2} only, the length is
		// 3, so a detail at index 1 is neither filled in nor appended.
		int used = format.getFormatsByArgumentIndex().length;
		if (arguments.length > used) {
			text.append(" ("); //$NON-NLS-1$
			for (int i = used; i < arguments.length; i++) {
				if (i > used) {
					text.append(", "); //$NON-NLS-1$
				}
				text.append(arguments[i]);
			}
			text.append(')');
		}
		return text.toString();
	}
}
