package com.ibm.rmi.iiop;

import com.ibm.rmi.util.LoaderRetriever;

import org.omg.CORBA.ORB;

/**
 * Makes the copiers that copy arguments, results and single values through
 * the ORB's streams.
 */
public final class ObjectCopierFactory {

    private ObjectCopierFactory() {
    }

    /**
     * A copier for the values written to it, whose copies go back into the
     * slots of objects they were written from (see ObjectCopier).
     */
    public static ObjectCopier create(ORB orb, ClassLoader loader, LoaderRetriever retriever,
            Object[] objects, Object[] arguments) {
        // objects must be non-null for waitForCompletion; arguments may be null, and then every
        // Streamable slot gets a new holder.
        return new ObjectCopier(orb, loader, retriever, objects, arguments, null);
    }

    /**
     * A copier for one value written with write_value; getCopy reads it back.
     */
    public static ObjectCopier create(ORB orb, ClassLoader loader, LoaderRetriever retriever) {
        // This copier has no object array, so only getCopy applies to it.
        return new ObjectCopier(orb, loader, retriever, null, null, null);
    }

    /**
     * A copier for one Streamable written with _write; getCopy reads it into
     * value and returns value.
     */
    public static ObjectCopier create(ORB orb, ClassLoader loader, LoaderRetriever retriever,
            Object value) {
        // value must be a Streamable, since getCopy casts it and reads into it.
        return new ObjectCopier(orb, loader, retriever, null, null, value);
    }
}
