package com.ibm.CORBA.channel.giop;

/**
 * What an output stream needs to know about the connection it is written
 * for: the partner's version, the negotiated code sets and the local end.
 */
public interface GIOPConnectionInfo {

    /**
     * Partner levels follow the rules of PartnerVersion, where a major of 0 means the partner did
     * not say.
     */
    short getPartnerMajor();

    short getPartnerMinor();

    short getPartnerExtended();

    /**
     * The char code set negotiated, 0 if none.
     */
    int getCharCodeSet();

    /**
     * The wchar code set negotiated, 0 if none.
     */
    int getWCharCodeSet();

    String getLocalHost();

    int getLocalPort();
}
