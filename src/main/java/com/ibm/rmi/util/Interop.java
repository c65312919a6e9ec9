package com.ibm.rmi.util;

/**
 * The interoperability features an ORB has switched on for its streams.
 */
public final class Interop {

    /** The features of a stream whose ORB is not this broker: none in use. */
    public static final Interop NO_IBM_ORB = new Interop(false);

    /**
     * Repository ids are written in the char code set without escapes, and
     * read back through the char code set and escaped, instead of as ISO
     * Latin-1 with escapes.
     */
    public final Feature useAlternativeRepIDEncoding;

    /**
     * One flag per feature; a Feature is fixed at construction and never changes.
     */
    public Interop(boolean alternativeRepIDEncoding) {
        useAlternativeRepIDEncoding = new Feature(alternativeRepIDEncoding);
    }

    /**
     * One interoperability feature.
     */
    public static final class Feature {

        private final boolean inUse;

        /**
         * Package-private: features are made only in this package.
         */
        Feature(boolean inUse) {
            this.inUse = inUse;
        }

        public boolean inUse() {
            return inUse;
        }
    }
}
