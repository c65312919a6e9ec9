package com.ibm.CORBA.ras;

import java.lang.reflect.Array;
import java.util.HexFormat;

/**
 * The broker's trace. It is off unless the system property
 * <code>com.ibm.CORBA.Debug</code> is <code>true</code>; then each call writes
 * one line to standard error. The last two arguments of every call are the
 * class and the method tag that the line names.
 */
public final class Trc {

    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    private static final boolean ON = Boolean.getBoolean("com.ibm.CORBA.Debug");

    private Trc() {
    }

    /** True when trace of the given level is written. */
    public static boolean isLoggable(long level) {
        // The level is ignored: trace is all on or all off.
        return ON;
    }

    public static void begin(long level, Object... args) {
        write("begin", args);
    }

    public static void begin1(long level, Object... args) {
        write("begin", args);
    }

    public static void begin2(long level, Object... args) {
        write("begin", args);
    }

    public static void complete(long level, Object... args) {
        write("complete", args);
    }

    public static void info(long level, Object... args) {
        write("info", args);
    }

    public static void warn(Object... args) {
        write("warn", args);
    }

    public static void fail(Object... args) {
        write("fail", args);
    }

    /** First failure data: the message and, where one is given, the stack trace. */
    public static void ffdc(Object... args) {
        write("ffdc", args);
        // Stack traces follow the line on standard error, and only while trace is on.
        if (ON) {
            for (Object arg : args) {
                if (arg instanceof Throwable) {
                    ((Throwable) arg).printStackTrace();
                }
            }
        }
    }

    public static String str(Object value) {
        return String.valueOf(value);
    }

    public static String clz(Object value) {
        // The identity hash in hex tells apart objects whose toString is equal.
        return value == null ? "null" : value.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(value));
    }

    public static String hex(Object value) {
        return value instanceof byte[] ? HexFormat.of().formatHex((byte[]) value) : String.valueOf(value);
    }

    public static String array(Object value) {
        // Anything that is not an array, null included, is printed as String.valueOf gives it.
        if (value == null || !value.getClass().isArray()) {
            return String.valueOf(value);
        }
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < Array.getLength(value); i++) {
            // Elements are joined by commas without spaces; an empty array gives "[]".
            text.append(i == 0 ? "" : ",").append(Array.get(value, i));
        }
        return text.append(']').toString();
    }

    private static void write(String kind, Object[] args) {
        if (!ON) {
            return;
        }
        int n = args.length;
        StringBuilder line = new StringBuilder(kind).append(' ');
        // The last two arguments name the class and method. With a single argument it is taken as
        // the method tag, e.g. info("x") writes "info .x:".
        line.append(n >= 2 ? args[n - 2] : "").append('.').append(n >= 1 ? args[n - 1] : "").append(':');
        // Only the arguments before the last two form the message, each after a space.
        for (int i = 0; i < n - 2; i++) {
            line.append(' ').append(args[i]);
        }
        System.err.println(line);
    }
}
