package com.ibm.misc;

import java.io.PrintStream;
import java.util.Locale;

/**
 * Trace output for a component, written to <code>System.err</code>.
 * Tracing is off unless the system property named by {@link #PROPERTY}
 * lists the component (names separated by commas, case ignored) or says
 * "all"; <code>getInstance</code> returns null for a component not traced,
 * so callers test for null before tracing.
 * <p>
 * Each line shows the component, the trace type in hexadecimal, the class
 * and method, and what happened: entry with the arguments, exit with the
 * result, an exception, or a message. Arrays are shown by type and length
 * only, so that keys and passwords never reach the trace.
 */
public class Debug {

    /** The name of the system property that lists the traced components. */
    public static final String PROPERTY = Debug.class.getName().toLowerCase(Locale.ROOT);

    private final String component;

    private final PrintStream out;

    private Debug(String component, PrintStream out) {
        this.component = component;
        this.out = out;
    }

    /**
     * Returns a tracer for <code>component</code>, or null if the system
     * property does not ask for it.
     */
    public static Debug getInstance(String component) {
        String property;
        try {
            // Where reading the property is not permitted, tracing is simply off.
            property = System.getProperty(PROPERTY);
        } catch (SecurityException e) {
            return null;
        }
        // A null component is never traced.
        if (property == null || component == null) {
            return null;
        }
        // Names are trimmed, so "orb, jsse" works. "all" matches any component, and an empty entry
        // matches none.
        for (String name : property.split(",")) {
            String wanted = name.trim();
            if (wanted.equalsIgnoreCase("all") || wanted.equalsIgnoreCase(component)) {
                // Each call makes a new tracer writing to System.err as it stands at that moment.
                return new Debug(component, System.err);
            }
        }
        return null;
    }

    /** Traces entry to a method that takes no arguments. */
    public void entry(long type, String className, String methodName) {
        print(type, className, methodName, "entry");
    }

    /** Traces entry to a method with its argument. */
    public void entry(long type, String className, String methodName, Object argument) {
        print(type, className, methodName, "entry (" + describe(argument) + ")");
    }

    /** Traces entry to a method with its two arguments. */
    public void entry(long type, String className, String methodName,
                      Object first, Object second) {
        print(type, className, methodName,
            "entry (" + describe(first) + ", " + describe(second) + ")");
    }

    /** Traces entry to a method with its arguments. */
    public void entry(long type, String className, String methodName, Object[] arguments) {
        // A null array is traced as "entry ()", the same as a method without arguments.
        StringBuilder text = new StringBuilder("entry (");
        if (arguments != null) {
            for (int i = 0; i < arguments.length; i++) {
                if (i > 0) {
                    text.append(", ");
                }
                text.append(describe(arguments[i]));
            }
        }
        print(type, className, methodName, text.append(')').toString());
    }

    /** Traces exit from a method that returns nothing. */
    public void exit(long type, String className, String methodName) {
        print(type, className, methodName, "exit");
    }

    /** Traces exit from a method with the value it returns. */
    public void exit(long type, String className, String methodName, Object result) {
        print(type, className, methodName, "exit, returns " + describe(result));
    }

    /** Traces an exception caught or thrown in a method, with its stack trace. */
    public void exception(long type, String className, String methodName, Throwable thrown) {
        // Callers that lock out while writing cannot put their output between the message and its
        // stack trace.
        synchronized (out) {
            print(type, className, methodName, "exception " + thrown);
            if (thrown != null) {
                thrown.printStackTrace(out);
            }
        }
    }

    /** Traces a message from a method. */
    public void text(long type, String className, String methodName, String message) {
        print(type, className, methodName, message);
    }

    private void print(long type, String className, String methodName, String what) {
        // The type is shown in hexadecimal, so type 16 prints as 0x10. The thread name tells
        // concurrent traces apart.
        out.println("[" + component + " 0x" + Long.toHexString(type) + "] "
            + Thread.currentThread().getName() + " " + className + "." + methodName
            + ": " + what);
    }

    /** Shows a value, but only the type and length of an array. */
    private static String describe(Object value) {
        if (value == null) {
            return "null";
        }
        // A 16-byte key shows only as "byte[16]".
        if (value.getClass().isArray()) {
            return value.getClass().getComponentType().getSimpleName() + "["
                + java.lang.reflect.Array.getLength(value) + "]";
        }
        // Values other than arrays appear as their toString gives them.
        return String.valueOf(value);
    }
}
