package com.ibm.gsk.ikeyman.command;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * Parsers that turn the value of a parameter into the object the commands use. A value is either
 * the text typed on the command line or an object that already has the wanted type (a default
 * value, or a value set by the graphical interface), and every parser accepts both forms where
 * the conversion allows it.
 */
public final class ParserFactory {
	/**
	 * No instances; only the static factories are used.
	 */
	private ParserFactory() {
	}

	/**
	 * Converts a parameter value to its typed form.
	 *
	 * @param <T> the type of the parsed value
	 */
	public interface Parser<T> {
		/**
		 * @param value the value to parse, as typed or already converted
		 * @return the parsed value
		 * @throws KeyManagerException if the value is not accepted
		 */
		T parse(Object value) throws KeyManagerException;

		/**
		 * @return the accepted values written as a list, for example "[512, 1024]" or "1-7300",
		 *         or null if any value of the type is accepted
		 */
		String getValidValues();
	}

	/**
	 * Converts text to a typed value; a Parser built by getDelegateParser uses it for values
	 * that are text.
	 *
	 * @param <T> the type of the parsed value
	 */
	public interface ParserDelegate<T> {
		/**
		 * @param value the text to parse
		 * @return the parsed value
		 * @throws KeyManagerException if the text is not accepted
		 */
		T parse(String value) throws KeyManagerException;

		/**
		 * @return the accepted spellings
		 */
		Collection<? extends String> getValidValues();
	}

	/**
	 * A parser that keeps values of the given type as they are and passes text to the delegate.
	 *
	 * @param type the type of the parsed value
	 * @param delegate the parser of text values
	 */
	public static <T> Parser<T> getDelegateParser(Class<T> type, ParserDelegate<T> delegate) {
		return new DelegateParser<T>(type, delegate);
	}

	/**
	 * A parser that looks values of the key type up in a map and keeps values of the result type
	 * as they are. The lookup uses the map's own ordering, so a map sorted without regard to
	 * case accepts any letter case.
	 *
	 * @param type the type of the parsed value
	 * @param keyType the type of the map's keys
	 * @param map the accepted keys and their values
	 */
	public static <T, K> Parser<T> getMapParser(Class<T> type, Class<K> keyType, Map<K, T> map) {
		return new MapParser<T, K>(type, keyType, map);
	}

	/**
	 * A parser that accepts only values that already have the given type, and null.
	 *
	 * @param type the type of the accepted values
	 */
	public static <T> Parser<T> getCastParser(Class<T> type) {
		return new CastParser<T>(type);
	}

	/**
	 * A parser that keeps values of the given type as they are and converts text with the type's
	 * public static valueOf(String) method or, if it has none, its public constructor taking a
	 * String. A KeyManagerException thrown by the conversion is passed on unchanged.
	 *
	 * @param type the type of the parsed value
	 */
	public static <T> Parser<T> getStringOrTypeParser(Class<T> type) {
		return new StringOrTypeParser<T>(type);
	}

	/**
	 * A parser of whole numbers from first to last, both included, given as Integer or as
	 * decimal text.
	 *
	 * @param first the lowest value accepted
	 * @param last the highest value accepted
	 */
	public static Parser<Integer> getIntegerRangeParser(int first, int last) {
		return new IntegerRangeParser(first, last);
	}

	/**
	 * The error for a value that a parser does not accept: the value, then the accepted values
	 * or the expected type. Parameter.validate() adds the parameter.
	 */
	private static KeyManagerException invalidValue(Object value, String accepted) {
		return new KeyManagerException(ExceptionReason.INVALID_PARAMETER_VALUE, String.valueOf(value), accepted);
	}

	/**
	 * A parser that keeps null and values of its type as they are, converts other values with
	 * convert, and rejects the value if convert returns null.
	 */
	private abstract static class TypeParser<T> implements Parser<T> {
		final Class<T> type;

		TypeParser(Class<T> type) {
			this.type = type;
		}

		@Override
		public final T parse(Object value) throws KeyManagerException {
			// Null and values already of the type never reach convert(), so null passes every
			// TypeParser unchecked.
			if (value == null || type.isInstance(value)) {
				return type.cast(value);
			}
			T converted = convert(value);
			// A null from convert() means rejected, so a map key whose value is null, or a
			// delegate that returns null, also gives the error.
			if (converted == null) {
				throw invalidValue(value, getAccepted());
			}
			return converted;
		}

		/**
		 * @param value a value that is not null and not of the parser's type
		 * @return the converted value, or null if the value is not accepted
		 */
		abstract T convert(Object value) throws KeyManagerException;

		/**
		 * @return the accepted values or the expected type, for the error
		 */
		String getAccepted() {
			// By default the error lists the accepted values.
			return getValidValues();
		}
	}

	private static class DelegateParser<T> extends TypeParser<T> {
		private final ParserDelegate<T> delegate;

		DelegateParser(Class<T> type, ParserDelegate<T> delegate) {
			super(type);
			this.delegate = delegate;
		}

		@Override
		T convert(Object value) throws KeyManagerException {
			// Values of any other type, such as an Integer, are rejected without calling the
			// delegate.
			if (value instanceof String) {
				return delegate.parse((String) value);
			}
			return null;
		}

		@Override
		public String getValidValues() {
			// The collection's own text form, for example "[a, b]".
			return delegate.getValidValues().toString();
		}
	}

	private static class MapParser<T, K> extends TypeParser<T> {
		private final Class<K> keyType;
		private final Map<K, T> map;

		MapParser(Class<T> type, Class<K> keyType, Map<K, T> map) {
			super(type);
			this.keyType = keyType;
			this.map = map;
		}

		@Override
		T convert(Object value) {
			// A value of another type is rejected without a lookup. The lookup uses the map's own
			// rules, such as a sorted map's comparator.
			if (keyType.isInstance(value)) {
				return map.get(keyType.cast(value));
			}
			return null;
		}

		@Override
		public String getValidValues() {
			// The keys are listed in the map's own order.
			return map.keySet().toString();
		}
	}

	private static class CastParser<T> extends TypeParser<T> {
		CastParser(Class<T> type) {
			super(type);
		}

		@Override
		T convert(Object value) throws KeyManagerException {
			// Any value that is not null and not of the type is rejected.
			return null;
		}

		@Override
		String getAccepted() {
			// There is no value list, so the error names the expected type instead, for example
			// "Integer".
			return type.getSimpleName();
		}

		@Override
		public String getValidValues() {
			return null;
		}
	}

	private static class StringOrTypeParser<T> extends CastParser<T> {
		StringOrTypeParser(Class<T> type) {
			super(type);
		}

		@Override
		T convert(Object value) throws KeyManagerException {
			// Only text is converted; values of any other type are rejected.
			if (!(value instanceof String)) {
				return null;
			}
			try {
				return type.cast(construct((String) value));
			} catch (InvocationTargetException e) {
				// The conversion's own KeyManagerException is passed on so its reason reaches the
				// user.
				if (e.getCause() instanceof KeyManagerException) {
					throw (KeyManagerException) e.getCause();
				}
				// For example a NumberFormatException from Integer.valueOf("abc").
				KeyManagerException invalid = invalidValue(value, getAccepted());
				invalid.initCause(e.getCause());
				throw invalid;
			} catch (ReflectiveOperationException e) {
				// Neither a usable valueOf nor a public String constructor exists, or it cannot be
				// called: a fault of the type, not of the value.
				throw new KeyManagerException(ExceptionReason.OBJECT_INSTANTIATION_ERROR, e, type.getName());
			}
		}

		private Object construct(String text) throws ReflectiveOperationException {
			try {
				Method valueOf = type.getMethod("valueOf", String.class); //$NON-NLS-1$
				// getMethod finds only public methods, inherited ones included. A valueOf that is
				// not static or returns another type falls through to the constructor.
				if (Modifier.isStatic(valueOf.getModifiers()) && type.isAssignableFrom(valueOf.getReturnType())) {
					return valueOf.invoke(null, text);
				}
			} catch (NoSuchMethodException e) {
				// no valueOf: the constructor below is used
			}
			// Throws NoSuchMethodException when there is no public String constructor; convert()
			// then reports an instantiation error.
			Constructor<T> constructor = type.getConstructor(String.class);
			return constructor.newInstance(text);
		}
	}

	private static class IntegerRangeParser implements Parser<Integer> {
		private final int first;
		private final int last;

		IntegerRangeParser(int first, int last) {
			this.first = first;
			this.last = last;
		}

		@Override
		public Integer parse(Object value) throws KeyManagerException {
			// Null passes even though it is outside any range.
			if (value == null) {
				return null;
			}
			Integer number = null;
			if (value instanceof Integer) {
				number = (Integer) value;
			} else if (value instanceof String) {
				try {
					// Surrounding spaces are allowed, so " 42 " gives 42. Only decimal with an
					// optional sign is accepted; "0x10" is rejected.
					number = Integer.valueOf(((String) value).trim());
				} catch (NumberFormatException e) {
					// Unparsable text, like a value of another type, gets the same error as a
					// number out of range.
					number = null;
				}
			}
			// Both ends are included: with 1-7300, 1 and 7300 pass while 0 and 7301 fail. The
			// error shows the value untrimmed.
			if (number == null || number.intValue() < first || number.intValue() > last) {
				throw invalidValue(value, getValidValues());
			}
			return number;
		}

		@Override
		public String getValidValues() {
			// For example "1-7300"; a negative first bound reads as "-5-10".
			return first + "-" + last; //$NON-NLS-1$
		}
	}
}
