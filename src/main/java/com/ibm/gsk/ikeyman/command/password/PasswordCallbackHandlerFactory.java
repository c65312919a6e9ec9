package com.ibm.gsk.ikeyman.command.password;

import com.ibm.gsk.ikeyman.command.Constants.Parameter;
import com.ibm.gsk.ikeyman.command.ParameterMap;
import com.ibm.gsk.ikeyman.messages.Messages;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.MessageFormat;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Callback handlers that ask the user for what a command needs but was not given on the command
 * line.
 */
public final class PasswordCallbackHandlerFactory {
	private PasswordCallbackHandlerFactory() {
	}

	/**
	 * Returns the handler of the command line. It handles:
	 * <ul>
	 * <li>{@link KeymanPasswordCallback}: asks for the password of the key database, once. On a
	 * console the password is not echoed. Without a console (input from a pipe or a file) one line
	 * of standard input is read as the password. The end of the input cancels: the callback's map stays
	 * null.</li>
	 * <li>{@link ConfirmationCallback} with the option type YES_NO_OPTION: asks the callback's
	 * prompt as a yes/no question and selects ConfirmationCallback.YES or NO. An empty answer or
	 * the end of the input selects the callback's default option; another answer asks again.</li>
	 * </ul>
	 * Prompts go to the console, or to standard error without one, so they never mix with the
	 * output on standard output.
	 *
	 * @return the handler
	 */
	public static CallbackHandler getCLIHandler() {
		return CLI_HANDLER;
	}

	/**
	 * One handler serves the whole run, so every prompt that has no console reads through the same
	 * standard input reader.
	 */
	private static final CallbackHandler CLI_HANDLER = new CLIHandler();

	private static class CLIHandler implements CallbackHandler {
		/**
		 * Standard input, when there is no console. It is created once and shared, because a
		 * reader may take more of the input than the line it returns.
		 */
		private BufferedReader standardInput = null;

		@Override
		public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
			for (Callback callback : callbacks) {
				if (callback instanceof KeymanPasswordCallback) {
					handlePassword((KeymanPasswordCallback) callback);
				} else if (isYesNoQuestion(callback)) {
					handleQuestion((ConfirmationCallback) callback);
				} else {
					// Callbacks before the unsupported one in the array have already been handled
					// and keep their answers.
					throw new UnsupportedCallbackException(callback);
				}
			}
		}

		private static boolean isYesNoQuestion(Callback callback) {
			return callback instanceof ConfirmationCallback
					&& ((ConfirmationCallback) callback).getOptionType() == ConfirmationCallback.YES_NO_OPTION;
		}

		private void handlePassword(KeymanPasswordCallback callback) throws IOException {
			// The trailing space separates the prompt from what the user types.
			String prompt = MessageFormat.format(Messages.getString(callback.isCreate() ? "Prompt.NewPassword" : "Prompt.Password"), //$NON-NLS-1$ //$NON-NLS-2$
					callback.getDescriptorType().toString(),
					callback.getFileName()) + ' ';

			String password;
			Console console = System.console();
			if (console != null) {
				// The prompt is passed as an argument to "%s", not as the format. A '%' in a file
				// name is then printed as it is. readPassword returns null at the end of the
				// input.
				char[] typed = console.readPassword("%s", prompt); //$NON-NLS-1$
				password = typed == null ? null : new String(typed);
			} else {
				password = readLine(prompt);
			}

			if (password == null) {
				// The input ended: the user cancelled.
				callback.setPasswordMap(null);
			} else {
				ParameterMap map = new ParameterMap();
				map.put(Parameter.Password, password);
				callback.setPasswordMap(map);
			}
		}

		private void handleQuestion(ConfirmationCallback callback) throws IOException {
			String yes = Messages.getString("Answer.Yes"); //$NON-NLS-1$
			String no = Messages.getString("Answer.No"); //$NON-NLS-1$
			// The question is a format argument, not part of the pattern, so apostrophes or braces
			// in it are printed as they are.
			String prompt = MessageFormat.format(Messages.getString("Prompt.YesNo"), callback.getPrompt(), yes, no) + ' '; //$NON-NLS-1$

			while (true) {
				Console console = System.console();
				String answer = console != null ? console.readLine("%s", prompt) : readLine(prompt); //$NON-NLS-1$
				// Returning the default at the end of the input keeps a closed input from looping
				// forever. Only a non-empty answer that is neither word asks again.
				if (answer == null || answer.trim().length() == 0) {
					callback.setSelectedIndex(callback.getDefaultOption());
					return;
				}
				answer = answer.trim();
				if (isAnswer(answer, yes)) {
					callback.setSelectedIndex(ConfirmationCallback.YES);
					return;
				}
				if (isAnswer(answer, no)) {
					callback.setSelectedIndex(ConfirmationCallback.NO);
					return;
				}
			}
		}

		/**
		 * An answer is the word or its first letter, in any letter case.
		 */
		private static boolean isAnswer(String answer, String word) {
			// Yes is tested first, so if both words start with the same letter, that letter means
			// yes. With "Yes" and "No", "y", "YES" and "n" are answers, and "ye" is not.
			return answer.equalsIgnoreCase(word) || (word.length() > 0 && answer.equalsIgnoreCase(word.substring(0, 1)));
		}

		/**
		 * Shows the prompt on standard error and reads one line of standard input.
		 *
		 * @return the line without its line terminator, or null at the end of the input
		 */
		private String readLine(String prompt) throws IOException {
			PrintStream err = System.err;
			err.print(prompt);
			err.flush();
			if (standardInput == null) {
				standardInput = new BufferedReader(new InputStreamReader(System.in));
			}
			String line = standardInput.readLine();
			// Input that does not come from a terminal is not echoed, so the line break after the
			// prompt is written here; otherwise the next output would follow the prompt.
			err.println();
			return line;
		}
	}
}
