package com.ibm.gsk.ikeyman.command.cli;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns the words of a command line into tokens that the extractors read and mark as used.
 */
public final class TokeniserFactory {
	private TokeniserFactory() {
	}

	/**
	 * One word of the command line.
	 *
	 * @param <T> the type of the word
	 */
	public interface Token<T> {
		/**
		 * @return the word
		 */
		T getValue();

		/**
		 * @return the token of the next word, or null if this is the last one
		 */
		Token<T> getNext();

		/**
		 * @return true once an extractor has read the word
		 */
		boolean isUsed();

		/**
		 * Marks the word as read, so that no other extractor reads it.
		 */
		void setUsed();
	}

	/**
	 * Makes one token of each word, in order, each linked to the next.
	 *
	 * @param words the words of the command line, as the program's arguments
	 * @return the tokens, in the order of the words; empty if there are none
	 */
	public static List<Token<String>> tokenise(String... words) {
		List<StringToken> tokens = new ArrayList<StringToken>(words.length);
		// A null word becomes a token whose value is null. A null array fails on words.length.
		for (String word : words) {
			StringToken token = new StringToken(word);
			if (!tokens.isEmpty()) {
				// The previous token is linked here, so the last token's next stays null. No words
				// gives an empty list.
				tokens.get(tokens.size() - 1).next = token;
			}
			tokens.add(token);
		}
		// The list cannot be changed, but its tokens can still be marked as used. That shared flag
		// is how extractors avoid reading the same word twice.
		return Collections.<Token<String>> unmodifiableList(tokens);
	}

	private static class StringToken implements Token<String> {
		private final String value;
		private StringToken next = null;
		private boolean used = false;

		StringToken(String value) {
			this.value = value;
		}

		@Override
		public String getValue() {
			return value;
		}

		@Override
		public Token<String> getNext() {
			return next;
		}

		@Override
		public boolean isUsed() {
			return used;
		}

		@Override
		public void setUsed() {
			used = true;
		}
	}
}
