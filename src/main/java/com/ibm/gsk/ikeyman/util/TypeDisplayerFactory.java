package com.ibm.gsk.ikeyman.util;

/**
 * Displayers that decide how values of a type are shown to the user. A type can keep a
 * replaceable displayer and show itself through it, so that one program part (for example the
 * command line) can change how all its values are shown.
 */
public final class TypeDisplayerFactory {
	private TypeDisplayerFactory() {
	}

	/**
	 * Shows values of a type as text.
	 *
	 * @param <T> the type of the values shown
	 */
	public interface TypeDisplayer<T> {
		/**
		 * @param value the value to show
		 * @return the text that shows the value
		 */
		String toString(T value);
	}

	/**
	 * @param <E> the enum type
	 * @return a displayer that shows an enum constant by its name, as declared
	 */
	public static <E extends Enum<E>> TypeDisplayer<E> newEnumDisplayer() {
		// A new instance on each call; it holds no state.
		return new EnumDisplayer<E>();
	}

	private static class EnumDisplayer<E extends Enum<E>> implements TypeDisplayer<E> {
		@Override
		public String toString(E value) {
			// name() is used, not toString(), so an enum that overrides toString still shows its
			// declared name. A null value throws NullPointerException.
			return value.name();
		}
	}
}
