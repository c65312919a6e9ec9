package com.ibm.gsk.ikeyman.command.cli;

import com.ibm.gsk.ikeyman.command.Constants.CommandLineParameterEnum;
import com.ibm.gsk.ikeyman.command.cli.TokeniserFactory.Token;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.messages.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Extractors read one parameter, and its value, from the tokens of a command line.
 * <p>
 * A parameter starts at its tag: its flag, such as "-db", matched regardless of letter case, or,
 * for a parameter without a flag, one of its words. The extractor of the parameter reads the tag
 * and the value that follows it, marks the tokens it read as used, and records the value under
 * the parameter. A parameter given twice is refused.
 * </p>
 */
public final class ExtractorFactory {
	private ExtractorFactory() {
	}

	/**
	 * Reads one parameter from the tokens.
	 *
	 * @param <K> the type of the parameters
	 * @param <T> the type of the tokens
	 */
	public interface Extractor<K, T> {
		/**
		 * @param token an unused token
		 * @return true if the parameter starts at the token
		 */
		boolean matches(T token);

		/**
		 * @return true if the parameter starts with a flag, false if it is a bare word
		 */
		boolean isFlagged();

		/**
		 * Reads the parameter that starts at the token, marks the tokens read as used and records
		 * the value.
		 *
		 * @param token a token at which {@link #matches(Object)} is true
		 * @param extractors the extractors of all parameters, to tell a value from the start of
		 *        another parameter
		 * @param values the values read so far, by parameter; the value read is added
		 * @throws KeyManagerException DUPLICATE_PARAMETER if the parameter has a value already,
		 *         MISSING_PARAMETER_VALUE if the parameter needs a value and the command line
		 *         gives none
		 */
		void extract(T token, Collection<? extends Extractor<K, T>> extractors, Map<K, Object> values) throws KeyManagerException;

		/**
		 * @return how the parameter is written, for the usage text, for example "-db &lt;value&gt;"
		 *         or "-expiry [&lt;value&gt;]"
		 */
		String getSyntax();
	}

	/**
	 * @return the placeholder of a value in the usage text
	 */
	private static String getValuePlaceholder() {
		return Messages.getString("Usage.Value"); //$NON-NLS-1$
	}

	/**
	 * Returns the extractor of a parameter that is a flag followed by a value, such as
	 * "-db key.kdb". The value is the next word, whatever it is, unless it is another flag: then
	 * the value is missing. The value recorded is the word.
	 *
	 * @param key the parameter
	 * @return the extractor
	 */
	public static <K extends CommandLineParameterEnum> Extractor<K, Token<String>> newBinaryExtractor(K key) {
		return new MultiExtractor<K>(Collections.singletonList(key));
	}

	/**
	 * Returns the extractor of a parameter that is a flag alone, such as "-stash".
	 *
	 * @param key the parameter
	 * @param value the value recorded when the flag is given
	 * @return the extractor
	 */
	public static <K extends CommandLineParameterEnum> Extractor<K, Token<String>> newUnaryExtractor(K key, Object value) {
		return new UnaryExtractor<K>(key, value);
	}

	/**
	 * Returns the extractor of a parameter that is a flag with a value that may be left out,
	 * such as "-expiry [days]". The next word is the value unless there is none, or it is used
	 * already, or another parameter starts at it (a flag or a word of a parameter without a
	 * flag); then the default value is recorded.
	 *
	 * @param key the parameter
	 * @param defaultValue the value recorded when the flag has no value
	 * @return the extractor
	 */
	public static <K extends CommandLineParameterEnum> Extractor<K, Token<String>> newOptionalBinaryExtractor(K key, Object defaultValue) {
		return new OptionalBinaryExtractor<K>(key, defaultValue);
	}

	/**
	 * Returns the extractor of a parameter without a flag: a bare word out of a set, such as the
	 * list filter "personal". The word is recorded as it was given.
	 *
	 * @param key the parameter
	 * @param words the words of the parameter, as the keys of a map; a word is found as the map
	 *        finds its keys, so a map sorted regardless of letter case accepts any letter case
	 * @return the extractor
	 */
	public static <K extends CommandLineParameterEnum> Extractor<K, Token<String>> newTaglessExtractor(K key, Map<String, ?> words) {
		return new TaglessExtractor<K>(key, words);
	}

	/**
	 * Returns the extractor of a flag with a value that may be given more than once, each time
	 * for the next parameter: the first value goes to the first parameter, the second to the
	 * next, and so on. The flag is that of the first parameter.
	 *
	 * @param key the first parameter
	 * @param moreKeys the parameters that take the second and later values
	 * @return the extractor
	 */
	@SafeVarargs
	public static <K extends CommandLineParameterEnum> Extractor<K, Token<String>> newMultiExtractor(K key, K... moreKeys) {
		List<K> keys = new ArrayList<K>();
		keys.add(key);
		for (K moreKey : moreKeys) {
			keys.add(moreKey);
		}
		return new MultiExtractor<K>(keys);
	}

	/**
	 * The common part of the extractors of flags.
	 */
	private static abstract class FlagExtractor<K extends CommandLineParameterEnum> implements Extractor<K, Token<String>> {
		protected final K key;

		FlagExtractor(K key) {
			this.key = key;
		}

		@Override
		public boolean matches(Token<String> token) {
			return key.getCommandLineParameter().equalsIgnoreCase(token.getValue());
		}

		@Override
		public boolean isFlagged() {
			return true;
		}

		/**
		 * @return the token after the flag if it is there and unused, otherwise null
		 */
		protected static Token<String> nextUnused(Token<String> token) {
			Token<String> next = token.getNext();
			return next == null || next.isUsed() ? null : next;
		}

		protected void record(Object value, Map<K, Object> values) throws KeyManagerException {
			if (values.containsKey(key)) {
				throw new KeyManagerException(ExceptionReason.DUPLICATE_PARAMETER, key.getCommandLineParameter());
			}
			values.put(key, value);
		}

		/**
		 * @return true if one of the extractors starts a parameter at the token; with
		 *         flagsOnly, only the extractors of flags are asked
		 */
		protected static <K> boolean startsParameter(Token<String> token, Collection<? extends Extractor<K, Token<String>>> extractors, boolean flagsOnly) {
			for (Extractor<K, Token<String>> extractor : extractors) {
				if ((!flagsOnly || extractor.isFlagged()) && extractor.matches(token)) {
					return true;
				}
			}
			return false;
		}
	}

	private static class UnaryExtractor<K extends CommandLineParameterEnum> extends FlagExtractor<K> {
		private final Object value;

		UnaryExtractor(K key, Object value) {
			super(key);
			this.value = value;
		}

		@Override
		public void extract(Token<String> token, Collection<? extends Extractor<K, Token<String>>> extractors, Map<K, Object> values)
				throws KeyManagerException {
			token.setUsed();
			record(value, values);
		}

		@Override
		public String getSyntax() {
			return key.getCommandLineParameter();
		}
	}

	private static class OptionalBinaryExtractor<K extends CommandLineParameterEnum> extends FlagExtractor<K> {
		private final Object defaultValue;

		OptionalBinaryExtractor(K key, Object defaultValue) {
			super(key);
			this.defaultValue = defaultValue;
		}

		@Override
		public void extract(Token<String> token, Collection<? extends Extractor<K, Token<String>>> extractors, Map<K, Object> values)
				throws KeyManagerException {
			token.setUsed();
			Token<String> value = nextUnused(token);
			if (value == null || startsParameter(value, extractors, false)) {
				record(defaultValue, values);
			} else {
				value.setUsed();
				record(value.getValue(), values);
			}
		}

		@Override
		public String getSyntax() {
			return key.getCommandLineParameter() + " [" + getValuePlaceholder() + ']'; //$NON-NLS-1$
		}
	}

	private static class MultiExtractor<K extends CommandLineParameterEnum> extends FlagExtractor<K> {
		private final List<K> keys;

		MultiExtractor(List<K> keys) {
			super(keys.get(0));
			this.keys = Collections.unmodifiableList(keys);
		}

		@Override
		public void extract(Token<String> token, Collection<? extends Extractor<K, Token<String>>> extractors, Map<K, Object> values)
				throws KeyManagerException {
			token.setUsed();
			Token<String> value = nextUnused(token);
			if (value == null || startsParameter(value, extractors, true)) {
				throw new KeyManagerException(ExceptionReason.MISSING_PARAMETER_VALUE, key.getCommandLineParameter());
			}
			value.setUsed();
			for (K k : keys) {
				if (!values.containsKey(k)) {
					values.put(k, value.getValue());
					return;
				}
			}
			throw new KeyManagerException(ExceptionReason.DUPLICATE_PARAMETER, key.getCommandLineParameter());
		}

		@Override
		public String getSyntax() {
			return key.getCommandLineParameter() + ' ' + getValuePlaceholder();
		}
	}

	private static class TaglessExtractor<K extends CommandLineParameterEnum> implements Extractor<K, Token<String>> {
		private final K key;
		private final Map<String, ?> words;

		TaglessExtractor(K key, Map<String, ?> words) {
			this.key = key;
			this.words = words;
		}

		@Override
		public boolean matches(Token<String> token) {
			return token.getValue() != null && words.containsKey(token.getValue());
		}

		@Override
		public boolean isFlagged() {
			return false;
		}

		@Override
		public void extract(Token<String> token, Collection<? extends Extractor<K, Token<String>>> extractors, Map<K, Object> values)
				throws KeyManagerException {
			token.setUsed();
			if (values.containsKey(key)) {
				throw new KeyManagerException(ExceptionReason.DUPLICATE_PARAMETER, key.getCommandLineParameter());
			}
			values.put(key, token.getValue());
		}

		/**
		 * A parameter without a flag is shown by its name, and its words by the valid values.
		 */
		@Override
		public String getSyntax() {
			return key.getCommandLineParameter();
		}
	}
}
