package com.ibm.rmi.util;

/**
 * A GIOP protocol version and the rules that depend on it.
 */
public final class GIOPVersion {

    private static final GIOPVersion V1_0 = new GIOPVersion((byte) 1, (byte) 0);
    private static final GIOPVersion V1_1 = new GIOPVersion((byte) 1, (byte) 1);
    private static final GIOPVersion V1_2 = new GIOPVersion((byte) 1, (byte) 2);

    private final byte major;
    private final byte minor;

    private GIOPVersion(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * The version major.minor; the versions 1.0 to 1.2 are shared instances.
     */
    public static GIOPVersion getGIOPVersion(byte major, byte minor) {
        if (major == 1) {
            switch (minor) {
                case 0:
                    return V1_0;
                case 1:
                    return V1_1;
                case 2:
                    return V1_2;
            }
        }
        return new GIOPVersion(major, minor);
    }

    /**
     * GIOP 1.0 has no wchar or wstring; they are taken from a GIOP 1.0 message
     * only when the ORB is set to allow it.
     */
    public boolean allowReceivingWideCharacters(org.omg.CORBA.ORB orb) {
        if (major > 1 || minor > 0) {
            return true;
        }
        return orb instanceof com.ibm.rmi.iiop.ORB
                && ((com.ibm.rmi.iiop.ORB) orb).getAllowGIOP10WideCharacters();
    }
}
