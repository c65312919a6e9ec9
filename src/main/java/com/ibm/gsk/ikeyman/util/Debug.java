package com.ibm.gsk.ikeyman.util;

import java.util.Arrays;
import java.util.Optional;

/**
 * Method tracing for diagnosis. Tracing is off unless the system property "keyman.debug" is
 * "true" when this class is loaded; while it is off every call returns at once, so the calls can
 * stay in every method. While it is on, each call writes one line to System.err naming the
 * calling class and method.
 */
public final class Debug {
	/**
	 * The system property that switches tracing on.
	 */
	private static final String ENABLING_PROPERTY = "keyman.debug"; //$NON-NLS-1$

	/**
	 * The property is read once, when the class loads; setting it later changes nothing. Only
	 * "true", in any letter case, switches tracing on.
	 */
	private static final boolean ENABLED = Boolean.getBoolean(ENABLING_PROPERTY);

	private Debug() {
	}

	/**
	 * Traces the entry to the calling method.
	 *
	 * @param arguments the method's arguments, shown in the trace
	 */
	public static void entering(Object... arguments) {
		if (ENABLED) {
			// entering() with no arguments traces "()". A null array, as from entering(null),
			// traces no argument list.
			trace("ENTRY", arguments == null ? "" : formatList(arguments)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Traces the return from the calling method, which returns no value.
	 */
	public static void exiting() {
		if (ENABLED) {
			trace("RETURN", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Traces the return from the calling method.
	 *
	 * @param result the value returned, shown in the trace
	 */
	public static void exiting(Object result) {
		if (ENABLED) {
			trace("RETURN", format(result)); //$NON-NLS-1$
		}
	}

	/**
	 * Traces an exception that the calling method throws, with its stack trace.
	 *
	 * @param thrown the exception
	 */
	public static void throwing(Throwable thrown) {
		if (ENABLED) {
			trace("THROW", format(thrown)); //$NON-NLS-1$
			// A null exception is traced as "null", with no stack trace.
			if (thrown != null) {
				thrown.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Traces a message from the calling method.
	 *
	 * @param message the message
	 */
	public static void log(String message) {
		if (ENABLED) {
			trace("LOG", message); //$NON-NLS-1$
		}
	}

	/**
	 * Writes one trace line for the method that called the public method of this class.
	 */
	private static void trace(String event, String text) {
		Optional<StackWalker.StackFrame> caller = StackWalker.getInstance()
				.walk(frames -> frames.filter(frame -> !frame.getClassName().equals(Debug.class.getName())).findFirst());
		String where = caller.map(frame -> frame.getClassName() + "." + frame.getMethodName()) //$NON-NLS-1$
				.orElse("?"); //$NON-NLS-1$
		System.err.println("[keyman] " + event + " " + where + " " + text); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static String formatList(Object[] values) {
		StringBuilder text = new StringBuilder("("); //$NON-NLS-1$
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				text.append(", "); //$NON-NLS-1$
			}
			text.append(format(values[i]));
		}
		return text.append(')').toString();
	}

	/**
	 * Shows a value; a value whose toString() fails is shown by its class name.
	 */
	private static String format(Object value) {
		try {
			// Object arrays are shown by their contents, nested ones too. A top-level primitive
			// array falls through to String.valueOf and shows as type and hash.
			if (value instanceof Object[]) {
				return Arrays.deepToString((Object[]) value);
			}
			return String.valueOf(value);
		} catch (RuntimeException e) {
			// This is reached only when a toString() threw, so value is not null here. For an
			// array, this is the array's class name.
			return value.getClass().getName() + " (" + e + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
