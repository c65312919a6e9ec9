package com.ibm.rmi.util;

import java.util.Optional;

/**
 * Finds the latest user-defined class loader on the calling thread's stack:
 * the loader of the nearest calling class that is loaded neither by the
 * bootstrap nor by the platform loader. A retriever made for a class looks
 * only at the frames below that class's own frames, i.e. at its callers.
 */
public final class LoaderRetriever {

    /**
     * RETAIN_CLASS_REFERENCE is required for getDeclaringClass, which otherwise throws
     * UnsupportedOperationException.
     */
    private static final StackWalker WALKER =
        StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private static final ClassLoader PLATFORM = ClassLoader.getPlatformClassLoader();

    private final Class caller;

    LoaderRetriever(Class caller) {
        this.caller = caller;
    }

    /**
     * The loader found, or null if only bootstrap and platform code is on
     * the stack.
     */
    public ClassLoader getUserDefinedLoader() {
        // The first dropWhile skips this class's frames and, for a given caller, every frame
        // before the caller's first frame. The second drops the caller's own frames. A null loader
        // is the bootstrap loader.
        Optional<ClassLoader> found = WALKER.walk(frames -> frames
            .map(StackWalker.StackFrame::getDeclaringClass)
            .dropWhile(c -> c == LoaderRetriever.class
                || (caller != null && c != caller))
            .dropWhile(c -> c == caller)
            .map(Class::getClassLoader)
            .filter(l -> l != null && l != PLATFORM)
            .findFirst());
        return found.orElse(null);
    }
}
