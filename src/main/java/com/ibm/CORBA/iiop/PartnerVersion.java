package com.ibm.CORBA.iiop;

/**
 * The level of the broker at the other end of a stream or connection, as
 * used by the version rules of {@link com.ibm.rmi.util.PartnerVersionUtil}.
 * A major level of 0 means the partner did not say (another make of broker,
 * or no partner at all).
 */
public interface PartnerVersion {

    /** A partner whose level is not known: major and minor 0. */
    PartnerVersion UNKNOWN = new PartnerVersion() {
        // UNKNOWN reports major 0, which the version rules read as a partner that did not say.
        public short getPartnerMajor() {
            return 0;
        }

        public short getPartnerMinor() {
            return 0;
        }
    };

    short getPartnerMajor();

    short getPartnerMinor();
}
