/*
 * Turns a parsed command-line request into a runnable keystore command. It maps each command type
 * to a nested Command subclass and builds it by reflection from a ParameterMap. Each subclass
 * declares its accepted parameters through a validator and implements run. A typical run opens the
 * keystore named by the source descriptor using the shared password handler, changes or shows
 * entries, then fires a listener event. Two static fields are shared by every command: the
 * password handler, and a flag that records whether a stash file already existed, which a command
 * must set before writing anything. Some runs return control objects, such as a yes/no question
 * whose yes branch is a CompoundCommand that deletes the existing file and retries.
 */
package com.ibm.gsk.ikeyman.command;

import static com.ibm.gsk.ikeyman.command.Constants.Parameter.*;
import static com.ibm.gsk.ikeyman.command.ValidatorFactory.*;

import com.ibm.gsk.ikeyman.command.Constants.CommandType;
import com.ibm.gsk.ikeyman.command.Constants.Parameter;
import com.ibm.gsk.ikeyman.command.ControlObjectFactory.ControlObject;
import com.ibm.gsk.ikeyman.command.FilterFactory.Filter;
import com.ibm.gsk.ikeyman.command.ValidatorFactory.Validator;
import com.ibm.gsk.ikeyman.command.cli.CommandParser;
import com.ibm.gsk.ikeyman.command.password.PasswordCallbackHandlerFactory;
import com.ibm.gsk.ikeyman.error.CancelledException;
import com.ibm.gsk.ikeyman.error.InternalKeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.event.KeyManagerEventListener;
import com.ibm.gsk.ikeyman.io.CertificateWriter;
import com.ibm.gsk.ikeyman.io.SecretKeyWriter;
import com.ibm.gsk.ikeyman.keystore.EntryValidatorFactory;
import com.ibm.gsk.ikeyman.keystore.EntryValidatorFactory.EntryValidator;
import com.ibm.gsk.ikeyman.keystore.KeyStoreItemFactory;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateItem;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateKeyItem;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateRequestItem;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateRequestKeyItem;
import com.ibm.gsk.ikeyman.keystore.entry.Entry;
import com.ibm.gsk.ikeyman.keystore.entry.EntryFactory;
import com.ibm.gsk.ikeyman.keystore.entry.SecretKeyItem;
import com.ibm.gsk.ikeyman.keystore.ext.CACertificates;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.DatabaseDescriptor;
import com.ibm.gsk.ikeyman.keystore.ext.Displayable;
import com.ibm.gsk.ikeyman.keystore.ext.Displayer;
import com.ibm.gsk.ikeyman.keystore.ext.KeyStoreDefaultCert;
import com.ibm.gsk.ikeyman.keystore.ext.KeyStoreItem;
import com.ibm.gsk.ikeyman.keystore.ext.KeyStoreItem.ValidationMode;
import com.ibm.gsk.ikeyman.keystore.ext.KeyStoreModifyCert;
import com.ibm.gsk.ikeyman.keystore.ext.KeyStorePasswordExpiry;
import com.ibm.gsk.ikeyman.keystore.ext.KeyStorePasswordStash;
import com.ibm.gsk.ikeyman.keystore.ext.TreeDisplayer;
import com.ibm.gsk.ikeyman.messages.Messages;
import com.ibm.gsk.ikeyman.util.Debug;
import com.ibm.gsk.ikeyman.util.FileName;
import com.ibm.gsk.ikeyman.util.FilePermissions;
import com.ibm.gsk.ikeyman.util.KeymanSettings;
import com.ibm.gsk.ikeyman.util.KeymanUtil;
import com.ibm.gsk.ikeyman.util.StateMachineFactory;
import com.ibm.security.pkcs10.CertificationRequestInfo;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.CertificateExtensions;
import com.ibm.security.x509.ExtKeyUsageExtension;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.security.auth.callback.CallbackHandler;

public class CommandFactory {

	/**
	 * Filled once by the static initializer and read only by getCommand. LoadDB and RefreshLists
	 * both map to LoadDbCommand, so a refresh is a plain reload. Every class stored here needs a
	 * public constructor taking a single ParameterMap, because getCommand looks up exactly that
	 * signature.
	 */
	private static Map<Constants.CommandType, Class<? extends Command>> commandMap;
	/**
	 * Static, so the one handler is used by every getSourceDescriptor and getTargetDescriptor call
	 * in every command, including commands built earlier. It starts as the interactive CLI handler
	 * and is swapped only through setCallbackHandler.
	 */
	private static CallbackHandler passwordHandler;
	/**
	 * Written only by checkIfStashFileExists and read only by setStashFilePermissions. It records
	 * whether the .sth file derived from the last name checked was already on disk. The check must
	 * run before the step that may create the stash file; otherwise the flag would read true and
	 * the new stash file's permissions would be left unset.
	 */
	private static boolean isStashFileExists;

	static {
		commandMap = new HashMap<Constants.CommandType, Class<? extends Command>>();
		commandMap.put(Constants.CommandType.AddCert, AddCertCommand.class);
		commandMap.put(Constants.CommandType.AddCertRename, AddCertCommandRename.class);
		commandMap.put(Constants.CommandType.ChangeDBPassword, ChangeDbPasswordCommand.class);
		commandMap.put(Constants.CommandType.CloseDb, CloseDbCommand.class);
		commandMap.put(Constants.CommandType.ConvertDB, ConvertDbCommand.class);
		commandMap.put(Constants.CommandType.CreateCertRequest, CreateCertRequestCommand.class);
		commandMap.put(Constants.CommandType.CreateDB, CreateDbCommand.class);
		commandMap.put(Constants.CommandType.CreateSSCert, CreateSsCertCommand.class);

		commandMap.put(Constants.CommandType.DeleteCert, DeleteCertCommand.class);
		commandMap.put(Constants.CommandType.DeleteCertRequest, DeleteCertRequestCommand.class);
		commandMap.put(Constants.CommandType.DeleteDB, DeleteDbCommand.class);
		commandMap.put(Constants.CommandType.DisplayCert, DisplayCertCommand.class);
		commandMap.put(Constants.CommandType.DisplayCertRequest, DisplayCertRequestCommand.class);
		commandMap.put(Constants.CommandType.DisplayDBPasswordExpiry, DisplayDbPasswordExpiryCommand.class);
		commandMap.put(Constants.CommandType.ExportCert, ExportCertCommand.class);
		commandMap.put(Constants.CommandType.ExtractCert, ExtractCertCommand.class);
		commandMap.put(Constants.CommandType.ExtractCertRequest, ExtractCertRequestCommand.class);
		commandMap.put(Constants.CommandType.ImportCert, ImportCertCommand.class);
		commandMap.put(Constants.CommandType.ListCertRequests, ListCertRequestsCommand.class);
		commandMap.put(Constants.CommandType.ListCerts, ListCertsCommand.class);
		commandMap.put(Constants.CommandType.DisplayDefaultCert, DisplayDefaultCertCommand.class);
		commandMap.put(Constants.CommandType.ListSupportedDBTypes, ListSupportedDbTypesCommand.class);
		commandMap.put(Constants.CommandType.LoadDB, LoadDbCommand.class);
		commandMap.put(Constants.CommandType.ModifyCert, ModifyCertCommand.class);
		commandMap.put(Constants.CommandType.ReceiveCert, ReceiveCertCommand.class);
		commandMap.put(Constants.CommandType.RecreateCertRequest, RecreateCertRequestCommand.class);
		commandMap.put(Constants.CommandType.SetDefaultCert, SetDefaultCertCommand.class);
		commandMap.put(Constants.CommandType.SignCert, SignCertCommand.class);
		commandMap.put(Constants.CommandType.StashDBPassword, StashDbPasswordCommand.class);
		commandMap.put(Constants.CommandType.Version, VersionCommand.class);
		commandMap.put(Constants.CommandType.Help, HelpCommand.class);
		commandMap.put(Constants.CommandType.AddProvider, AddProviderCommand.class);
		commandMap.put(Constants.CommandType.CreateSecretKey, CreateSecretKeyCommand.class);
		commandMap.put(Constants.CommandType.DisplaySecretKey, DisplaySecretKeyCommand.class);
		commandMap.put(Constants.CommandType.DeleteSecretKey, DeleteSecretKeyCommand.class);
		commandMap.put(Constants.CommandType.RenameSecretKey, RenameSecretKeyCommand.class);
		commandMap.put(Constants.CommandType.ImportSecretKey, ImportSecretKeyCommand.class);
		commandMap.put(Constants.CommandType.ExportSecretKey, ExportSecretKeyCommand.class);
		commandMap.put(Constants.CommandType.ListSecretKeys, ListSecretKeysCommand.class);
		commandMap.put(Constants.CommandType.Populate, PopulateCommand.class);
		commandMap.put(Constants.CommandType.ListSigners, ListSignerCommand.class);
		commandMap.put(Constants.CommandType.ImportCertRename, ImportCertCommandRename.class);

		// A refresh goes through the same path as a load, so listeners receive a database-opened
		// event for the reloaded keystore.
		commandMap.put(Constants.CommandType.RefreshLists, LoadDbCommand.class);
		commandMap.put(Constants.CommandType.RenameCert, RenameCertCommand.class);

		//default password handler is for interactive mode
		passwordHandler = PasswordCallbackHandlerFactory.getCLIHandler();

		// Because the flag starts false, a permission helper called before any check treats the
		// stash file as new and sets its permissions whenever it exists.
		isStashFileExists = false;
	}

	/**
	 * The new handler takes effect for every later command run in the process, because the field
	 * is static and read at run time rather than at construction. A caller that needs
	 * non-interactive password input must set it before invoking commands.
	 */
	public static void setCallbackHandler(CallbackHandler handler) {
		Debug.entering(handler);
		passwordHandler = handler;
		Debug.exiting();
	}


	/**
	 * Looks up the class registered for the map's command type, finds its ParameterMap
	 * constructor, and instantiates it with the same map. Every failure is caught by the single
	 * catch and rethrown as OBJECT_INSTANTIATION_ERROR with the original exception as cause. That
	 * includes an unregistered type, since get returns null and the getConstructor call on it
	 * throws, a missing constructor, and a constructor that throws.
	 */
	public static Command getCommand(ParameterMap map) throws KeyManagerException {
		Debug.entering(map);
		try {
			Constructor<? extends Command> c = commandMap.get(map.getCommandType()).getConstructor(ParameterMap.class);
			Debug.exiting();
			return c.newInstance(map);
		} catch (Exception e) {
			Debug.throwing(e);
			throw new InternalKeyManagerException(ExceptionReason.OBJECT_INSTANTIATION_ERROR, e);
		}
	}

	/**
	 * Runs a fixed list of commands in order as one command. It is built with an empty
	 * ParameterMap, a validator with no rules and no defaults, so it checks no parameters of its
	 * own. It returns the last non-null control object produced by any sub-command, or null if
	 * none produced one.
	 */
	static class CompoundCommand extends Command {
		private final Command[] commands;
		public CompoundCommand(Command... commands) {
			super(new ParameterMap(), ValidatorFactory.newValidator(), null);
			Debug.entering();
			this.commands = commands;
			Debug.exiting();
		}

		@Override
		protected ControlObject run(CommandParameters params,
				KeyManagerEventListener listener, Displayer view) throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);
			ControlObject controlObj = null;
			// An exception from any sub-command ends the loop, so later commands never run. In the
			// replace-file prompt, a failed deletion therefore stops the re-creation.
			for (Command command : commands) {
				ControlObject result = null;
				// Each sub-command goes through invoke rather than run, and shares this command's
				// loader, listener and view. For example, with [FileDeletionCommand,
				// CreateDbCommand] both steps return null, so the compound returns null. If the
				// second step instead returned a new question, that question would be returned.
				if ((result = command.invoke(loader, listener, view)) != null) {
					controlObj = result;
				}
			}
			Debug.exiting(controlObj);
			return controlObj;
		}
	}

	/**
	 * Deletes the given files in order and is used as the first step of the replace-existing-file
	 * choices. A name that does not exist is skipped without error. The first file that exists but
	 * cannot be deleted throws FILE_DELETION_FAILED, leaving any later files untouched.
	 */
	static class FileDeletionCommand extends Command {

		private final String[] files;
		public FileDeletionCommand(String... files) {
			super(new ParameterMap(), ValidatorFactory.newValidator(), null);
			Debug.entering();
			this.files = files;
			Debug.exiting();
		}

		@Override
		protected ControlObject run(CommandParameters params,
				KeyManagerEventListener listener, Displayer view)
						throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);

			for (String file : files) {
				File f = new File(file);
				if (f.exists()) {
					if (!f.delete()) {
						throw new KeyManagerException(ExceptionReason.FILE_DELETION_FAILED, file);
					}
				}
			}
			Debug.exiting(null);
			return null;
		}

	}

	/**
	 * Creates a keystore from an already prepared descriptor and fills it with the given entries
	 * in one step. ConvertDbCommand uses it as the retry step after the existing target has been
	 * deleted, because rerunning the whole conversion would try to create the file again through
	 * the same path.
	 */
	static class CreateAndPopulateCommand extends Command {

		private final DatabaseDescriptor descriptor;
		private final Collection<? extends Entry> entries;

		public CreateAndPopulateCommand(DatabaseDescriptor descriptor, Collection<? extends Entry> entries) {
			super(new ParameterMap(), ValidatorFactory.newValidator(), null);
			Debug.entering();
			this.descriptor = descriptor;
			this.entries = entries;
			Debug.exiting();
		}

		@Override
		protected ControlObject run(CommandParameters params,
				KeyManagerEventListener listener, Displayer view)
						throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);
			// The stash check comes before createKeyStore so that setNewFilePermissions, called
			// afterwards, knows whether the stash file existed before this command ran.
			checkIfStashFileExists(descriptor.getFileNameString());
			KeyStoreItem item = KeyStoreItemFactory.createKeyStore(descriptor, entries);
			fireKeyManagerEventDatabaseOpened(listener, item);
			setNewFilePermissions(descriptor.getFileNameString());
			Debug.exiting(null);
			return null;
		}

	}

	/**
	 * Template for the delete commands. It opens the keystore and calls validateEntry, which must
	 * throw when the label does not name an entry of the subclass's kind. It then deletes by the
	 * label that getLabel returns and fires a database-changed event. Because validation runs
	 * first, a label naming a different kind of entry is rejected before anything is removed.
	 */
	abstract static class AbstractDeleteCommand extends Command {

		/**
		 * Creates a command with the specified parameter map.
		 *
		 * @param map parameter map for this command
		 */
		public AbstractDeleteCommand(ParameterMap map,
				Validator validator,
				Map<Parameter, Object> defaults) {
			super(map, validator, defaults);
		}

		@Override
		protected ControlObject run(CommandParameters params, KeyManagerEventListener listener,
				Displayer view) throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);
			KeyStoreItem<?> item = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));
			// The subclasses call getEntry only to check the entry, passing the reason to report
			// when no entry of the wanted class has that label; the returned entry is ignored.
			validateEntry(item, params);
			item.delete(getLabel(params));
			fireKeyManagerEventDatabaseChanged(listener, item);
			Debug.exiting(null);
			return null;
		}

		protected abstract void validateEntry(KeyStoreItem<?> item, CommandParameters params) throws KeyManagerException;
		protected abstract String getLabel(CommandParameters params) throws KeyManagerException;

	}

	/**
	 * Template for the commands that show one entry. It requires a non-null view, opens the
	 * keystore, and asks the subclass for the Displayable to show. It then shows either an OID
	 * tree or the normal details, depending on the ShowOID parameter.
	 */
	abstract static class AbstractDisplayCommand extends Command {

		/**
		 * Creates a command with the specified parameter map.
		 *
		 * @param map parameter map for this command
		 */
		public AbstractDisplayCommand(ParameterMap map,
				Validator validator,
				Map<Parameter, Object> defaults) {
			super(map, validator, defaults);
		}

		@Override
		protected ControlObject run(CommandParameters params, KeyManagerEventListener listener,
				Displayer view) throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);
			if(view == null) {
				throw new InternalKeyManagerException(ExceptionReason.NULL_PARAMETER, "view parameter to run function is missing");
			}

			KeyStoreItem ks = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));
			Displayable item = getItem(ks, params);

			// With ShowOID the view must also be a TreeDisplayer. This is checked only after the
			// keystore is opened and the entry fetched, so a wrong view type is reported after a
			// successful lookup.
			if (params.isParameterPresent(Parameter.ShowOID)) {
				if (!(view instanceof TreeDisplayer)) {
					throw new InternalKeyManagerException(ExceptionReason.INVALID_ARGUMENT, "Parameter to run function must be a TreeDisplayer.");
				}
				((TreeDisplayer)view).displayTree(item.toTree());
			} else {
				view.displayDetails(item);
			}

			Debug.exiting(null);
			return null;
		}

		protected abstract Displayable getItem(KeyStoreItem<?> ks, CommandParameters params) throws KeyManagerException;

	}

	/**
	 * Creates a new empty keystore file. Its validator requires only DatabaseName; Password, Type,
	 * Expire and StashPassword are optional and reach the keystore through the source descriptor.
	 */
	static class CreateDbCommand extends Command {
		public CreateDbCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(

			      required(DatabaseName,      always()),
			      optional(Password,          always()),
			      optional(Type,              always()),
			      optional(Expire,            always()),
			      optional(StashPassword,     always())
				),
				null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {

			Debug.entering(params, listener, view);

			// The check uses the database name as given, so a .sth file for that name that already
			// exists keeps its permissions unchanged by the finally block.
			checkIfStashFileExists(params.getDatabaseName());
			ControlObject returnObject = null;
			DatabaseDescriptor descriptor = null;
			try
			{
				// Kept outside any inner block so that the catch and finally clauses can tell
				// whether the descriptor was ever resolved.
				descriptor = params.getSourceDescriptor(passwordHandler);
				FileName fileName = descriptor.getFileName();
				// if extension is not specified add the default extension
				if (fileName.getFileExtension().equals("")) {
					fileName.setExtension(descriptor.getType().getDefaultExtension());
					descriptor.setFileName(fileName.toString());
				}

				KeyStoreItem item = KeyStoreItemFactory.createKeyStore(descriptor);
				fireKeyManagerEventDatabaseOpened(listener, item);

				Debug.exiting(null);
			}
			catch(KeyManagerException e)
			{
				// With control objects enabled, an existing output file produces a question
				// instead of an error. Its yes branch is a CompoundCommand that deletes the file
				// and then runs this same command instance again, so the second createKeyStore
				// finds no file. Any other reason, or control objects disabled, rethrows the
				// exception unchanged.
				if(controlObjectsEnabled && e.getReason() == ExceptionReason.OUTPUT_FILE_EXISTS) {
					Command yesCommand = new CompoundCommand(
							new FileDeletionCommand(descriptor.getFileNameString()),
							this);
					returnObject = ControlObjectFactory.newChoiceCommand(Messages.getString("Question.ReplaceExistingFile"), yesCommand, null);
					Debug.exiting(returnObject);
					return returnObject;
				}
				else {
					Debug.throwing(e);
					throw e;
				}
			}
			finally {
				// Runs on success, on the returned question and on the rethrow alike. It falls
				// back to the raw database name when no descriptor was obtained.
				setNewFilePermissions(descriptor != null ? descriptor.getFileNameString() : params.getDatabaseName());
			}

			// Only the catch path sets returnObject, and that path has already returned, so normal
			// success ends here with null.
			return returnObject;
		}
	}

	/**
	 * Removes a keystore file. It opens the keystore first, deletes it through the item, then
	 * closes the cached item for its descriptor and fires a database-closed event. Type is
	 * accepted only together with DatabaseName.
	 */
	static class DeleteDbCommand extends Command {
		public DeleteDbCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(

			      required(DatabaseName,      always()),
			      optional(Password,          always()),
			      optional(Type,              itemPresent(DatabaseName))
				),
				null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {

			Debug.entering(params, listener, view);

			KeyStoreItem item = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));
			item.delete();
			// The descriptor is taken from the deleted item, so closing and the event refer to
			// exactly the database that was removed.
			closeKeyStoreItem(item.getDescriptor());
			fireKeyManagerEventDatabaseClosed(listener, item.getDescriptor());

			Debug.exiting(null);

			return null;
		}
	}

	/**
	 * Sets a new database password. NewPassword is required, while Expire and StashPassword are
	 * optional and travel with the parameters into changePassword.
	 */
	static class ChangeDbPasswordCommand extends Command {
		public ChangeDbPasswordCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(

			      required(DatabaseName,      always()),
			      required(NewPassword,       always()),
			      optional(Password,          always()),
			      optional(Type,              always()),
			      optional(Expire,            always()),
			      optional(StashPassword,     always())),
				null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {

			Debug.entering(params, listener, view);

			// The check runs before changePassword because the password change can write the stash
			// file when StashPassword is given. Only the stash file's permissions are set
			// afterwards; the database file's are left as they were.
			checkIfStashFileExists(params.getDatabaseName());
			// Opened with getKeystoreItem rather than the getValidKeystoreItem used by the other
			// commands here.
			KeyStoreItem item = getKeystoreItem(params.getSourceDescriptor(passwordHandler));
			item.changePassword(params);
			setStashFilePermissions(params.getDatabaseName());
			fireKeyManagerEventDatabaseChanged(listener, item);
			Debug.exiting(null);

			return null;
		}
	}

	/**
	 * Closes an open keystore, named either as a database file or as a crypto token given by
	 * relative slot number or token label. It closes whatever item is held for the resolved
	 * descriptor and tells the listener that it closed.
	 */
	static class CloseDbCommand extends Command {
		public CloseDbCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(
					required(choice(DatabaseName, Crypto), always()),
					required(choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),

			      optional(Password,          always()),
			      optional(Type,              itemPresent(DatabaseName))
				),
				null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {

			Debug.entering(params, listener, view);
			DatabaseDescriptor descriptor = params.getSourceDescriptor(passwordHandler);
			closeKeyStoreItem(descriptor);
			fireKeyManagerEventDatabaseClosed(listener, descriptor);
			Debug.exiting(null);

			return null;
		}
	}

	/**
	 * Writes the database password to a stash file, for keystore types that implement
	 * KeyStorePasswordStash only. Any other type fails with INVALID_TYPE_FOR_ACTION, naming this
	 * command and the type. On success it returns a message control object naming the stash file.
	 */
	static class StashDbPasswordCommand extends Command {
		public StashDbPasswordCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(
			      required(DatabaseName,      always()),
			      optional(Password,          always()),
			      optional(Type,              always())),
				null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {

			Debug.entering(params, listener, view);
			KeyStoreItem item = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));
			if (item instanceof KeyStorePasswordStash) {
				// The check runs after the keystore is opened and before stashPassword. The flag
				// therefore shows whether a .sth file already existed before this stash was
				// written.
				checkIfStashFileExists(params.getDatabaseName());
				((KeyStorePasswordStash)item).stashPassword();
				fireKeyManagerEventDatabaseChanged(listener, item);
				// The message derives the stash name with FileName.changeExtension, while the
				// permission helper derives it with getStashFileName from the same database name.
				ControlObject returnObject =
					ControlObjectFactory.newMessage(MessageFormat.format(Messages.getString("Message.StashFileCreated"),
							new FileName(params.getDatabaseName()).changeExtension(".sth")));
				// The stash check made before stashing decides whether these permissions are
				// set.
				setStashFilePermissions(params.getDatabaseName());
				Debug.exiting(returnObject);
				return returnObject;
			} else {
				KeyManagerException e = new KeyManagerException(
						ExceptionReason.INVALID_TYPE_FOR_ACTION,
						CommandType.StashDBPassword.toString(),
						item.getDescriptor().getType().toString());
				Debug.throwing(e);
				throw e;
			}
		}
	}

	/**
	 * Takes no parameters. It formats the supported database types into one message shown on the
	 * view, so it needs a non-null view.
	 */
	static class ListSupportedDbTypesCommand extends Command {
		public ListSupportedDbTypesCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(), null);
			Debug.entering();
			Debug.exiting();
		}
		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view) throws KeyManagerException {
			Debug.entering(params, listener, view);
			view.showMessage(MessageFormat.format(Messages.getString("Message.SupportedDbTypes"), KeymanUtil.getSupportedDatabaseTypes()));
			Debug.exiting(null);

			return null;
		}
	}

	/**
	 * Opens a database file or crypto token, optionally with a secondary database for the token,
	 * and fires a database-opened event. Because RefreshLists is also mapped here, it serves for
	 * reloads as well.
	 */
	static class LoadDbCommand extends Command {
		public LoadDbCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(

			      required(choice(DatabaseName, Crypto), always()),
				  required(choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
			      optional(Password,            always()),
			      optional(Type,                itemPresent(DatabaseName)),
				  optional(SecondaryDb,         itemPresent(Crypto)),
				  optional(SecondaryDbPassword, itemPresent(SecondaryDb)),
				  optional(SecondaryDbType,     itemPresent(SecondaryDb))
			),
				null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {

			Debug.entering(params, listener, view);

			KeyStoreItem item = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));
			fireKeyManagerEventDatabaseOpened(listener, item);

			Debug.exiting(null);

			return null;
		}
	}

	/**
	 * Copies every entry of a keystore into a new keystore of another type. When no Target is
	 * given, the output file name is derived from the source name. An existing output file leads
	 * either to a replace question or, when it is the source file itself, to a plain password
	 * change.
	 */
	static class ConvertDbCommand extends Command {
		public ConvertDbCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(

			      required(DatabaseName,      always()),
			      optional(Password,          always()),
			      optional(Target,            always()),
			      optional(NewPassword,       always()),
			      optional(choice(OldFormat, Type),                 always()),
			      required(NewFormat,         always()),
			      optional(Expire,            always()),
			      optional(StashPassword,     always())
				),
				null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {

			Debug.entering(params, listener, view);

			KeyStoreItem<? extends DatabaseDescriptor> item = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));
			KeyStoreItem convertedItem;
			Constants.DatabaseType newType;

			// The new type is chosen in this order: an explicit NewFormat, then the type derived
			// from the Target file name, then the default database type.
			if (params.isParameterPresent(NewFormat)) {
				newType = params.getNewFormat();
			}
			else if (params.isParameterPresent(Target)) {
				newType = DatabaseDescriptorFactory.deriveDatabaseType(new FileName(params.getTarget()));
			}
			else {
				newType = Constants.DatabaseType.getDefaultType();
			}

			String targetFileName;
			// Without a Target, the name comes from substituteExtension applied to the source
			// descriptor's file name with the new type's default extension. The stash check below
			// uses this final name.
			if (params.isParameterPresent(Target)) {
				targetFileName = params.getTarget();
			} else {
				FileName tempName = new FileName(
						item.getDescriptor().getFileName())
						.substituteExtension(newType.getDefaultExtension());
				targetFileName = tempName.toString();
			}
			checkIfStashFileExists(targetFileName);

			// The new descriptor starts from the source descriptor with the new type. It then
			// takes the target name and the password parameters, so the converted store can have a
			// different password.
			DatabaseDescriptor descriptor = DatabaseDescriptorFactory.getDatabaseDescriptor(item.getDescriptor(), newType);
			descriptor.setFileName(targetFileName);
			descriptor.setPassword(params);

			try {
				// All entries of the source, fetched as the base Entry class, are written into the
				// new keystore during creation.
				convertedItem = KeyStoreItemFactory.createKeyStore(descriptor, item.getEntries(Entry.class));
			}
			catch (KeyManagerException e) {
				// set up control objects to overwrite file
				if (controlObjectsEnabled) {
					if (e.getReason() == KeyManagerException.ExceptionReason.OUTPUT_FILE_EXISTS) {
						Command yesCommand = new CompoundCommand(
								new FileDeletionCommand(targetFileName),
								new CreateAndPopulateCommand(descriptor, item.getEntries(Entry.class)));
						ControlObject returnObject = ControlObjectFactory.newChoiceCommand(Messages.getString("Question.ReplaceExistingFile"), yesCommand, null);
						Debug.exiting(returnObject);
						return returnObject;
					}
					else {
						Debug.throwing(e);
						throw e;
					}
				} else {
					// Absolute paths are compared as strings. For example, "keys.db" and
					// "/work/keys.db" are equal when the working directory is /work, but a name
					// written through a different relative route is not. The source descriptor is
					// resolved again through the password handler here.
					boolean sameFile = new File(targetFileName).getAbsolutePath().equals(new File(params.getSourceDescriptor(passwordHandler).getFileNameString()).getAbsolutePath());
					// When the target is the source file itself, conversion becomes a password
					// change on the loaded item. A file that exists but differs from the source
					// still fails.
					if (e.getReason() == KeyManagerException.ExceptionReason.OUTPUT_FILE_EXISTS && sameFile) {
						// if input filename is same with output filename, and the target file has the same name, change the password
						convertedItem = item;
						convertedItem.changePassword(params);
					}
					else {
						Debug.throwing(e);
						throw e;
					}
				}
			}
			finally {
				// Runs on success, after a returned question and on error alike, and uses the
				// target name together with the stash flag set earlier.
				setNewFilePermissions(targetFileName);
			}
			// In the same-file case, the source item itself is reported as opened.
			fireKeyManagerEventDatabaseOpened(listener, convertedItem);
			Debug.exiting(null);
			return null;
		}
	}

	/**
	 * Shows when the database password expires, for KeyStorePasswordExpiry types only; other types
	 * fail with INVALID_TYPE_FOR_ACTION. A null expiry date is shown as a password that does not
	 * expire, and any other date is shown in local date-time format.
	 */
	static class DisplayDbPasswordExpiryCommand extends Command {
		public DisplayDbPasswordExpiryCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(
			      required(DatabaseName,      always()),
			      optional(Password,          always()),
			      optional(Type,              always())),
				null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {

			Debug.entering(params, listener, view);

			KeyStoreItem item = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));
			if (item instanceof KeyStorePasswordExpiry) {
				Date expireTime = ((KeyStorePasswordExpiry)item).getPasswordExpiry();
				if (expireTime == null) {
					view.showMessage(
							Messages.getString("Message.PasswordDoesntExpire"),
							Messages.getString("GUI.Title.PasswordExpiry"));
				} else {
					view.showMessage(
							MessageFormat.format(
									Messages.getString("Message.PasswordExpiry"),
									KeymanUtil.getLocalisedDateTimeToString(expireTime)),
							Messages.getString("GUI.Title.PasswordExpiry"));
				}
				Debug.exiting(null);
				return null;
			} else {
				throw new KeyManagerException(
						ExceptionReason.INVALID_TYPE_FOR_ACTION,
						CommandType.DisplayDBPasswordExpiry.toString(),
						item.getDescriptor().getType().toString());
			}
		}
	}

	/**
	 * Template for commands that add a key entry which may become the default certificate. It
	 * opens the keystore, rejects DefaultCert on types without default-cert support, and calls
	 * addKey to add the entry and learn its label. It then decides whether to make that label the
	 * default at once, to return a question or command object, or to do nothing.
	 */
	abstract static class DefaultableCommand extends Command {

		/**
		 * Creates a command with the specified parameter map.  Subclasses must
		 * implement {@link #addKey(KeyStoreItem, CommandParameters)}.
		 *
		 * @param map parameter map for this command
		 * @param validator command-line validator for this command
		 * @param defaults map of default values for parameters
		 */
		protected DefaultableCommand(ParameterMap map,
				Validator validator,
				Map<Parameter, Object> defaults) {
			super(map, validator, defaults);
			Debug.entering();
			Debug.exiting();
		}


		@Override
		protected ControlObject run(CommandParameters params, KeyManagerEventListener listener,
				Displayer view) throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);

			KeyStoreItem<? extends DatabaseDescriptor> item = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));
			// The type check happens before addKey, so a rejected DefaultCert parameter leaves the
			// keystore unchanged.
			if (params.isParameterPresent(DefaultCert) && !(item instanceof KeyStoreDefaultCert)) {
				throw new KeyManagerException(
						ExceptionReason.INVALID_DATABASE_TYPE_FOR_PARAMETER,
						Parameter.DefaultCert.toString(),
						item.getDescriptor().getType().toString());
			}
			String keyLabel = addKey(item, params);
			ControlObject ctrlObj = null;

			// The follow-up SetDefaultCert command is built from the database's own parameters
			// plus the new label. It goes through getCommand, so it is validated and run like any
			// other SetDefaultCertCommand.
			ParameterMap map = item.getDescriptor().getDatabaseParameters(false);
			map.put(Parameter.Label, keyLabel);
			map.put(CommandType.SetDefaultCert);
			Command command = CommandFactory.getCommand(map);

			// Order of precedence: first an explicit DefaultCert of true; then the
			// DefaultCertDefault setting, when it is configured and the type supports defaults;
			// then interactive mode. An explicit DefaultCert of false skips only the first branch,
			// so the later branches can still apply.
			if (params.isParameterPresent(DefaultCert) && params.isDefaultCert()) {
				//set the specified key pair as a default key
				command.invoke(loader, listener, view);
			} else if ( KeymanSettings.Setting.DefaultCertDefault.getBoolean() != null && item instanceof KeyStoreDefaultCert) {
				//if DefaultCertDefault property is specified in the settings file
				if (KeymanSettings.Setting.DefaultCertDefault.getBoolean()) {
					command.invoke(loader, listener, view);
				}
			} else if (controlObjectsEnabled && item instanceof KeyStoreDefaultCert) {
				//Set a default cert if no default keys exist
				if (item.getEntries(CertificateKeyItem.class).size() > 1) {
					ctrlObj = ControlObjectFactory.newChoiceCommand(Messages.getString("Question.SetDefaultKey"), command, null);
				}
				else if (item.getEntries(CertificateKeyItem.class).size() == 1) {
					ctrlObj = ControlObjectFactory.newCommandObject(command);
				}
			}
			// The event fires for the added key before any returned control object runs. A default
			// set later through SetDefaultCertCommand fires its own event.
			fireKeyManagerEventDatabaseChanged(listener, item);
			Debug.exiting(ctrlObj);
			return ctrlObj;
		}


		/**
		 * Adds a new key entry to the target <code>KeyStoreItem</code>.
		 *
		 * @param item target <code>KeystoreItem</code>
		 * @param params parameter map for this command
		 *
		 * @return Label of new key entry
		 *
		 * @throws KeyManagerException
		 */
		protected abstract String addKey(final KeyStoreItem<?> item, final CommandParameters params)
				throws KeyManagerException;

	}

	/**
	 * Creates a self-signed certificate and its key pair in the keystore. Defaults for key size,
	 * X.509 version, expiry, signature algorithm and the CA flag come from the settings when
	 * absent from the command line.
	 */
	static class CreateSsCertCommand extends DefaultableCommand {
		private static final Map<Parameter, Object> defaults;
		static {
			defaults = new HashMap<Parameter, Object>();
			// The key size default is stored as a String, while CreateCertRequestCommand stores
			// the same setting as its Integer value.
			defaults.put(Size, KeymanSettings.Setting.DefaultKeySize.getInteger() + "");
			defaults.put(X509Version, KeymanSettings.X509_VERSION_DEFAULT);
			defaults.put(Expire, KeymanSettings.Setting.DefaultCertExpire.getInteger());
			defaults.put(SigAlg, KeymanSettings.DEFAULT_SIGNATURE_ALGORITHM);
			defaults.put(CA, KeymanSettings.Setting.DefaultSSCertBasicConstraints.getBoolean());
		}
		public CreateSsCertCommand(ParameterMap map) {
            super(map,
            	  ValidatorFactory.newValidator(

            	 		required      (choice(DatabaseName, Crypto),           always()),
	       				required      (choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
            	       required      (Label,                 always()),
            	       optional        (Password,            always()),
            	       optional        (DN,                  always()),
            	       optional        (Type,                itemPresent(DatabaseName)),
            	       optional        (Expire,              always()),
            	       optional        (Size,                always()),
            	       optional        (X509Version,         always()),
            	       optional        (DefaultCert,         always()),
            	       optional        (CA,                  always()),
            	       optional        (SigAlg,              always()),
            	       optional        (SanDnsName,          always()),
            	       optional        (SanEmailAddress,     always()),
            	       optional        (SanIpAddress,        always()),
            	       optional        (EKU,                 always())
            	       ),
                defaults);
            Debug.entering();
            Debug.exiting();
        }


		/**
		 * Generates a new self-signed certificate and adds it with its
		 * private key to the target <code>KeyStoreItem</code>.
		 *
		 * @param item target <code>KeystoreItem</code>
		 * @param params parameter map for this command
		 *
		 * @return Label of new key entry
		 *
		 * @throws KeyManagerException
		 */
		@Override
		protected String addKey(final KeyStoreItem<?> item, final CommandParameters params)
				throws KeyManagerException {
			Debug.entering(item, params);

			// The keystore's own key creator generates the pair from the parameters. EntryFactory
			// then builds the certificate entry with the chosen signature algorithm and the same
			// creator's provider. The returned label feeds the default-certificate step in
			// DefaultableCommand.run.
			KeyPair keypair = item.getKeyCreator().generateKeyPair(params);
            CertificateKeyItem certificateKeyItem = EntryFactory.newKeyItem(params, keypair, params.getSigAlg().toString(), item.getKeyCreator().getProvider());
            item.add(certificateKeyItem);

            Debug.exiting(certificateKeyItem.getLabel());
			return certificateKeyItem.getLabel();
		}
}

	/**
	 * Template for adding certificates from a file. It opens the keystore and loads every
	 * certificate in File with the keystore's provider. It lets the subclass pick and relabel
	 * them, adds them, and then clears trust on them when required.
	 */
	abstract static class AbstractAddCommand extends Command {

		/**
		 * Creates a command with the specified parameter map.
		 *
		 * @param map parameter map for this command
		 * @param validator command-line validator for this command
		 * @param defaults map of default values for parameters
		 */
		protected AbstractAddCommand(ParameterMap map,
				Validator validator,
				Map<Parameter, Object> defaults) {
			super(map, validator, defaults);
			Debug.entering();
			Debug.exiting();
		}


		@Override
		protected ControlObject run(CommandParameters params,
				KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {

			Debug.entering(params, listener, view);
			KeyStoreItem<?> item = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));
			// The loaded collection is copied into an ArrayList because subclasses reorder it and
			// change labels on its items.
			List<CertificateItem> certItems =
				new ArrayList<CertificateItem>(
						EntryFactory.loadCertificateItems(params.getFile(),
							item.getKeyCreator().getProvider()));
			List<CertificateItem> itemsToAdd = getCertsToAdd(certItems, params);

			//if it's a certificate added to SSL type of database,
			//set the trust of certificate
			boolean trust = true;
			if (params.isParameterPresent(Trust) && !params.isTrust()) {
				if (item instanceof KeyStoreModifyCert) {
					trust = false;
				} else {
					throw new KeyManagerException(
							ExceptionReason.INVALID_DATABASE_TYPE_FOR_PARAMETER,
							Trust.toString(),
							item.getDescriptor().getType().toString());
				}
			} else if (item instanceof KeyStoreModifyCert &&
					KeymanSettings.Setting.DefaultCertTrust.getBoolean() != null) {
				trust = KeymanSettings.Setting.DefaultCertTrust.getBoolean();
			}

			// The certificates are added in ADD mode. The first flag sits in the same position
			// that importCertHelper fills with its ignoreExisting argument.
			item.addAll(itemsToAdd, false, false, ValidationMode.ADD);

			// Trust can only be cleared after the certificates exist in the keystore. It is
			// cleared one certificate at a time by the labels that getCertsToAdd left on them.
			if (!trust) {
				for (CertificateItem cert : itemsToAdd) {
					((KeyStoreModifyCert)item).modifyCertificate(cert.getLabel(), trust);
				}
			}

			fireKeyManagerEventDatabaseChanged(listener, item);

			Debug.exiting(null);
			return null;
		}

		protected abstract List<CertificateItem> getCertsToAdd(List<CertificateItem> items, CommandParameters params) throws KeyManagerException;
	}

	/**
	 * Adds every certificate from the file. With a Label, the chain is first reordered by
	 * EntryFactory.reorderCertChain and only the first certificate in the new order gets that
	 * label; the rest keep the labels from the file. An empty file combined with a Label fails at
	 * get(0) with an index exception.
	 */
	static class AddCertCommand extends AbstractAddCommand {
		public AddCertCommand(ParameterMap map) {
			super(map,
					ValidatorFactory.newValidator(

							required        (choice(DatabaseName, Crypto),           always()),
							required        (choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
							required        (File,                  always()),
					      	optional        (Label,                 always()),
					      	optional        (Password,              always()),
					      	optional        (Type,                  itemPresent(DatabaseName)),
					      	optional        (Format,                always()),
					      	optional        (Trust,                 always()),
					      	optional        (SecondaryDb,          itemPresent(Crypto)),
							optional		(SecondaryDbPassword,  itemPresent(SecondaryDb)),
							optional		(SecondaryDbType,      itemPresent(SecondaryDb))
					  ),
					null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		protected List<CertificateItem> getCertsToAdd(
				List<CertificateItem> items, CommandParameters params)
				throws KeyManagerException {

			Debug.entering(items, params);
			if (params.isParameterPresent(Label)) {
				items = EntryFactory.reorderCertChain(items);
				items.get(0).setLabel(params.getLabel());
			}
			Debug.exiting(items);
			return items;
		}
	}

	/**
	 * Adds only the certificates whose file labels appear in LabelMap, each under its new label.
	 */
	static class AddCertCommandRename extends AbstractAddCommand {

		public AddCertCommandRename(ParameterMap map) {
			super(map,
					ValidatorFactory.newValidator(
							required        (choice(DatabaseName, Crypto),           always()),
							required        (choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
					      	required        (LabelMap,              always()),
					      	required        (File,                  always()),
					      	optional        (Password,              always()),
					      	optional        (Type,                  itemPresent(DatabaseName)),
					      	optional        (Format,                always()),
					      	optional        (Trust,                 always())
					      	),
					null);
			Debug.entering();
			Debug.exiting();
		}


		@Override
		protected List<CertificateItem> getCertsToAdd(
				List<CertificateItem> items, CommandParameters params)
						throws KeyManagerException {
			Debug.entering(items, params);

			LabelMap labels = params.getLabelMap();
			List<CertificateItem> addEntries = new ArrayList<CertificateItem>();
	    	// Labels are matched ignoring case, and the first matching old label wins. For
	    	// example, file certificates labelled "CA1" and "Other" with the map {"ca1" to "root"}
	    	// yield one certificate labelled "root"; "Other" is not added.
	    	for (CertificateItem item : items) {
				for (String oldLabel : labels.getOldLabels()) {
					if (item.getLabel().equalsIgnoreCase(oldLabel)) {
						item.setLabel(labels.getNewLabel(oldLabel));
						addEntries.add(item);
						break;
					}
				}
			}
	    	Debug.exiting(addEntries);
			return addEntries;
		}

	}

	/**
	 * Adds sets of CA certificates chosen by label from the built-in CACertificates collection.
	 */
	static class PopulateCommand extends Command {

		public PopulateCommand(ParameterMap map) {
			super(map,
					ValidatorFactory.newValidator(
					      required        (choice(DatabaseName, Crypto),           always()),
					      required        (choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
					      required        (Label,                 always()),
					      optional        (Password,              always()),
					      optional        (Type,                  itemPresent(DatabaseName)),
					      optional        (SecondaryDb,         itemPresent(Crypto)),
						  optional		  (SecondaryDbPassword,  itemPresent(SecondaryDb)),
						  optional		  (SecondaryDbType,      itemPresent(SecondaryDb))
					      ),
					null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		protected ControlObject run(CommandParameters params,
				KeyManagerEventListener listener, Displayer view)
						throws KeyManagerException, CancelledException {

			Debug.entering(params, listener, view);

			KeyStoreItem<?> item = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));

			List<String> labels = params.getLabels();
			List<Entry> caCerts = new ArrayList<Entry>();
			// Every label is resolved before anything is added, so one unknown label adds nothing.
			// The error names the ListSigners command-line option, which shows the valid labels.
			for (String label : labels) {
				Collection<CertificateItem> certs = CACertificates.getCACertificates(label);
				if (certs == null) {
					throw new KeyManagerException(ExceptionReason.NO_CA_CERT_FOR_LABEL, label, CommandType.ListSigners.getCommandLineParameter());
				}
				for (CertificateItem cert : certs) {
					caCerts.add(cert);
				}
			}
			// Added in IMPORT mode with the first flag true, the position importCertHelper uses
			// for ignoring entries that already exist.
			item.addAll(caCerts, true, false, ValidationMode.IMPORT);

			fireKeyManagerEventDatabaseChanged(listener, item);
			Debug.exiting(null);
			return null;
		}

	}

	/**
	 * Deletes a certificate by label, after confirming that the label names a CertificateItem;
	 * otherwise it fails with NO_CERTIFICATE_FOR_LABEL.
	 */
	static class DeleteCertCommand extends AbstractDeleteCommand {

		public DeleteCertCommand(ParameterMap map) {
			super(map,
					ValidatorFactory.newValidator(
					      required        (choice(DatabaseName, Crypto),         always()),
					      required        (choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
					      required        (Label,               always()),
					      optional        (Password,            always()),
					      optional        (Type,                itemPresent(DatabaseName)),
					      optional        (SecondaryDb,        itemPresent(Crypto)),
						  optional		  (SecondaryDbPassword, itemPresent(SecondaryDb)),
						  optional		  (SecondaryDbType,     itemPresent(SecondaryDb))
					      ),
					null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		protected void validateEntry(KeyStoreItem<?> item, CommandParameters params)
				throws KeyManagerException {
			item.getEntry(params.getLabel(), CertificateItem.class, ExceptionReason.NO_CERTIFICATE_FOR_LABEL);
		}

		@Override
		protected String getLabel(CommandParameters param) throws KeyManagerException {
			return param.getLabel();
		}

	}

	/**
	 * Shows one certificate, looked up through getCertificate, as details or as an OID tree.
	 */
	static class DisplayCertCommand extends AbstractDisplayCommand {

		public DisplayCertCommand(ParameterMap map) {
			super(map,
					ValidatorFactory.newValidator(
					      required        (choice(DatabaseName, Crypto),         always()),
					      required        (choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
					      required        (Label,               always()),
					      optional        (Password,            always()),
					      optional        (Type,                itemPresent(DatabaseName)),
					      optional        (ShowOID,               always()),
						  optional		  (SecondaryDb,        itemPresent(Crypto)),
						  optional		  (SecondaryDbPassword, itemPresent(SecondaryDb)),
						  optional		  (SecondaryDbType,     itemPresent(SecondaryDb))
						  ),
					null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		protected Displayable getItem(KeyStoreItem<?> ks, CommandParameters params)
				throws KeyManagerException {
			return ks.getCertificate(params.getLabel());
		}
	}

	/**
	 * Copies one entry holding a certificate and its private key into another keystore, creating
	 * the target when its file is missing.
	 */
	static class ExportCertCommand extends Command {

		public ExportCertCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(
			      required        (DatabaseName,          always()),
			      required        (Label,                 always()),
			      required        (Target,                always()),
			      optional        (Password,              always()),
			      optional        (TargetPassword,        always()),
			      optional        (TargetType,            always()),
			      optional        (Type,                  always()),
			      optional        (Encryption,            always())
				),
				null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);

			// The check runs on the target file name before the target can be created.
			checkIfStashFileExists(params.getTarget());
			String label = params.getLabel();
			KeyStoreItem<?> source = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));

			KeyStoreItem<?> target;
			try {
				target = getValidKeystoreItem(params.getTargetDescriptor(passwordHandler));
			} catch (KeyManagerException e) {
				// Only a missing target file leads to creation; any other failure to open the
				// target is rethrown. If the user cancels during creation, the command ends
				// quietly with null.
				if (e.getReason() == ExceptionReason.INPUT_FILE_NOT_FOUND) {
					try
					{
						target = KeyStoreItemFactory.createKeyStore(params.getTargetDescriptor(passwordHandler));
					}
					catch (CancelledException e1) {
						return null;
					}
					// The freshly created target is emptied before the exported entry is added to
					// it.
					target.clear();
				} else {
					throw e;
				}
			}

			Entry entry = source.getItem(label);
			// Only a certificate with its private key can be exported; any other entry under the
			// label fails with NO_KEY_FOR_LABEL. By then a missing target has already been
			// created.
			if (entry instanceof CertificateKeyItem) {
				target.add(entry);
				setNewFilePermissions(params.getTarget());
				fireKeyManagerEventDatabaseChanged(listener, target);
				Debug.exiting(null);
				return null;
			} else {
				throw new KeyManagerException(ExceptionReason.NO_KEY_FOR_LABEL, label);
			}
		}
	}

	/**
	 * Receives a signed certificate from a file into the keystore.
	 */
	static class ReceiveCertCommand extends DefaultableCommand {

		public ReceiveCertCommand(ParameterMap map) {
			super(map,
					ValidatorFactory.newValidator(
							required        (choice(DatabaseName, Crypto),           always()),
							required        (choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
							required        (File,                  always()),
					      	optional        (Password,              always()),
					      	optional        (Type,                  itemPresent(DatabaseName)),
					      	optional        (Format,                always()),
					      	optional        (DefaultCert,           always())
					      	),
					null);
			Debug.entering();
			Debug.exiting();
		}

		/**
		 * Adds certificate (with a corresponding key) on the database specified to
		 * <code>KeyStoreItem</code>.
		 *
		 * @param item target <code>KeystoreItem</code>
		 * @param params parameter map for this command
		 *
		 * @return Label of new key entry
		 *
		 * @throws KeyManagerException
		 */
		@Override
		protected String addKey(final KeyStoreItem<?> item, final CommandParameters params)
				throws KeyManagerException {
			Debug.entering(item, params);

			// receiveCertificate returns the label of the entry that received the certificate, and
			// DefaultableCommand.run uses that label for its default-certificate decision.
			Collection<CertificateItem> newCerts = EntryFactory.loadCertificateItems(
					params.getFile(),
					item.getKeyCreator().getProvider());
			String returnValue = item.receiveCertificate(newCerts);

			Debug.exiting(returnValue);
			return returnValue;
		}
	}

	/**
	 * Template for copying entries from one keystore into another. The two subclasses differ only
	 * in the parameters their validators accept.
	 */
	abstract static class AbstractImportCommand extends Command {
		/**
		 * Creates a command with the specified parameter map.
		 *
		 * @param map parameter map for this command
		 * @param validator command-line validator for this command
		 * @param defaults map of default values for parameters
		 */
		protected AbstractImportCommand(ParameterMap map,
				Validator validator,
				Map<Parameter, Object> defaults) {
			super(map, validator, defaults);
			Debug.entering();
			Debug.exiting();
		}


		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);

			KeyStoreItem source = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));
			KeyStoreItem target = getValidKeystoreItem(params.getTargetDescriptor(passwordHandler));

			// Three selection modes. A LabelMap copies the listed labels under their new names. A
			// single Label copies one entry, under NewLabel when given. With neither, every alias
			// in the source is copied under its own name, and existing entries in the target are
			// ignored.
			if (params.isParameterPresent(LabelMap)) {
				LabelMap labels = params.getLabelMap();
				importCertHelper(source, target, labels, false);
			}
			else if (params.isParameterPresent(Label)) {
				String label = params.getLabel();

				String newLabel = params.isParameterPresent(NewLabel) ? params.getNewLabel() : label;
				LabelMap labels = new LabelMap(label, newLabel);
				importCertHelper(source, target, labels, false);
			}
			else {
				Collection<String> sourceAliases = source.getAliases();
				LabelMap labels = new LabelMap(sourceAliases);
				importCertHelper(source, target, labels, true);
			}

			fireKeyManagerEventDatabaseChanged(listener, target);
			Debug.exiting(null);
			return null;
		}


		/**
		 * Collects the source entries by old label, gives each its new label, and adds them all to
		 * the target in IMPORT mode in one call.
		 */
		private static void importCertHelper(
				KeyStoreItem<?> source,
				KeyStoreItem<?> target,
				LabelMap labels,
				boolean ignoreExisting) throws KeyManagerException {
			Debug.entering(source, target, labels, ignoreExisting);
			List<Entry> importEntries = new ArrayList<Entry>();
			for (String oldLabel : labels.getOldLabels()) {
				Entry sourceItem = source.getItem(oldLabel);
				// The label is changed on the entry object returned by the source before it is
				// added to the target.
				sourceItem.setLabel(labels.getNewLabel(oldLabel));
				importEntries.add(sourceItem);
			}

			target.addAll(importEntries, ignoreExisting, false, ValidationMode.IMPORT);
			Debug.exiting();
		}
	}

	/**
	 * Import that requires a LabelMap. Pfx is accepted only when the source is a File and no Label
	 * is given.
	 */
	static class ImportCertCommandRename extends AbstractImportCommand {
		public ImportCertCommandRename(ParameterMap map) {
			super(map,
					ValidatorFactory.newValidator(
					      required        (choice(DatabaseName, File),             always()),
					      required        (choice(Target, Crypto),                 always()),
					      required        (choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
					      required        (LabelMap,            always()),
					      optional        (Password,            always()),
					      optional        (SecondPassword,      itemPresent(Crypto)),
					      optional        (TargetPassword,      itemPresent(Target)),
					      optional        (Type,                itemPresent(DatabaseName)),
					      optional        (TargetType,          itemPresent(Target)),
					      optional        (SecondaryDb,        itemPresent(Crypto)),
						  optional		  (SecondaryDbPassword, itemPresent(SecondaryDb)),
						  optional		  (SecondaryDbType,     itemPresent(SecondaryDb)),
					      optional        (Pfx,                 and(
												  			itemPresent(File),
					      not(itemPresent(Label))))
					      ),
					null);
			Debug.entering();
			Debug.exiting();
		}
	}

	/**
	 * Import of one entry or of all entries. NewLabel is accepted only with Label, and Type only
	 * with a source DatabaseName or File.
	 */
	static class ImportCertCommand extends AbstractImportCommand {
		public ImportCertCommand(ParameterMap map) {
			super(map,
					ValidatorFactory.newValidator(
					      required        (choice(DatabaseName, File),   always()),
					      required        (choice(Target, Crypto),   always()),
					      required        (choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
					      optional        (Password,     always()),
					      optional        (SecondPassword,    itemPresent(Crypto)),
					      optional        (TargetPassword,    itemPresent(Target)),
					      optional        (Type,         or(itemPresent(DatabaseName),
				                                          itemPresent(File))),
					      optional        (Label,        always()),
					      optional        (TargetType,   itemPresent(Target)),
					      optional        (NewLabel,     itemPresent(Label)),
					      optional        (SecondaryDb,  itemPresent(Crypto)),
						  optional		  (SecondaryDbPassword,  itemPresent(SecondaryDb)),
						  optional		  (SecondaryDbType,      itemPresent(SecondaryDb)),
					      optional        (Pfx,
					      and(
					      itemPresent(File),
					      not(itemPresent(Label)))
					      )
					  ),
					null);
			Debug.entering();
			Debug.exiting();
		}
	}

	/**
	 * Writes one certificate from the keystore to the Target file. The output format defaults to
	 * the DefaultCertFormat setting, parsed with OutputModeParser.
	 */
	static class ExtractCertCommand extends Command {

		private static final Map<Parameter, Object> defaults;
		static {
			defaults = new HashMap<Parameter, Object>();
			defaults.put(Format,  KeymanSettings.Setting.DefaultCertFormat.getValue(CertificateWriter.OutputMode.class, new CertificateWriter.OutputMode.OutputModeParser()));
		}

		public ExtractCertCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(

			      required        (choice(DatabaseName, Crypto),           always()),
			      required        (choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
			      required        (Label,                 always()),
			      required        (Target,                always()),
			      optional        (Password,              always()),
			      optional        (Type,                  itemPresent(DatabaseName)),
			      optional        (Format,                always()),
			      optional        (SecondaryDb,          itemPresent(Crypto)),
				  optional		  (SecondaryDbPassword,  itemPresent(SecondaryDb)),
				  optional		  (SecondaryDbType,      itemPresent(SecondaryDb))
			      ),
				defaults);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);

			// The check runs on the output file name before extract, so setNewFilePermissions
			// afterwards can tell a new stash file from an old one.
			checkIfStashFileExists(params.getTarget());

			KeyStoreItem item = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));

			Entry entry = item.getCertificate(params.getLabel());
			entry.extract(params.getTarget(), params.getFormat());
			setNewFilePermissions(params.getTarget());
			Debug.exiting(null);

			return null;
		}
	}

	/**
	 * Shows the default certificate, for KeyStoreDefaultCert types only; other types fail with
	 * INVALID_TYPE_FOR_ACTION. A null view is rejected before the keystore is opened.
	 */
	static class DisplayDefaultCertCommand extends Command {
		public DisplayDefaultCertCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(

			      required        (DatabaseName,            always()),
			      optional        (Password,                always()),
			      optional        (Type,                    always())
				),
				null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {

			Debug.entering(params, listener, view);
			if(view == null) {
				throw new InternalKeyManagerException(ExceptionReason.NULL_PARAMETER, "view parameter to run function is missing");
			}

			KeyStoreItem ks = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));

			if (ks instanceof KeyStoreDefaultCert) {
				String defaultLabel = ((KeyStoreDefaultCert)ks).getDefaultCertificate();

				Displayable item = ks.getItem(defaultLabel);

				view.displayDetails(item);
			} else {
				throw new KeyManagerException(
						ExceptionReason.INVALID_TYPE_FOR_ACTION,
						CommandType.DisplayDefaultCert.toString(),
						ks.getDescriptor().getType().toString());
			}
			Debug.exiting(null);
			return null;
		}
	}


	/**
	 * Makes a label the default certificate. It is also built and run by DefaultableCommand after
	 * a key is added. Types without default-cert support fail with INVALID_TYPE_FOR_ACTION.
	 */
	static class SetDefaultCertCommand extends Command {

		public SetDefaultCertCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(
			      required        (DatabaseName,          always()),
			      required        (Label,                 always()),
			      optional        (Password,              always()),
			      optional        (Type,                  always())
			),
			null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);

			KeyStoreItem item = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));
			if (item instanceof KeyStoreDefaultCert) {
				((KeyStoreDefaultCert)item).setDefaultCertificate(params.getLabel());
				fireKeyManagerEventDatabaseChanged(listener, item);
				Debug.exiting(null);
				return null;
			} else {
				throw new KeyManagerException(
						ExceptionReason.INVALID_TYPE_FOR_ACTION,
						CommandType.SetDefaultCert.toString(),
						item.getDescriptor().getType().toString());
			}
		}
	}

	/**
	 * Lists certificates in the keystore that pass a filter built from the parameters. ListFilter
	 * defaults to the DefaultListOption setting.
	 */
	static class ListCertsCommand extends Command {
		private static final Map<Parameter, Object> defaults;
		static {
			defaults = new HashMap<Parameter, Object>();
			defaults.put(Parameter.ListFilter, KeymanSettings.Setting.DefaultListOption.getValue(Constants.ListFilter.class, new Constants.ListFilter.ListFilterParser()));
		}

		public ListCertsCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(

			      optional        (Parameter.ListFilter,                  always()),
			      required        (choice(DatabaseName, Crypto),           always()),
			      required        (choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
			      optional        (Password,               always()),
			      optional        (Type,                   itemPresent(DatabaseName)),
			      optional        (Expiry,                 always()),
			      optional        (SecondaryDb,           itemPresent(Crypto)),
				  optional		  (SecondaryDbPassword,   itemPresent(SecondaryDb)),
				  optional		  (SecondaryDbType,       itemPresent(SecondaryDb))
			      ),
				defaults);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);

			Filter<CertificateItem> filter = FilterFactory.getCertificateFilter(params);

			DatabaseDescriptor sourceDescriptor = params.getSourceDescriptor(passwordHandler);

			KeyStoreItem ks = getValidKeystoreItem(sourceDescriptor);
			// The filter is applied to every CertificateItem in the store. An empty result prints
			// the no-key message instead of a header.
			CertificateItem[] items = (CertificateItem[]) filter.filter(ks.getEntries(CertificateItem.class)).toArray(new CertificateItem[0]);

			if (items.length > 0) {
				view.showMessage(MessageFormat.format(Messages.getString("Message.CertificatesIn"), sourceDescriptor.toString()));
				for (CertificateItem item : items) {
					view.showMessage("   " + item.toString());
					// With Expiry, each certificate line is followed by a more deeply indented
					// validity line.
					if (params.isParameterPresent(Expiry)) {
						view.showMessage("       " + item.getValidity());
					}
				}
			} else {
				view.showMessage(Messages.getString("Message.NoKeyFound"));
			}

			Debug.exiting(null);
			return null;
		}
	}


	/**
	 * Takes no parameters and shows the tree of built-in CA certificates. The view must be a
	 * TreeDisplayer, otherwise it fails with INVALID_ARGUMENT.
	 */
	static class ListSignerCommand extends Command {
		public ListSignerCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(), null);
		}

		@Override
		protected ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);
			if (view instanceof TreeDisplayer) {
				((TreeDisplayer)view).displayTree(CACertificates.getCertificateTree());
				Debug.exiting(null);
				return null;
			} else {
				throw new InternalKeyManagerException(ExceptionReason.INVALID_ARGUMENT, "Parameter to run function must be a TreeDisplayer.");
			}
		}

	}


	/**
	 * Sets or clears trust on a certificate, for KeyStoreModifyCert types only. Trust defaults to
	 * the DefaultCertTrust setting.
	 */
	static class ModifyCertCommand extends Command {

		private static final Map<Parameter, Object> defaults;
		static {
			defaults = new HashMap<Parameter, Object>();
			defaults.put(Trust, KeymanSettings.Setting.DefaultCertTrust.getBoolean());
		}

		public ModifyCertCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(
			      required        (DatabaseName,          always()),
			      required        (Label,                 always()),
			      optional        (Password,              always()),
			      optional        (Type,                  always()),
			      optional        (Trust,                 always())
			),
			defaults);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);

			KeyStoreItem item = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));
			if (item instanceof KeyStoreModifyCert) {
				((KeyStoreModifyCert)item).modifyCertificate(params.getLabel(), params.isTrust());
				fireKeyManagerEventDatabaseChanged(listener, item);
				Debug.exiting(null);
				return null;
			} else {
				throw new KeyManagerException(
						ExceptionReason.INVALID_TYPE_FOR_ACTION,
						CommandType.ModifyCert.toString(),
						item.getDescriptor().getType().toString());
			}
		}
	}


	/**
	 * Signs a certificate request read from File with the key entry named by Label. It writes the
	 * signed certificate to Target, which has a settings default, in Format. The keystore itself
	 * is not changed.
	 */
	static class SignCertCommand extends Command {

		private static final Map<Parameter, Object> defaults;
		static {
			defaults = new HashMap<Parameter, Object>();
			defaults.put(Expire, KeymanSettings.Setting.DefaultCertExpire.getInteger());
			defaults.put(Format, KeymanSettings.Setting.DefaultCertFormat.getValue(CertificateWriter.OutputMode.class, new CertificateWriter.OutputMode.OutputModeParser()));
			defaults.put(Target, KeymanSettings.TARGET_DEFAULT);
		}

        public SignCertCommand(ParameterMap map) {
            super(map,
            	  ValidatorFactory.newValidator(

            	       required(DatabaseName,           always()),
            	       required(Label,                  always()),
            	       required(File,                   always()),
            	       optional(Password,               always()),
            	       optional(Type,                   always()),
            	       optional(Expire,                 always()),
            	       optional(Format,                 always()),
            	       optional(Target,                 always()),
            	       optional(SerNum,                 always()),
            	       optional(EKU,                    always())
            	       ),
                defaults);
            Debug.entering();
            Debug.exiting();
        }

        @Override
        public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
    			throws KeyManagerException, CancelledException {

    		Debug.entering(params, listener, view);

    		KeyStoreItem item = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));
    		Entry entry = item.getItem(params.getLabel());
            CertificateRequestItem certRequest =
            	EntryFactory.loadCertificateRequestItem("dummyLabel", params);
            if (entry instanceof CertificateKeyItem) {
                CertificateKeyItem certificateKeyItem = (CertificateKeyItem)entry;

                // Without SerNum, a null serial number is passed to sign.
                Integer serialNumber = params.isParameterPresent(SerNum) ? params.getSerNum() : null;
            	CertificateItem signedCert = certRequest.sign(certificateKeyItem, params.getExpire(), serialNumber, item.getKeyCreator().getProvider());
            	signedCert.extract(params.getTarget(), params.getFormat());

            	Debug.exiting(null);
            	return null;
            } else {
            	throw new KeyManagerException(ExceptionReason.NO_KEY_FOR_LABEL, params.getLabel());
            }
        }

	}

	/**
	 * Template for renaming an entry, shared by certificates and secret keys. It relabels the
	 * fetched entry, checks the new label for duplicates, then removes the old label and adds the
	 * entry back.
	 */
	abstract static class AbstractRenameCommand extends Command {

		/**
		 * A single duplicate-label validator, held statically and shared by every rename command.
		 */
		private static final EntryValidator entryValidator = EntryValidatorFactory.newDuplicateLabelValidator();

		protected AbstractRenameCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(
					required        (choice(DatabaseName, Crypto),           always()),
					required        (choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
				      optional        (Password,                always()),
				      optional        (Type,                    itemPresent(DatabaseName)),
				      required        (Label,                   always()),
				      required        (NewLabel,                always()),
				      optional        (SecondaryDb,            itemPresent(Crypto)),
					  optional		  (SecondaryDbPassword,    itemPresent(SecondaryDb)),
					  optional		  (SecondaryDbType,        itemPresent(SecondaryDb))
				      ),
					null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		protected ControlObject run(
				CommandParameters params,
				KeyManagerEventListener listener,
				Displayer view) throws KeyManagerException,
				CancelledException {

			Debug.entering(params, listener, view);

			KeyStoreItem<?> item = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));

			Entry entryItem = getEntry(item, params);
			entryItem.setLabel(params.getNewLabel());

			// The duplicate check runs before the delete, so a clashing new label leaves the
			// original entry in place.
			entryValidator.validate(entryItem, item);

			// The delete uses the old label from the parameters, because the entry object already
			// carries the new one.
			item.delete(params.getLabel());
			item.add(entryItem);

			fireKeyManagerEventDatabaseChanged(listener, item);
			Debug.exiting(null);
			return null;
		}

		protected abstract Entry getEntry(KeyStoreItem<?> item, CommandParameters params) throws KeyManagerException;

	}
	/**
	 * Renames a certificate found through getCertificate.
	 */
	static class RenameCertCommand extends AbstractRenameCommand {
		public RenameCertCommand(ParameterMap map) {
			super(map);
			Debug.entering();
			Debug.exiting();
		}
		@Override
		protected Entry getEntry(KeyStoreItem<?> item, CommandParameters params) throws KeyManagerException {
			Debug.entering(item, params);
			Entry returnValue = item.getCertificate(params.getLabel());
			Debug.exiting(returnValue);
			return returnValue;
		}
	}

	/**
	 * Creates a key pair and certificate request, stores the request in the keystore, and writes
	 * it to File. The returned message control object names that file. Size and SigAlg default
	 * from settings.
	 */
	static class CreateCertRequestCommand extends Command {

		private static final Map<Parameter, Object> defaults;
		static {
			defaults = new HashMap<Parameter, Object>();
			defaults.put(Size, KeymanSettings.Setting.DefaultKeySize.getInteger());
			defaults.put(SigAlg, KeymanSettings.DEFAULT_SIGNATURE_ALGORITHM);
		}

		public CreateCertRequestCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(

			      required        (choice(DatabaseName, Crypto),           always()),
			      required        (choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
			      required        (Label,                 always()),
			      required        (File,                  always()),
			      optional        (Password,              always()),
			      optional        (Type,                  itemPresent(DatabaseName)),
			      optional        (DN,                    always()),
			      optional        (Size,                  always()),
			      optional        (SigAlg,                always()),
			      optional        (SanDnsName,            always()),
			      optional        (SanEmailAddress,       always()),
			      optional        (SanIpAddress,          always()),
			      optional        (EKU,                   always())
			      ),
				defaults);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);

			// The check uses the request output file, the name later passed to
			// setNewFilePermissions.
			checkIfStashFileExists(params.getFile());

			KeyStoreItem<?> item = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));
			KeyPair keypair = item.getKeyCreator().generateKeyPair(params);
            CertificateRequestKeyItem requestItem = EntryFactory.newCertificateRequestItem(params, keypair, params.getSigAlg().toString(), item.getKeyCreator().getProvider());
            // The request is stored in the keystore before it is written out, so a failure while
            // writing still leaves it in the keystore.
            item.add(requestItem);
            requestItem.extract(params.getFile(), null);
            setNewFilePermissions(params.getFile());

			fireKeyManagerEventDatabaseChanged(listener, item);
			ControlObject returnObject = ControlObjectFactory.newMessage(
					MessageFormat.format(Messages.getString("Message.NewCertRequest"),
							params.getFile()));
			Debug.exiting(returnObject);
			return returnObject;
		}
	}


	/**
	 * Deletes a certificate request by label, after confirming that the label names a
	 * CertificateRequestKeyItem; otherwise it fails with NO_REQUEST_FOR_LABEL.
	 */
	static class DeleteCertRequestCommand extends AbstractDeleteCommand {

		public DeleteCertRequestCommand(ParameterMap map) {
			super(map,
					ValidatorFactory.newValidator(
					      required        (choice(DatabaseName, Crypto), always()),
					      required        (choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
					      required        (Label,       always()),
					      optional        (Password,    always()),
					      optional        (Type,        itemPresent(DatabaseName))
					      ),
					null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		protected void validateEntry(KeyStoreItem<?> item, CommandParameters params)
				throws KeyManagerException {
			item.getEntry(params.getLabel(), CertificateRequestKeyItem.class, ExceptionReason.NO_REQUEST_FOR_LABEL);
		}

		@Override
		protected String getLabel(CommandParameters param) throws KeyManagerException {
			return param.getLabel();
		}

	}

	/**
	 * Shows a stored certificate request, either as details or as an OID tree.
	 */
	static class DisplayCertRequestCommand extends AbstractDisplayCommand {

		public DisplayCertRequestCommand(ParameterMap map) {
			super(map,
					ValidatorFactory.newValidator(
					      required        (choice(DatabaseName, Crypto), always()),
					      required        (choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
					      required        (Label,       always()),
					      optional        (Password,    always()),
					      optional        (Type,        itemPresent(DatabaseName)),
					      optional        (ShowOID,       always())
					      ),
					null
					);
			Debug.entering();
			Debug.exiting();
		}



		@Override
		protected Displayable getItem(KeyStoreItem<?> ks, CommandParameters params)
				throws KeyManagerException {
			return ks.getEntry(
					params.getLabel(),
					CertificateRequestKeyItem.class,
					ExceptionReason.NO_REQUEST_FOR_LABEL);
		}
	}

	/**
	 * Writes a stored certificate request to Target. The label must name a
	 * CertificateRequestKeyItem, otherwise it fails with NO_REQUEST_FOR_LABEL.
	 */
	static class ExtractCertRequestCommand extends Command {

		public ExtractCertRequestCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(
			      required        (choice(DatabaseName, Crypto), always()),
			      required        (choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
			      required        (Label,                 always()),
			      required        (Target,                always()),
			      optional        (Password,              always()),
			      optional        (Type,                  itemPresent(DatabaseName)),
			      optional        (Format,                always())
				),
				null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);

			checkIfStashFileExists(params.getTarget());

			KeyStoreItem<?> item = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));

			Entry entry = item.getEntry(params.getLabel(), CertificateRequestKeyItem.class, ExceptionReason.NO_REQUEST_FOR_LABEL);
			entry.extract(params.getTarget(), null);
			setNewFilePermissions(params.getTarget());

			Debug.exiting(null);
			return null;
		}

	}

	/**
	 * Lists the labels of stored certificate requests, or a no-request message when there are
	 * none.
	 */
	static class ListCertRequestsCommand extends Command {

		public ListCertRequestsCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(

			      required        (choice(DatabaseName, Crypto),           always()),
			      required        (choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
			      optional        (Password,               always()),
			      optional        (Type,                   itemPresent(DatabaseName))
			),
				null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);

			DatabaseDescriptor sourceDescriptor = params.getSourceDescriptor(passwordHandler);

			KeyStoreItem<?> ks = getValidKeystoreItem(sourceDescriptor);
			Displayable[] items = ks.getEntries(CertificateRequestKeyItem.class).toArray(new Displayable[0]);

			if (items.length > 0) {
				view.showMessage(MessageFormat.format(Messages.getString("Message.CertRequestsIn"), sourceDescriptor.toString()));
				for (Displayable item : items) {
					view.showMessage("   " + item.toString());
				}
			} else {
				view.showMessage(Messages.getString("Message.NoRequestKeyFound"));
			}

			Debug.exiting(null);
			return null;
		}
	}

	/**
	 * Writes a certificate request to Target. For a key entry it builds a new request from the
	 * existing key and certificate. For a stored request it can first replace the extended key
	 * usage, then writes that request out. Any other entry fails with NO_KEY_FOR_LABEL.
	 */
	static class RecreateCertRequestCommand extends Command {

		public RecreateCertRequestCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(

			      required(choice(DatabaseName, Crypto),           always()),
			      required(choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
			      required(Label,                 always()),
			      required(Target,                always()),
			      optional(Password,              always()),
			      optional(Type,                  itemPresent(DatabaseName)),
			      optional(EKU,                   always())
			),
				null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);

			checkIfStashFileExists(params.getTarget());

			KeyStoreItem item = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));
			Entry entry = item.getItem(params.getLabel());

			if (entry instanceof CertificateKeyItem) {
				CertificateKeyItem certificateKeyItem = (CertificateKeyItem)entry;
				// Built from the existing key entry and the provider; the keystore is not changed
				// in this branch.
				CertificateRequestItem certReq = certificateKeyItem.toCertRequest(params, item.getKeyCreator().getProvider());
				certReq.extract(params.getTarget(), null);
			} else if (entry instanceof CertificateRequestItem) {
				CertificateRequestItem certReq = (CertificateRequestItem)entry;
				try {
					Vector<ObjectIdentifier> ekuV = params.getExtendedKeyUsage();
					// With no extended key usages given, the stored request is written out
					// unchanged.
					if (ekuV.size() > 0) {
						CertificationRequestInfo info = ((CertificateRequestItem)entry).getRequest().getCertRequestInfo();
						CertificateExtensions ext = null;
						Object extensionAttribute = info.getAttributes().getAttribute(PKCSOID.EXTENSION_REQUEST_OID);
						// The request is removed from the keystore before its attributes are
						// edited, and the same object is added back afterwards under its existing
						// label.
						item.delete(entry);
						if ( extensionAttribute != null) {
							ext = (CertificateExtensions) ((PKCSAttribute) extensionAttribute).getAttributeValue();
							// Only the extended-key-usage extension is removed; any other
							// requested extensions in the attribute are kept.
							ext.delete("ExtKeyUsage");
						}
						else {
							// A request with no extension-request attribute gets a new, empty
							// extensions set attached before the new usage is set.
							ext = new CertificateExtensions();
							info.getAttributes().setAttribute(new PKCSAttribute(PKCSOID.EXTENSION_REQUEST_OID, ext));
						}
						ext.set("ExtKeyUsage", new ExtKeyUsageExtension(ekuV));
						item.add(certReq);
					}
				} catch (IOException e) {
					// An IOException while editing the request is reported as NO_KEY_FOR_LABEL for
					// the label.
					throw new KeyManagerException(ExceptionReason.NO_KEY_FOR_LABEL, params.getLabel());
				}
				certReq.extract(params.getTarget(), null);
			} else {
				throw new KeyManagerException(ExceptionReason.NO_KEY_FOR_LABEL, params.getLabel());
			}
    		setNewFilePermissions(params.getTarget());
    		fireKeyManagerEventDatabaseChanged(listener, item);
    		Debug.exiting(null);
    		return null;
		}
	}

	/**
	 * Generates one or more secret keys, named by Label or LabelRange, in keystores that support
	 * secret-key entries. Other types fail with INVALID_TYPE_FOR_ACTION.
	 */
	static class CreateSecretKeyCommand extends Command {
    	public CreateSecretKeyCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(
					required(choice(DatabaseName, Crypto),           always()),
				    required(choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
					required(choice(Label, LabelRange),              always()),
					required(KeyAlgorithm,                           always()),
					required(KeySize,                                always()),
					optional(Password,                               always()),
					optional(Type,                                   itemPresent(DatabaseName)),
					optional(EKU,                                    always())
					),
				null);
		}

		@Override
		protected ControlObject run(CommandParameters params,
				KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);
			KeyStoreItem<?> item = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));

			if (!item.supportsEntry(SecretKeyItem.class)) {
				KeyManagerException e = new KeyManagerException(
						ExceptionReason.INVALID_TYPE_FOR_ACTION,
						CommandType.CreateSecretKey.toString(),
						item.getDescriptor().getType().toString());
				Debug.throwing(e);
				throw e;
			}

			// creates secret keys
			Map<String, SecretKey> keyMap = item.getKeyCreator().generateSecretKeys(params);
			Set<String> labels = keyMap.keySet();
			// adds secret keys into keystore
			for (String label : labels) {
				SecretKeyItem secretKeyItem = EntryFactory.newSecretKey(label, keyMap.get(label));
				item.add(secretKeyItem);
			}
			fireKeyManagerEventDatabaseChanged(listener, item);
			Debug.exiting(null);
			return null;
		}
	}

	/**
	 * Deletes a secret key by label, after confirming the label names a SecretKeyItem; otherwise
	 * it fails with NO_KEY_FOR_LABEL.
	 */
	static class DeleteSecretKeyCommand extends AbstractDeleteCommand {

		public DeleteSecretKeyCommand(ParameterMap map) {
			super(map,
					ValidatorFactory.newValidator(
					      required(choice(DatabaseName, Crypto),           always()),
					      required(choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
					      required(Label,       always()),
					      optional(Password,    always()),
					      optional(Type,        itemPresent(DatabaseName))
					      ),
					null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		protected void validateEntry(KeyStoreItem<?> item, CommandParameters params)
				throws KeyManagerException {
			item.getEntry(params.getLabel(), SecretKeyItem.class, ExceptionReason.NO_KEY_FOR_LABEL);
		}

		@Override
		protected String getLabel(CommandParameters param) throws KeyManagerException {
			return param.getLabel();
		}

	}

	/**
	 * Shows a stored secret key by label; a label that is not a SecretKeyItem fails with
	 * NO_KEY_FOR_LABEL.
	 */
	static class DisplaySecretKeyCommand extends AbstractDisplayCommand {

		public DisplaySecretKeyCommand(ParameterMap map) {
			super(map,
					ValidatorFactory.newValidator(
					      required(choice(DatabaseName, Crypto), always()),
					      required(choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
					      required(Label,       always()),
					      optional(Password,    always()),
					      optional(Type,        itemPresent(DatabaseName))
					      ),
					null
					);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		protected Displayable getItem(KeyStoreItem<?> ks, CommandParameters params)
				throws KeyManagerException {
			return ks.getEntry(
					params.getLabel(),
					SecretKeyItem.class,
					ExceptionReason.NO_KEY_FOR_LABEL);
		}
	}

	/**
	 * Renames a secret key; the label must name a SecretKeyItem.
	 */
	static class RenameSecretKeyCommand extends AbstractRenameCommand {
		public RenameSecretKeyCommand(ParameterMap map) {
			super(map);
			Debug.entering();
			Debug.exiting();
		}
		@Override
		protected Entry getEntry(KeyStoreItem<?> item, CommandParameters params) throws KeyManagerException {
			return item.getEntry(params.getLabel(), SecretKeyItem.class,
					ExceptionReason.NO_KEY_FOR_LABEL);
		}
	}

	/**
	 * Imports encrypted secret keys from File. KeyAlias must name an entry with a certificate and
	 * private key; its private key is passed to loadSecretKeys to recover the keys. The keys are
	 * added together in ADD mode.
	 */
	static class ImportSecretKeyCommand extends Command {
		public ImportSecretKeyCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(
					required(choice(DatabaseName, Crypto),           always()),
				    required(choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
					required(KeyAlias,                               always()),
					required(File,                                   always()),
					optional(Password,                               always()),
					optional(Type,                                   itemPresent(DatabaseName))
					),
				null);
		}

		@Override
		protected ControlObject run(CommandParameters params,
				KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);
			KeyStoreItem<?> item = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));

			if (!item.supportsEntry(SecretKeyItem.class)) {
				KeyManagerException e = new KeyManagerException(
						ExceptionReason.INVALID_TYPE_FOR_ACTION,
						CommandType.ImportSecretKey.toString(),
						item.getDescriptor().getType().toString());
				Debug.throwing(e);
				throw e;
			}

			CertificateKeyItem keyItem = item.getEntry(params.getKeyAlias(), CertificateKeyItem.class, ExceptionReason.NO_KEY_FOR_LABEL);
			Collection<SecretKeyItem> secretKeys = EntryFactory.loadSecretKeys(params.getFile(), keyItem.getPrivateKey(), item.getKeyCreator().getProvider());
			keyItem = null;
			item.addAll(secretKeys, false, false, KeyStoreItem.ValidationMode.ADD);
			fireKeyManagerEventDatabaseChanged(listener, item);

			Debug.exiting(null);
			return null;
		}

	}

	/**
	 * Exports secret keys to File, each encrypted with the public key of the certificate named by
	 * KeyAlias.
	 */
	static class ExportSecretKeyCommand extends Command {
		public ExportSecretKeyCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(
					required(choice(DatabaseName, Crypto),            always()),
					required(choice(RelativeSlotNumber, TokenLabel),  itemPresent(Crypto)),
					required(choice(Label, LabelRange),               always()),
					required(KeyAlias,                                always()),
					required(File,                                    always()),
					optional(Password,                                always()),
					optional(Type,                                    itemPresent(DatabaseName))
					),
				null);
		}

		@Override
		protected ControlObject run(CommandParameters params,
				KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);

			// The check uses the export file, the same name later passed to setNewFilePermissions.
			checkIfStashFileExists(params.getFile());
			KeyStoreItem<?> item = getValidKeystoreItem(params.getSourceDescriptor(passwordHandler));

			if (!item.supportsEntry(SecretKeyItem.class)) {
				KeyManagerException e = new KeyManagerException(
						ExceptionReason.INVALID_TYPE_FOR_ACTION,
						CommandType.ExportSecretKey.toString(),
						item.getDescriptor().getType().toString());
				Debug.throwing(e);
				throw e;
			}

			// KeyAlias and all requested keys are resolved before the output file is opened, so a
			// missing label fails without creating the file.
			CertificateItem keyItem = item.getEntry(params.getKeyAlias(), CertificateItem.class, ExceptionReason.NO_CERTIFICATE_FOR_LABEL);
			Collection<Entry> entries = getKeys(item, params);
			OutputStream os = null;
			try {
				os = new BufferedOutputStream(new FileOutputStream(params.getFile()));
				SecretKeyWriter writer = new SecretKeyWriter(os);
				for (Entry keyEntry : entries) {
					SecretKeyItem entry = (SecretKeyItem)keyEntry;
					byte[] encrypted = entry.encryptKey(keyItem.getPublicKey(), item.getKeyCreator().getProvider());

					// Each record written holds the key's label, its algorithm name and the
					// encrypted key bytes.
					writer.write(entry.getLabel(), entry.getAlgorithm(), encrypted);
				}
			} catch (FileNotFoundException e) {
				throw new KeyManagerException(ExceptionReason.OUTPUT_FILE_CREATION_ERROR, e, params.getFile());
			} catch (IOException e) {
				if (e.getMessage() != null) {
					throw new KeyManagerException(ExceptionReason.IO_ERROR_MSG, e, e.getMessage());
				} else {
					throw new KeyManagerException(ExceptionReason.IO_ERROR, e);
				}
			} finally {
				// A close failure is only logged. Permissions are set on the output file whether
				// or not the writing succeeded.
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						Debug.log(e.toString());
						//Error when closing a file which was already written is ignored
					}
				}
				setNewFilePermissions(params.getFile());
			}
			Debug.exiting(null);

			return null;
		}

		/**
		 * With LabelRange, every secret key in the store is passed through the alias-range filter
		 * built from the parameters. Otherwise each label is looked up in order, and the first
		 * label that is not a secret key fails with NO_KEY_FOR_LABEL.
		 */
		private Collection<Entry> getKeys(KeyStoreItem<?> item, CommandParameters params)
				throws KeyManagerException {
			if (params.isParameterPresent(LabelRange)) {
				Collection<? extends Entry> items = item.getEntries(SecretKeyItem.class);
				Filter<Entry> filter = FilterFactory.getAliasRangeFilter(params);
				return filter.filter(items);
			} else {
				Collection<Entry> returnList = new ArrayList<Entry>();
				Collection<String> aliases = params.getLabels();
				for (String alias : aliases) {
					returnList.add(item.getEntry(alias, SecretKeyItem.class, ExceptionReason.NO_KEY_FOR_LABEL));
				}
				return returnList;
			}
		}
	}

	/**
	 * Lists the labels of secret keys, for keystore types that support them; other types fail with
	 * INVALID_TYPE_FOR_ACTION.
	 */
	static class ListSecretKeysCommand extends Command {
		public ListSecretKeysCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(
					required(choice(DatabaseName, Crypto),           always()),
				    required(choice(RelativeSlotNumber, TokenLabel), itemPresent(Crypto)),
					optional(Password,                               always()),
					optional(Type,                                   itemPresent(DatabaseName))
					),
				null);
			Debug.entering();
			Debug.exiting();
		}

		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view)
				throws KeyManagerException, CancelledException {
			Debug.entering(params, listener, view);

			DatabaseDescriptor sourceDescriptor = params.getSourceDescriptor(passwordHandler);

			KeyStoreItem<?> ks = getValidKeystoreItem(sourceDescriptor);
			if (!ks.supportsEntry(SecretKeyItem.class)) {
				KeyManagerException e = new KeyManagerException(
						ExceptionReason.INVALID_TYPE_FOR_ACTION,
						CommandType.ListSecretKeys.toString(),
						ks.getDescriptor().getType().toString());
				Debug.throwing(e);
				throw e;
			}

			Displayable[] items = ks.getEntries(SecretKeyItem.class).toArray(new Displayable[0]);
			if (items.length > 0) {
				view.showMessage(MessageFormat.format(Messages.getString("Message.SecretKeysIn"), sourceDescriptor.toString()));
				for (Displayable item : items) {
					view.showMessage("   " + item.toString());
				}
			} else {
				view.showMessage(Messages.getString("Message.NoSecretKeyFound"));
			}

			Debug.exiting(null);
			return null;
		}
	}

	/**
	 * Takes no parameters and shows the version string under the About title.
	 */
	static class VersionCommand extends Command {
		public VersionCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(), null);
			Debug.entering();
			Debug.exiting();
		}
		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view) throws KeyManagerException {
			Debug.entering(params, listener, view);
			String versionString = KeymanUtil.getVersionString();
			view.showMessage(versionString, Messages.getString("GUI.Title.About"));
			Debug.exiting(null);

			return null;
		}
	}

	/**
	 * Takes no parameters and shows the program usage text from CommandParser.
	 */
	static class HelpCommand extends Command {
		public HelpCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(), null);
			Debug.entering();
			Debug.exiting();
		}
		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view) throws KeyManagerException {
			Debug.entering(params, listener, view);
			view.showMessage(CommandParser.getProgramUsage());
			Debug.exiting(null);

			return null;
		}
	}


	/**
	 * Creates a security provider from a class name, optionally followed by constructor arguments,
	 * and installs it. It then checks that the provider can create at least one of the keystore
	 * types it declares, and removes it again if not.
	 */
	static class AddProviderCommand extends Command {

		private static final String KEY_STORE_PREFIX = "KeyStore.";
		public AddProviderCommand(ParameterMap map) {
			super(map, ValidatorFactory.newValidator(
			      required(Parameter.ProviderClass, always())
			),
			null);
			Debug.entering();
			Debug.exiting();
		}

		@SuppressWarnings({"rawtypes","unchecked"})
		@Override
		public ControlObject run(CommandParameters params, KeyManagerEventListener listener, Displayer view) throws KeyManagerException {
			Debug.entering(params, listener, view);
			final String classNameParam = params.getProviderClassName();
			String className = classNameParam;
			Object[] constructorParams = null;
			Class[] constructorClassList = null;
			// The parameter is fed one character at a time to the state-machine parser. Its first
			// token becomes the class name and the remaining tokens become String constructor
			// arguments. For example, tokens ["a.B", "x", "y"] select a.B's (String, String)
			// constructor called with "x" and "y". With an empty parameter the arrays stay null,
			// which reflection treats as the no-argument constructor.
			if (classNameParam.length() > 0) {
				StateMachineFactory.MainParser parser = StateMachineFactory.getMainParser();
				try {
					for (int i = 0; i < classNameParam.length(); i++) {
						parser.handle(classNameParam.charAt(i));
					}
				} catch (Exception e) {
					// Any parser failure is reported as CLASS_NOT_FOUND with the raw parameter.
					throw new KeyManagerException(ExceptionReason.CLASS_NOT_FOUND, e, classNameParam);
				}
				final String[] splitParams = parser.getTokens();
				className = splitParams[0];
				constructorParams = new String[splitParams.length-1];
				constructorClassList = new Class[splitParams.length-1];
				for (int i=1 ; i<splitParams.length ; i++) {
					constructorParams[i-1] = splitParams[i];
					constructorClassList[i-1] = String.class;
				}
			}
			final Class cl;
			try {
				cl = Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw new KeyManagerException(ExceptionReason.CLASS_NOT_FOUND, e, className);
			}
			final Object obj;
			try {
				Constructor constr = cl.getConstructor(constructorClassList);
				obj = constr.newInstance(constructorParams);
			} catch (Exception e) {
				// Every failure here, such as no matching constructor, an inaccessible constructor
				// or a constructor that throws, becomes CANNOT_INSTANTIATE_OBJECT.
				throw new KeyManagerException(ExceptionReason.CANNOT_INSTANTIATE_OBJECT, e, params.getProviderClassName());
			}
			if (obj instanceof Provider) {
				Provider prov = (Provider)obj;
				// Security.addProvider returns -1 when a provider with the same name is already
				// installed, and that case is rejected.
				final int index = Security.addProvider(prov);
				if (index == -1) {
					throw new KeyManagerException(ExceptionReason.PROVIDER_ALREADY_INSTALLED, params.getProviderClassName());
				}
				//Need to test if KeyStore can be instantiated
				final Set set = prov.keySet();
				final Iterator<?> iter = set.iterator();
				while (iter.hasNext()) {
					String key = (String)iter.next();
					// Provider property keys name services as "KeyStore.<type>", while keys with a
					// space carry attributes of a service. So "KeyStore.PKCS12" yields type
					// "PKCS12", but "KeyStore.PKCS12 ImplementedIn" is skipped.
					if (key.startsWith(KEY_STORE_PREFIX) && key.indexOf(' ') < 0) {
						final String keyStoreType = key.substring(KEY_STORE_PREFIX.length());
						try {
							// Only the first keystore type that the iteration reaches is tried. If
							// that fails, the provider is removed before the error is raised. A
							// provider that declares no keystore types passes without any check.
							KeyStore.getInstance(keyStoreType, prov.getName());
						} catch (Exception e) {
							Security.removeProvider(prov.getName());
							throw new KeyManagerException(ExceptionReason.KEY_STORE_INSTANTIATION_ERROR, e, keyStoreType);
						}
						//Just need to check that we can instantiate the first key store type
						break;
					}
				}
				fireKeyManagerEventProviderAdded(listener, prov.getName());
				Debug.exiting(null);
				return null;
			} else {
				// An instance of a class that is not a Provider is discarded and reported as
				// NOT_A_PROVIDER.
				throw new KeyManagerException(ExceptionReason.NOT_A_PROVIDER, params.getProviderClassName());
			}
		}
	}

	/**
	 * Sets permissions on the named output file and then on its stash file. The stash step depends
	 * on the flag from the most recent checkIfStashFileExists call, so callers check the same name
	 * beforehand.
	 */
	private static void setNewFilePermissions(String targetFileName)
			throws KeyManagerException {
		FilePermissions.setFilePermissions(targetFileName);
		setStashFilePermissions(targetFileName);
	}

	private static void setStashFilePermissions(String targetFileName)
			throws KeyManagerException {
		// Only a stash file that did not exist at the last check gets its permissions set. Because
		// the flag is shared, a check made for another name in between would decide this instead.
		if (!isStashFileExists) {
			String stashFile = getStashFileName(targetFileName);
			FilePermissions.setFilePermissions(new File(stashFile));
		}
	}

	private static String getStashFileName(String targetFileName) {
		// Cuts the name at its last dot and appends ".sth". For example, "keys.p12" gives
		// "keys.sth", "a.b.c" gives "a.b.sth", and "keys" with no dot gives "keys.sth".
		int index = targetFileName.lastIndexOf('.');
		if (index == -1) {
            index = targetFileName.length();
        }
		StringBuilder stashFile = new StringBuilder(targetFileName.subSequence(0, index)).append(".sth");
		return stashFile.toString();
	}

	/**
	 * Records in the shared flag whether the stash file for this name exists now. It must be
	 * called before the step that may create that stash file.
	 */
	private static void checkIfStashFileExists(String fileName) {
		String stashFile = getStashFileName(fileName);
		isStashFileExists = new File(stashFile).exists();
	}
}
