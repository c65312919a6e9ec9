package com.ibm.gsk.ikeyman.command.password;

import com.ibm.gsk.ikeyman.command.Constants.DatabaseType;
import com.ibm.gsk.ikeyman.command.ParameterMap;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.DescriptorType;

import javax.security.auth.callback.Callback;

/**
 * Asks a callback handler for the password of a key database that was opened or created without
 * one. The handler answers with a parameter map that holds at least Parameter.Password (a
 * String); a handler that can also ask for them may add Parameter.StashPassword (a Boolean) and
 * Parameter.Expire (an Integer number of days). A handler whose user cancelled leaves the map
 * null.
 */
public class KeymanPasswordCallback implements Callback {
	/**
	 * These describe the database to the handler, which uses the role and the name in its prompt.
	 */
	private final DatabaseType type;
	private final DescriptorType descriptorType;
	private final String fileName;
	private final boolean create;

	/**
	 * This stays null until a handler answers, and setting null means the user cancelled. A caller
	 * cannot tell a cancel from an unanswered callback.
	 */
	private ParameterMap passwordMap = null;

	/**
	 * @param type the type of the key database
	 * @param descriptorType the role of the key database in the command: source, target or
	 *        secondary
	 * @param fileName the name of the key database (for a token, its cryptographic module)
	 * @param create true if the key database is being created, so its password is a new one
	 */
	public KeymanPasswordCallback(DatabaseType type, DescriptorType descriptorType, String fileName, boolean create) {
		this.type = type;
		this.descriptorType = descriptorType;
		this.fileName = fileName;
		this.create = create;
	}

	/**
	 * @return the type of the key database
	 */
	public DatabaseType getDatabaseType() {
		return type;
	}

	/**
	 * @return the role of the key database in the command
	 */
	public DescriptorType getDescriptorType() {
		return descriptorType;
	}

	/**
	 * @return the name of the key database
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @return true if the key database is being created
	 */
	public boolean isCreate() {
		return create;
	}

	/**
	 * Gives the handler's answer.
	 *
	 * @return the map with the password and the other values the handler asked for, or null if
	 *         the user cancelled or no handler answered
	 */
	public ParameterMap getPasswordMap() {
		return passwordMap;
	}

	/**
	 * Sets the handler's answer.
	 *
	 * @param map the map with the password and the other values asked for, or null if the user
	 *        cancelled
	 */
	public void setPasswordMap(ParameterMap map) {
		// A later answer replaces an earlier one; the callback keeps only the last map set.
		this.passwordMap = map;
	}
}
