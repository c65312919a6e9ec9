package com.ibm.gsk.ikeyman.messages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the texts shown to the user, read from the message file KeymanMessages.properties
 * shipped in this package (and its translations, chosen by the default locale).
 * <p>
 * A text may mark the mnemonic of a label with '&amp;' before the mnemonic character, for
 * example "&amp;Key label"; "&amp;&amp;" stands for a plain '&amp;'. getString() returns the text
 * without the marks, getStringWithMnemonics() returns it with them, for a label that shows the
 * mnemonic.
 * </p>
 */
public final class Messages {
	/**
	 * The base name of the message file, in the package of this class.
	 */
	private static final String BUNDLE_NAME = Messages.class.getPackage().getName() + ".KeymanMessages"; //$NON-NLS-1$

	/**
	 * The character that marks the next character as the mnemonic.
	 */
	private static final char MNEMONIC_MARKER = '&';

	private Messages() {
	}

	/**
	 * Returns the text for a key, without mnemonic marks. The bundle is looked up on each call,
	 * so the text follows the default locale at that moment.
	 *
	 * @param key the message key
	 * @return the text, or the key between '!' characters if the message file has no such key
	 */
	public static String getString(String key) {
		StringBuilder text = new StringBuilder();
		removeMnemonicMarkers(lookUp(key), text);
		return text.toString();
	}

	/**
	 * Returns the text for a key as written in the message file, with its mnemonic marks.
	 *
	 * @param key the message key
	 * @return the text, or the key between '!' characters if the message file has no such key
	 */
	public static String getStringWithMnemonics(String key) {
		return lookUp(key);
	}

	private static String lookUp(String key) {
		try {
			// ResourceBundle caches loaded bundles, so a repeated lookup costs a cache hit, not a
			// file read.
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			// A missing key, or a missing message file, shows as "!key!" on screen instead of
			// throwing.
			return '!' + key + '!';
		}
	}

	/**
	 * Drops each single marker and turns each doubled marker into one plain character.
	 *
	 * @param text the text with its mnemonic marks
	 * @param result receives the text without the marks
	 * @return the index in result of the first marked character, or -1 if none is marked
	 */
	public static int removeMnemonicMarkers(String text, StringBuilder result) {
		int mnemonicIndex = -1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A marker that is the last character has nothing after it and is dropped.
			if (c == MNEMONIC_MARKER && i + 1 < text.length()) {
				i++;
				// Only the first single marker sets the index; later single markers are still
				// removed. For example, "&Key && &label" gives "Key & label" and returns 0.
				if (text.charAt(i) != MNEMONIC_MARKER && mnemonicIndex < 0) {
					// The index points into result, not text, because removed markers shift
					// positions. For example, "a&&b&c" gives "a&bc" and returns 3.
					mnemonicIndex = result.length();
				}
				result.append(text.charAt(i));
			} else if (c != MNEMONIC_MARKER) {
				result.append(c);
			}
		}
		return mnemonicIndex;
	}
}
