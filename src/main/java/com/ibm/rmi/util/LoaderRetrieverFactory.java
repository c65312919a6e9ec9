package com.ibm.rmi.util;

import java.security.PrivilegedAction;

/**
 * Makes loader retrievers. Walking the stack for classes needs permission,
 * so the factory is obtained through ACCESS_ACTION under doPrivileged.
 */
public final class LoaderRetrieverFactory {

    private static final LoaderRetrieverFactory INSTANCE = new LoaderRetrieverFactory();

    /**
     * Holds no state of the stack, so one retriever with no caller serves all.
     */
    private static final LoaderRetriever LATEST = new LoaderRetriever(null);

    public static final PrivilegedAction<LoaderRetrieverFactory> ACCESS_ACTION =
        new PrivilegedAction<LoaderRetrieverFactory>() {
            // Only hands out the single instance; the privileges come from the doPrivileged call
            // that runs it.
            public LoaderRetrieverFactory run() {
                return INSTANCE;
            }
        };

    /**
     * Private, so INSTANCE is the only factory.
     */
    private LoaderRetrieverFactory() {
    }

    /**
     * A retriever for the callers of the given class.
     */
    public LoaderRetriever create(Class caller) {
        return new LoaderRetriever(caller);
    }

    /**
     * A retriever for the latest user-defined loader of the whole stack.
     */
    public LoaderRetriever getLatest() {
        return LATEST;
    }
}
