package com.ibm.gsk.ikeyman.command.cli;

import com.ibm.crypto.provider.IBMJCE;
import com.ibm.gsk.ikeyman.command.Command;
import com.ibm.gsk.ikeyman.command.CommandFactory;
import com.ibm.gsk.ikeyman.command.Constants;
import com.ibm.gsk.ikeyman.command.ControlObjectFactory.ChoiceObject;
import com.ibm.gsk.ikeyman.command.ControlObjectFactory.ControlObject;
import com.ibm.gsk.ikeyman.command.ControlObjectFactory.MessageObject;
import com.ibm.gsk.ikeyman.command.ControlObjectFactory.RunCommandObject;
import com.ibm.gsk.ikeyman.command.KeyStoreItemLoader;
import com.ibm.gsk.ikeyman.command.password.PasswordCallbackHandlerFactory;
import com.ibm.gsk.ikeyman.error.CancelledException;
import com.ibm.gsk.ikeyman.error.InternalKeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.stubs.SystemRootStoreProvider;
import com.ibm.gsk.ikeyman.util.Debug;
import com.ibm.gsk.ikeyman.util.KeymanSettings;
import com.ibm.security.cmskeystore.CMSProvider;

import java.io.IOException;
import java.security.Security;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * The start of the command line tool: <code>&lt;object&gt; &lt;action&gt; [parameters]</code>,
 * for example <code>-keydb -create -db key.kdb -pw secret -stash</code>.
 * <p>
 * It runs the command the arguments give, answers what the command leaves to do (a message to
 * show, a yes/no question to ask, a command to run next), and exits with the status 0 when the
 * command succeeded. When it failed, or the user cancelled a prompt, the reason is written to
 * standard error and the status is 1.
 * </p>
 */
public final class Main {
	private Main() {
	}

	/**
	 * @param args the object, the action and the parameters of the command
	 */
	public static void main(String[] args) {
		// run returns the status instead of exiting, so it can be called without ending the
		// virtual machine; only main calls System.exit.
		System.exit(run(args));
	}

	static int run(String[] args) {
		// The settings are loaded when KeymanSettings is first used; this must happen before
		// Constants is used, because its enums read the settings while they are built.
		KeymanSettings.setCLI(true);

		// The tool's own providers are added after the runtime's, which keep serving what they
		// serve; these add the algorithms and key database types the runtime lacks.
		Security.addProvider(new IBMJCE());
		Security.addProvider(new CMSProvider());
		// The system certificate store type (DatabaseType.MSCapi) is opened through the provider
		// "SunMSCAPI", which only Windows runtimes install; elsewhere a stand-in takes its place.
		if (Security.getProvider(SystemRootStoreProvider.NAME) == null) {
			Security.addProvider(new SystemRootStoreProvider());
		}
		// Messages name parameters and actions as they are typed.
		Constants.Parameter.setDisplayer(Constants.Parameter::getCommandLineParameter);
		Constants.CommandType.setDisplayer(Constants.CommandType::getCommandLineParameter);

		CallbackHandler handler = PasswordCallbackHandlerFactory.getCLIHandler();
		// Password prompts and yes/no questions go through this one handler, so they share the
		// same way of reading standard input.
		CommandFactory.setCallbackHandler(handler);
		// The questions the commands return are asked on the console.
		Command.setControlObjectsEnabled(true);

		ConsoleDisplayer view = new ConsoleDisplayer();
		KeyStoreItemLoader loader = new KeyStoreItemLoader();
		int status = 0;
		try {
			Command command = CommandFactory.getCommand(CommandParser.parse(args));
			runCommand(command, loader, handler, view);
		} catch (CancelledException | KeyManagerException e) {
			Debug.throwing(e);
			System.err.println(e.getMessage());
			status = 1;
		} finally {
			try {
				// This runs even after a failure, so every database the commands opened is closed
				// before exit.
				loader.closeAll();
			} catch (KeyManagerException e) {
				Debug.throwing(e);
				// A close failure after an earlier failure is only logged. The first error stays
				// the one shown, and the status is already 1.
				if (status == 0) {
					System.err.println(e.getMessage());
					status = 1;
				}
			}
		}
		return status;
	}

	/**
	 * Runs the command, then what it leaves to do, until nothing is left.
	 */
	private static void runCommand(Command command, KeyStoreItemLoader loader, CallbackHandler handler, ConsoleDisplayer view)
			throws KeyManagerException, CancelledException {
		while (command != null) {
			// No event listener is passed, so the changes a command makes are not reported to any
			// view.
			ControlObject control = command.invoke(loader, null, view);
			// The loop stops unless a question or a RunCommandObject names the next command. A
			// message, no result or any other result ends it.
			command = null;
			if (control instanceof MessageObject) {
				view.showMessage(((MessageObject) control).getMessage());
			} else if (control instanceof ChoiceObject) {
				ChoiceObject choice = (ChoiceObject) control;
				// ask() passes NO as the default, so an empty answer or the end of the input takes
				// the no branch, which may be null and end the loop.
				command = ask(handler, choice.getQuestion()) ? choice.getYesCommand() : choice.getNoCommand();
			} else if (control instanceof RunCommandObject) {
				command = ((RunCommandObject) control).getCommand();
			}
		}
	}

	/**
	 * Asks a yes/no question through the handler; no answer counts as no.
	 *
	 * @return true if the answer is yes
	 */
	private static boolean ask(CallbackHandler handler, String question) throws KeyManagerException {
		ConfirmationCallback callback = new ConfirmationCallback(question,
				ConfirmationCallback.INFORMATION,
				ConfirmationCallback.YES_NO_OPTION,
				ConfirmationCallback.NO);
		try {
			handler.handle(new Callback[] { callback });
		} catch (IOException e) {
			throw new KeyManagerException(ExceptionReason.IO_ERROR, e);
		} catch (UnsupportedCallbackException e) {
			throw new InternalKeyManagerException(ExceptionReason.UNSUPPORTED_CALLBACK, e);
		}
		return callback.getSelectedIndex() == ConfirmationCallback.YES;
	}
}
