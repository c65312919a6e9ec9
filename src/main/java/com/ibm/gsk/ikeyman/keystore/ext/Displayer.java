package com.ibm.gsk.ikeyman.keystore.ext;

import com.ibm.gsk.ikeyman.error.KeyManagerException;

/**
 * The view that commands show their results in: the console on the command line, a window in the
 * graphical interface.
 */
public interface Displayer {
	/**
	 * Shows a message.
	 *
	 * @param message the text
	 */
	public void showMessage(String message);

	/**
	 * Shows a message under a title; a view without titles shows the message alone.
	 *
	 * @param message the text
	 * @param title the title, for example of a message window
	 */
	public void showMessage(String message, String title);

	/**
	 * Shows the details of an item of a key database.
	 *
	 * @param item the item
	 * @throws KeyManagerException if the details cannot be read
	 */
	public void displayDetails(Displayable item) throws KeyManagerException;
}
