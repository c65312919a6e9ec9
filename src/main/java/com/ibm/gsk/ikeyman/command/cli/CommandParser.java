package com.ibm.gsk.ikeyman.command.cli;

import com.ibm.gsk.ikeyman.command.Constants.CommandObject;
import com.ibm.gsk.ikeyman.command.Constants.CommandType;
import com.ibm.gsk.ikeyman.command.Constants.Parameter;
import com.ibm.gsk.ikeyman.command.ParameterMap;
import com.ibm.gsk.ikeyman.command.cli.ExtractorFactory.Extractor;
import com.ibm.gsk.ikeyman.command.cli.TokeniserFactory.Token;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.messages.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the command line <code>&lt;object&gt; &lt;action&gt; [parameters]</code>, for example
 * <code>-cert -list personal -db key.kdb -pw secret</code>, into a parameter map.
 * <p>
 * The object and action flags are those of Constants.CommandObject and Constants.CommandType;
 * an object with a single action that has no flag of its own (-version, -help) is the whole
 * command. The parameters follow in any order, each read by the extractor that
 * Constants.Parameter gives it. Flags match regardless of letter case. Only the objects that are
 * enabled, and their actions, can be given.
 * </p>
 */
public final class CommandParser {
	private static final String INDENT = "  "; //$NON-NLS-1$

	private CommandParser() {
	}

	/**
	 * Reads a command line. An empty command line asks for the usage, like -help.
	 *
	 * @param arguments the words of the command line
	 * @return the parameter map: the command type, and for each parameter given its value as
	 *         typed, or as the parameter's extractor records it for a flag without a value (for
	 *         example true for -stash)
	 * @throws KeyManagerException INVALID_OBJECT if the first word is no enabled object,
	 *         INVALID_ACTION if the second word is no action of the object, UNKNOWN_PARAMETER if
	 *         a later word starts no parameter, MISSING_PARAMETER_VALUE or DUPLICATE_PARAMETER
	 *         from the extractors
	 */
	public static ParameterMap parse(String... arguments) throws KeyManagerException {
		ParameterMap map = new ParameterMap();
		List<Token<String>> tokens = TokeniserFactory.tokenise(arguments);
		if (tokens.isEmpty()) {
			map.setCommandType(CommandType.Help);
			return map;
		}

		Token<String> objectToken = tokens.get(0);
		objectToken.setUsed();
		CommandObject object = getObject(objectToken.getValue());
		map.setCommandType(getAction(object, objectToken.getNext()));

		List<Extractor<Parameter, Token<String>>> extractors = new ArrayList<Extractor<Parameter, Token<String>>>();
		for (Parameter parameter : Parameter.values()) {
			Extractor<Parameter, Token<String>> extractor = parameter.getExtractor();
			// SecondPassword has no extractor: the Password extractor fills it.
			if (extractor != null) {
				extractors.add(extractor);
			}
		}

		Map<Parameter, Object> values = new EnumMap<Parameter, Object>(Parameter.class);
		for (Token<String> token : tokens) {
			if (token.isUsed()) {
				continue;
			}
			Extractor<Parameter, Token<String>> extractor = getExtractor(token, extractors);
			if (extractor == null) {
				throw new KeyManagerException(ExceptionReason.UNKNOWN_PARAMETER, token.getValue());
			}
			extractor.extract(token, extractors, values);
		}

		for (Map.Entry<Parameter, Object> value : values.entrySet()) {
			map.put(value.getKey(), value.getValue());
		}
		return map;
	}

	/**
	 * Builds the usage text: the syntax of the command line, each enabled object with each of its
	 * actions and the action's description, then each parameter with the values it accepts where
	 * they are a fixed set or range. Which parameters an action takes is checked when it runs.
	 *
	 * @return the usage text, with the platform's line separators
	 */
	public static String getProgramUsage() {
		List<String[]> actionRows = new ArrayList<String[]>();
		for (CommandObject object : CommandObject.values()) {
			if (!object.isEnabled()) {
				continue;
			}
			for (CommandType action : object.getActions()) {
				String command = object.getCommandLineParameter();
				if (action.getCommandLineParameter() != null) {
					command += ' ' + action.getCommandLineParameter();
				}
				actionRows.add(new String[] { command, action.getLongDescription() });
			}
		}

		List<String[]> parameterRows = new ArrayList<String[]>();
		for (Parameter parameter : Parameter.values()) {
			Extractor<Parameter, Token<String>> extractor = parameter.getExtractor();
			// SecondPassword has no extractor; it is given with the flag of Password.
			if (extractor == null) {
				continue;
			}
			String validValues = parameter.getValidValues();
			parameterRows.add(new String[] { extractor.getSyntax(),
					validValues == null ? null : MessageFormat.format(Messages.getString("Usage.ValidValues"), validValues) }); //$NON-NLS-1$
		}

		int width = 0;
		for (String[] row : actionRows) {
			width = Math.max(width, row[0].length());
		}
		for (String[] row : parameterRows) {
			width = Math.max(width, row[0].length());
		}

		String lineSeparator = System.lineSeparator();
		StringBuilder usage = new StringBuilder(Messages.getString("Usage.Syntax")); //$NON-NLS-1$
		usage.append(lineSeparator).append(lineSeparator).append(Messages.getString("Usage.Actions")); //$NON-NLS-1$
		appendRows(usage, actionRows, width);
		usage.append(lineSeparator).append(lineSeparator).append(Messages.getString("Usage.Parameters")); //$NON-NLS-1$
		appendRows(usage, parameterRows, width);
		return usage.toString();
	}

	/**
	 * Appends one line for each row: the first column indented and padded to the width, then the
	 * second, if any.
	 */
	private static void appendRows(StringBuilder usage, List<String[]> rows, int width) {
		for (String[] row : rows) {
			usage.append(System.lineSeparator()).append(INDENT).append(row[0]);
			if (row[1] != null) {
				for (int i = row[0].length(); i < width + INDENT.length(); i++) {
					usage.append(' ');
				}
				usage.append(row[1]);
			}
		}
	}

	private static CommandObject getObject(String word) throws KeyManagerException {
		List<String> validObjects = new ArrayList<String>();
		for (CommandObject object : CommandObject.values()) {
			if (object.isEnabled()) {
				if (object.getCommandLineParameter().equalsIgnoreCase(word)) {
					return object;
				}
				validObjects.add(object.getCommandLineParameter());
			}
		}
		throw new KeyManagerException(ExceptionReason.INVALID_OBJECT, word, validObjects.toString());
	}

	/**
	 * Reads the action of an object from the token after the object, or takes the object's only
	 * action if that has no flag.
	 */
	private static CommandType getAction(CommandObject object, Token<String> token) throws KeyManagerException {
		List<CommandType> actions = object.getActions();
		if (actions.size() == 1 && actions.get(0).getCommandLineParameter() == null) {
			return actions.get(0);
		}

		String word = token == null ? "" : token.getValue(); //$NON-NLS-1$
		List<String> validActions = new ArrayList<String>();
		for (CommandType action : actions) {
			if (action.getCommandLineParameter() == null) {
				continue;
			}
			if (action.getCommandLineParameter().equalsIgnoreCase(word)) {
				token.setUsed();
				return action;
			}
			validActions.add(action.getCommandLineParameter());
		}
		throw new KeyManagerException(ExceptionReason.INVALID_ACTION, word, object.getCommandLineParameter(), validActions.toString());
	}

	private static Extractor<Parameter, Token<String>> getExtractor(Token<String> token, List<Extractor<Parameter, Token<String>>> extractors) {
		for (Extractor<Parameter, Token<String>> extractor : extractors) {
			if (extractor.matches(token)) {
				return extractor;
			}
		}
		return null;
	}
}
