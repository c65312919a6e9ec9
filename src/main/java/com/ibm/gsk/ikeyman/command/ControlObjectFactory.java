package com.ibm.gsk.ikeyman.command;

/**
 * Builds the objects a command returns to its caller when something remains to be done after it
 * has run: a message to show, a yes/no question whose answer selects the command to run next, or
 * a command to run next. A command that returns null leaves nothing to do. The caller tells the
 * kinds apart with instanceof and runs a command it is given with the same loader, listener and
 * view, handling the control object that command returns in turn.
 */
public final class ControlObjectFactory {
	/**
	 * No instances; the static factories are the only way to build control objects.
	 */
	private ControlObjectFactory() {
	}

	/**
	 * What a command leaves its caller to do. It is one of MessageObject, ChoiceObject and
	 * RunCommandObject.
	 */
	public interface ControlObject {
	}

	/**
	 * A message to show to the user.
	 */
	public interface MessageObject extends ControlObject {
		/**
		 * @return the message text
		 */
		String getMessage();
	}

	/**
	 * A question to put to the user; the answer selects the command to run.
	 */
	public interface ChoiceObject extends ControlObject {
		/**
		 * @return the question text
		 */
		String getQuestion();

		/**
		 * @return the command to run if the answer is yes, or null for none
		 */
		Command getYesCommand();

		/**
		 * @return the command to run if the answer is no, or null for none
		 */
		Command getNoCommand();
	}

	/**
	 * A command to run without asking.
	 */
	public interface RunCommandObject extends ControlObject {
		/**
		 * @return the command to run
		 */
		Command getCommand();
	}

	/**
	 * @param message the message text
	 * @return a control object that shows the message
	 */
	public static ControlObject newMessage(final String message) {
		// Each call builds a new object that keeps the text as given, null included; two messages
		// with the same text are not equal, since equals is the one from Object.
		return new MessageObject() {
			@Override
			public String getMessage() {
				return message;
			}
		};
	}

	/**
	 * @param question the question text
	 * @param yesCommand the command to run if the answer is yes, or null
	 * @param noCommand the command to run if the answer is no, or null
	 * @return a control object that asks the question
	 */
	public static ControlObject newChoiceCommand(final String question, final Command yesCommand, final Command noCommand) {
		// Either command may be null, and then that answer leads to no further command.
		return new ChoiceObject() {
			@Override
			public String getQuestion() {
				return question;
			}

			@Override
			public Command getYesCommand() {
				return yesCommand;
			}

			@Override
			public Command getNoCommand() {
				return noCommand;
			}
		};
	}

	/**
	 * @param command the command to run
	 * @return a control object that runs the command
	 */
	public static ControlObject newCommandObject(final Command command) {
		// The command is kept as given; a null command is not rejected here.
		return new RunCommandObject() {
			@Override
			public Command getCommand() {
				return command;
			}
		};
	}
}
