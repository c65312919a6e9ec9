package com.ibm.gsk.ikeyman.command;

import com.ibm.gsk.ikeyman.command.Constants.CommandType;
import com.ibm.gsk.ikeyman.command.Constants.Parameter;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.DatabaseDescriptor;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * The command to run and the parameters given for it. A parameter's value is kept as given:
 * the text typed on the command line, or an object of the parameter's type when a program part
 * sets it; the command parses it when it runs. A parameter can be present with a null value, for
 * example a database without a password. The parameters are kept in their declaration order.
 * <p>
 * A map can also carry the descriptors of the source and target databases, for a database that
 * the parameters cannot describe again (a cryptographic token).
 * </p>
 */
public class ParameterMap {
	/**
	 * EnumMap iterates in the declaration order of Parameter, not the order of put(), and allows
	 * null values, so a parameter can be present with a null value.
	 */
	private final Map<Parameter, Object> values = new EnumMap<Parameter, Object>(Parameter.class);
	private CommandType commandType;
	private DatabaseDescriptor sourceDescriptor;
	private DatabaseDescriptor targetDescriptor;

	/**
	 * @param type the command to run
	 */
	public void setCommandType(CommandType type) {
		commandType = type;
	}

	/**
	 * The same as setCommandType().
	 *
	 * @param type the command to run
	 */
	public void put(CommandType type) {
		setCommandType(type);
	}

	/**
	 * @return the command to run, or null if none is set
	 */
	public CommandType getCommandType() {
		return commandType;
	}

	/**
	 * Sets a parameter, replacing its earlier value. For a parameter that takes no value (see
	 * Parameter.isUnary()), text is stored as the value the parameter gives for it
	 * (Parameter.getUnaryValue()), so a flag stored as "" reads as true.
	 *
	 * @param parameter the parameter
	 * @param value the text typed for it or its typed value; may be null
	 */
	public void put(Parameter parameter, Object value) {
		// Only text is converted; a typed value for a unary parameter, such as a Boolean, is
		// stored as it is.
		if (parameter.isUnary() && value instanceof String) {
			values.put(parameter, parameter.getUnaryValue((String) value));
		} else {
			values.put(parameter, value);
		}
	}

	/**
	 * @param parameter the parameter
	 * @return its value as stored, or null if it is absent or has a null value
	 */
	public Object get(Parameter parameter) {
		// Absent and null look the same here; containsKey() tells them apart.
		return values.get(parameter);
	}

	/**
	 * @param parameter the parameter
	 * @return true if the parameter is present, even with a null value
	 */
	public boolean containsKey(Parameter parameter) {
		return values.containsKey(parameter);
	}

	/**
	 * @param parameter the parameter to remove
	 * @return its value, or null if it was absent
	 */
	public Object remove(Parameter parameter) {
		return values.remove(parameter);
	}

	/**
	 * @return the parameters present, in their declaration order
	 */
	Set<Parameter> keySet() {
		// This is the map's own key set, so removing from it removes the parameter.
		return values.keySet();
	}

	/**
	 * @param descriptor the source database the command uses instead of the one the parameters
	 *        describe
	 */
	public void setSourceDescriptor(DatabaseDescriptor descriptor) {
		sourceDescriptor = descriptor;
	}

	/**
	 * @return the source database set with setSourceDescriptor(), or null
	 */
	public DatabaseDescriptor getSourceDescriptor() {
		return sourceDescriptor;
	}

	/**
	 * @param descriptor the target database the command uses instead of the one the parameters
	 *        describe
	 */
	public void setTargetDescriptor(DatabaseDescriptor descriptor) {
		targetDescriptor = descriptor;
	}

	/**
	 * @return the target database set with setTargetDescriptor(), or null
	 */
	public DatabaseDescriptor getTargetDescriptor() {
		return targetDescriptor;
	}

	/**
	 * Shows the command and the parameters, with the passwords hidden, for the trace.
	 */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		// A missing command type is written as "null".
		text.append(commandType == null ? null : commandType.name()).append(' ');
		text.append('{');
		boolean first = true;
		for (Map.Entry<Parameter, Object> entry : values.entrySet()) {
			if (!first) {
				text.append(", "); //$NON-NLS-1$
			}
			first = false;
			text.append(entry.getKey().name()).append('=');
			// A null password is shown as null, so the trace tells whether a password was given
			// without showing it.
			text.append(isPassword(entry.getKey()) && entry.getValue() != null ? "***" : entry.getValue()); //$NON-NLS-1$
		}
		return text.append('}').toString();
	}

	private static boolean isPassword(Parameter parameter) {
		// A password parameter missing from this list appears in plain text in the trace.
		switch (parameter) {
		case Password:
		case SecondPassword:
		case NewPassword:
		case TargetPassword:
		case SecondaryDbPassword:
			return true;
		default:
			return false;
		}
	}
}
