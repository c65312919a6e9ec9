package com.ibm.gsk.ikeyman.command;

import com.ibm.gsk.ikeyman.command.Constants.CommandType;
import com.ibm.gsk.ikeyman.command.Constants.Parameter;
import com.ibm.gsk.ikeyman.command.ControlObjectFactory.ControlObject;
import com.ibm.gsk.ikeyman.command.ValidatorFactory.Validator;
import com.ibm.gsk.ikeyman.error.CancelledException;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.event.KeyManagerEventListener;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.DatabaseDescriptor;
import com.ibm.gsk.ikeyman.keystore.ext.Displayer;
import com.ibm.gsk.ikeyman.keystore.ext.KeyStoreItem;

import java.util.Map;

/**
 * A command of the tool, built from a ParameterMap (see CommandFactory.getCommand()). invoke()
 * checks the parameters with the command's validator, then runs the command with the parameters
 * parsed and the command's default values. A command opens its databases through the loader it
 * is invoked with, and reports what it changed to the listener.
 */
public abstract class Command {
	/**
	 * Whether commands may return a question (a ControlObject) to their caller, for example
	 * whether to replace an existing file, instead of failing. It is off unless the caller can
	 * put questions to the user and turns it on with setControlObjectsEnabled().
	 */
	protected static boolean controlObjectsEnabled = false;

	/**
	 * The databases open in this run; set by invoke(), and passed on to the commands this command
	 * invokes.
	 */
	protected KeyStoreItemLoader loader;

	private final ParameterMap map;
	private final Validator validator;
	private final Map<Parameter, Object> defaults;

	/**
	 * @param map the command and its parameters
	 * @param validator checks the parameters before the command runs
	 * @param defaults the values of parameters not given, or null for none
	 */
	protected Command(ParameterMap map, Validator validator, Map<Parameter, Object> defaults) {
		this.map = map;
		this.validator = validator;
		// defaults may be null; CommandParameters treats null as no defaults.
		this.defaults = defaults;
	}

	/**
	 * @param enabled true if the caller answers the questions that commands return
	 */
	public static void setControlObjectsEnabled(boolean enabled) {
		// The flag is static, so it applies to every command in the process.
		controlObjectsEnabled = enabled;
	}

	/**
	 * Checks the parameters and runs the command.
	 *
	 * @param loader the databases open in this run
	 * @param listener receives the changes made, or null
	 * @param view shows the command's output
	 * @return what remains for the caller to do, or null
	 * @throws KeyManagerException if a parameter is missing, not allowed or wrong, or the command
	 *         fails
	 * @throws CancelledException if the user cancels a prompt
	 */
	public ControlObject invoke(KeyStoreItemLoader loader, KeyManagerEventListener listener, Displayer view)
			throws KeyManagerException, CancelledException {
		// This is stored before validation, and a later invoke on the same command replaces it.
		// getKeystoreItem() and closeKeyStoreItem() use it and fail with NullPointerException
		// before any invoke.
		this.loader = loader;
		// Validation runs before run(), so run() never sees parameters the validator refuses. Each
		// invoke builds a new CommandParameters, so descriptors built in one run are not reused in
		// the next.
		validator.validate(map);
		return run(new CommandParameters(map, defaults), listener, view);
	}

	/**
	 * Does the command's work.
	 *
	 * @param params the parameters, parsed
	 * @param listener receives the changes made, or null
	 * @param view shows the command's output
	 * @return what remains for the caller to do, or null
	 */
	protected abstract ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
			throws KeyManagerException, CancelledException;

	/**
	 * @param descriptor a database
	 * @return the database, opened through the loader if it is not open yet
	 */
	protected KeyStoreItem<?> getKeystoreItem(DatabaseDescriptor descriptor) throws KeyManagerException, CancelledException {
		return loader.getKeyStoreItem(descriptor);
	}

	/**
	 * Opens the database like getKeystoreItem() and checks that its type allows this command.
	 *
	 * @param descriptor a database
	 * @return the database
	 * @throws KeyManagerException INVALID_TYPE_FOR_ACTION if the database's type does not allow
	 *         the command, for example stashing the password of a database that has none
	 */
	protected KeyStoreItem<?> getValidKeystoreItem(DatabaseDescriptor descriptor) throws KeyManagerException, CancelledException {
		KeyStoreItem<?> item = getKeystoreItem(descriptor);
		CommandType type = map.getCommandType();
		// A map without a command type skips the check.
		if (type != null && !item.getDescriptor().allowsAction(type)) {
			throw new KeyManagerException(ExceptionReason.INVALID_TYPE_FOR_ACTION, type.toString(), item.getDescriptor().getType().toString());
		}
		return item;
	}

	/**
	 * Closes the database if the loader has it open.
	 *
	 * @param descriptor a database
	 */
	protected void closeKeyStoreItem(DatabaseDescriptor descriptor) throws KeyManagerException {
		loader.closeKeyStoreItem(descriptor);
	}

	/**
	 * Tells the listener, if any, that a database was opened or created.
	 */
	protected static void fireKeyManagerEventDatabaseOpened(KeyManagerEventListener listener, KeyStoreItem<?> item) {
		if (listener != null) {
			listener.databaseOpened(item);
		}
	}

	/**
	 * Tells the listener, if any, that the content of a database changed.
	 */
	protected static void fireKeyManagerEventDatabaseChanged(KeyManagerEventListener listener, KeyStoreItem<?> item) {
		if (listener != null) {
			listener.databaseChanged(item);
		}
	}

	/**
	 * Tells the listener, if any, that a database was closed.
	 */
	protected static void fireKeyManagerEventDatabaseClosed(KeyManagerEventListener listener, DatabaseDescriptor descriptor) {
		if (listener != null) {
			listener.databaseClosed(descriptor);
		}
	}

	/**
	 * Tells the listener, if any, that a security provider was added.
	 */
	protected static void fireKeyManagerEventProviderAdded(KeyManagerEventListener listener, String providerName) {
		if (listener != null) {
			listener.providerAdded(providerName);
		}
	}
}
