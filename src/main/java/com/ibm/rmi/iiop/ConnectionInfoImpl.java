package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;

/**
 * Connection facts of a stream written for no connection: the partner is
 * unknown (version 0), no code sets are negotiated and there is no local end.
 */
public class ConnectionInfoImpl implements GIOPConnectionInfo {

    /**
     * The only instance, since the constructor is private; every unconnected stream shares it.
     */
    public static final GIOPConnectionInfo unconnected = new ConnectionInfoImpl();

    private ConnectionInfoImpl() {
    }

    public short getPartnerMajor() {
        // 0 is not a GIOP version; partner major and minor 0 together mean no partner is known.
        return 0;
    }

    public short getPartnerMinor() {
        return 0;
    }

    public short getPartnerExtended() {
        return 0;
    }

    public int getCharCodeSet() {
        // 0 here means no code set was negotiated.
        return 0;
    }

    public int getWCharCodeSet() {
        return 0;
    }

    public String getLocalHost() {
        return null;
    }

    public int getLocalPort() {
        return 0;
    }
}
