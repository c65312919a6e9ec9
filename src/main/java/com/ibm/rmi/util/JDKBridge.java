package com.ibm.rmi.util;

import java.rmi.server.RMIClassLoader;

/**
 * The codebase settings of the Java runtime's RMI class loading.
 */
public final class JDKBridge {

    private JDKBridge() {
    }

    /**
     * The codebase URL list of a class as RMI annotates it, or null.
     */
    public static String getCodebase(Class clz) {
        // Null when RMI has no annotation for the class.
        return RMIClassLoader.getClassAnnotation(clz);
    }

    /**
     * True unless the system property java.rmi.server.useCodebaseOnly is
     * "false": classes are then not loaded from a codebase the caller names.
     */
    public static boolean useCodebaseOnly() {
        // Unset or any other value counts as true. Only "false" in any case, such as "FALSE",
        // turns it off.
        return !"false".equalsIgnoreCase(System.getProperty("java.rmi.server.useCodebaseOnly"));
    }
}
