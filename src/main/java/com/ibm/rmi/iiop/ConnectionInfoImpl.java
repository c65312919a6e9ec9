package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;

/**
 * Connection facts held as values.
 */
public class ConnectionInfoImpl implements GIOPConnectionInfo {

    /**
     * A stream written for no connection: the partner is unknown (version 0),
     * no code sets are negotiated and there is no local end.
     */
    public static final GIOPConnectionInfo unconnected =
        new ConnectionInfoImpl((short) 0, (short) 0, (short) 0, 0, 0, null, 0);

    private final short partnerMajor;

    private final short partnerMinor;

    private final short partnerExtended;

    private final int charCodeSet;

    private final int wcharCodeSet;

    private final String localHost;

    private final int localPort;

    ConnectionInfoImpl(short partnerMajor, short partnerMinor, short partnerExtended,
                       int charCodeSet, int wcharCodeSet, String localHost, int localPort) {
        this.partnerMajor = partnerMajor;
        this.partnerMinor = partnerMinor;
        this.partnerExtended = partnerExtended;
        this.charCodeSet = charCodeSet;
        this.wcharCodeSet = wcharCodeSet;
        this.localHost = localHost;
        this.localPort = localPort;
    }

    public short getPartnerMajor() {
        return partnerMajor;
    }

    public short getPartnerMinor() {
        return partnerMinor;
    }

    public short getPartnerExtended() {
        return partnerExtended;
    }

    public int getCharCodeSet() {
        return charCodeSet;
    }

    public int getWCharCodeSet() {
        return wcharCodeSet;
    }

    public String getLocalHost() {
        return localHost;
    }

    public int getLocalPort() {
        return localPort;
    }
}
