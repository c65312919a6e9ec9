package com.ibm.gsk.ikeyman.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * State machines that read text one character at a time.
 */
public final class StateMachineFactory {
	private StateMachineFactory() {
	}

	/**
	 * Splits a line into tokens. Tokens are separated by white space. A part of a token between
	 * double quotes keeps its white space, for example the line
	 * <code>com.example.Provider "C:\Program Files\token.cfg"</code> gives the two tokens
	 * <code>com.example.Provider</code> and <code>C:\Program Files\token.cfg</code>; the quotes
	 * themselves are not part of the token, and <code>""</code> gives an empty token. There is no
	 * escape character, so back slashes are kept as they are.
	 */
	public interface MainParser {
		/**
		 * Reads the next character of the line.
		 *
		 * @param c the character
		 * @throws ParseException if the character is a control character other than white space
		 */
		void handle(char c) throws ParseException;

		/**
		 * Gives the tokens read so far, including the one being read. A quote that was never
		 * closed ends at the end of the line. The parser can go on reading afterwards.
		 *
		 * @return the tokens in order; a line without tokens gives one empty token, so the first
		 *         token always exists
		 */
		String[] getTokens();
	}

	/**
	 * @return a new parser, positioned at the start of a line
	 */
	public static MainParser getMainParser() {
		return new MainParserImpl();
	}

	private static class MainParserImpl implements MainParser {
		/**
		 * The states: between tokens, in the unquoted part of a token, in a quoted part.
		 */
		private enum State {
			BETWEEN_TOKENS, IN_TOKEN, IN_QUOTES
		}

		private static final char QUOTE = '"';

		private final List<String> tokens = new ArrayList<String>();
		private final StringBuilder token = new StringBuilder();
		private State state = State.BETWEEN_TOKENS;
		private int position = 0;

		@Override
		public void handle(char c) throws ParseException {
			// Tab, newline and other white-space controls pass and act as separators. The check
			// comes before position++, so the reported position is the zero-based index of the
			// character.
			if (Character.isISOControl(c) && !Character.isWhitespace(c)) {
				throw new ParseException("Control character " + (int) c + " at position " + position, position); //$NON-NLS-1$ //$NON-NLS-2$
			}
			position++;

			switch (state) {
				case BETWEEN_TOKENS:
					// A quote between tokens starts a token by itself, which is how "" gives an
					// empty token.
					if (c == QUOTE) {
						state = State.IN_QUOTES;
					} else if (!Character.isWhitespace(c)) {
						token.append(c);
						state = State.IN_TOKEN;
					}
					break;
				case IN_TOKEN:
					// A quote inside a token only switches state, so ab"c d"e is the one token abc
					// de.
					if (c == QUOTE) {
						state = State.IN_QUOTES;
					} else if (Character.isWhitespace(c)) {
						tokens.add(token.toString());
						token.setLength(0);
						state = State.BETWEEN_TOKENS;
					} else {
						token.append(c);
					}
					break;
				case IN_QUOTES:
					if (c == QUOTE) {
						// A closing quote goes back into the token, not between tokens, so what
						// follows directly joins the same token.
						state = State.IN_TOKEN;
					} else {
						token.append(c);
					}
					break;
			}
		}

		@Override
		public String[] getTokens() {
			// A copy is made so that calling this changes no state, and reading can go on.
			List<String> result = new ArrayList<String>(tokens);
			if (state != State.BETWEEN_TOKENS) {
				// The open token is added even inside an unclosed quote.
				result.add(token.toString());
			}
			if (result.isEmpty()) {
				// A line that is empty or all white space gives a single empty token.
				result.add(""); //$NON-NLS-1$
			}
			return result.toArray(new String[result.size()]);
		}
	}
}
