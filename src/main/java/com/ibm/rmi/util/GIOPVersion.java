package com.ibm.rmi.util;

/**
 * A GIOP protocol version and the rules that depend on it.
 */
public final class GIOPVersion {

    private final byte major;
    private final byte minor;

    private GIOPVersion(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * The version major.minor.
     */
    public static GIOPVersion getGIOPVersion(byte major, byte minor) {
        return new GIOPVersion(major, minor);
    }

    /**
     * GIOP 1.0 has no wchar or wstring; they are taken from a GIOP 1.0 message
     * only when the ORB is set to allow it.
     */
    public boolean allowReceivingWideCharacters(org.omg.CORBA.ORB orb) {
        // Every version but 1.0 qualifies, e.g. 1.1, 1.2 or 2.0.
        if (major > 1 || minor > 0) {
            return true;
        }
        // An ORB of another make never allows wide characters in GIOP 1.0.
        return orb instanceof com.ibm.rmi.iiop.ORB
                && ((com.ibm.rmi.iiop.ORB) orb).getAllowGIOP10WideCharacters();
    }
}
