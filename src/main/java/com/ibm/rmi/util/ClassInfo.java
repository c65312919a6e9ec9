package com.ibm.rmi.util;

import java.lang.ref.WeakReference;

/**
 * What a stub class was found for: the class, the class it stands for, the
 * codebase, the type id and the loader of the stream. Classes and loader are
 * held weakly, so a cached entry does not keep them loaded.
 */
public final class ClassInfo {
    /**
     * Held weakly: once a referent is collected, get returns null.
     */
    private final WeakReference actualClass;
    private final WeakReference clazz;
    private final String url;
    private final String typeId;
    private final WeakReference loader;

    public ClassInfo(Class actualClass, Class clazz, String url, String typeId, ClassLoader loader) {
        this.actualClass = new WeakReference(actualClass);
        this.clazz = new WeakReference(clazz);
        this.url = url;
        this.typeId = typeId;
        this.loader = new WeakReference(loader);
    }

    /**
     * The class found, or null once it has been collected.
     */
    public Class getActualClass() {
        return (Class) actualClass.get();
    }

    /**
     * True when this entry was made for the same class, codebase, type id and
     * loader.
     */
    public boolean matches(Class clazz, String url, String typeId, ClassLoader loader) {
        // Classes and loader are compared by identity. Strings are compared by value, a null only
        // matching a null.
        return clazz == this.clazz.get() && loader == this.loader.get()
                && (url == null ? this.url == null : url.equals(this.url))
                && (typeId == null ? this.typeId == null : typeId.equals(this.typeId));
    }

    /**
     * True when cls can stand where idlClass is expected and is the class
     * that the loader gives for its name (any class when the loader is null).
     */
    public static boolean isCompatible(Class cls, Class idlClass, ClassLoader loader) {
        // A null idlClass skips the type check.
        if (idlClass != null && !idlClass.isAssignableFrom(cls))
            return false;
        // cls must be the very class the loader yields for its name, not a class of the same name
        // from another loader.
        return loader == null || cls == ClassCache.get(cls.getName(), loader);
    }
}
