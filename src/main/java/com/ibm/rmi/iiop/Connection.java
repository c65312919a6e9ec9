package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

/**
 * What the streams of one GIOP connection share: the negotiated code sets,
 * the partner ORB's version and stream format, and the partner's codebase
 * reference (from the SendingContextRunTime service context), read when first
 * needed.
 */
public class Connection implements PartnerVersion {
    private final ORB orb;
    private int charCodeSet;
    private int wcharCodeSet;
    private short partnerMajor;
    private short partnerMinor;
    private short partnerExtended;
    private byte streamFormatVersion;
    private byte[] codeBaseRefBytes;
    private IOR codeBaseRef;
    private FVDCodeBaseDelegate fvdCodeBase;

    public Connection(ORB orb) {
        this.orb = orb;
    }

    /**
     * Sets the transmission code sets for char and wchar data.
     */
    public void setCodeSets(int charCodeSet, int wcharCodeSet) {
        this.charCodeSet = charCodeSet;
        this.wcharCodeSet = wcharCodeSet;
    }

    /**
     * Returns the char transmission code set, 0 if none was negotiated.
     */
    public int getCharCodeSet() {
        return charCodeSet;
    }

    /**
     * Returns the wchar transmission code set, 0 if none was negotiated.
     */
    public int getWCharCodeSet() {
        return wcharCodeSet;
    }

    public void setPartnerVersion(short major, short minor, short extended) {
        partnerMajor = major;
        partnerMinor = minor;
        partnerExtended = extended;
    }

    @Override
    public short getPartnerMajor() {
        return partnerMajor;
    }

    @Override
    public short getPartnerMinor() {
        return partnerMinor;
    }

    public short getPartnerExtended() {
        return partnerExtended;
    }

    public void setStreamFormatVersion(byte version) {
        streamFormatVersion = version;
    }

    /**
     * Returns the RMI-IIOP stream format version agreed with the partner, 0 if unknown.
     */
    public byte getStreamFormatVersion() {
        return streamFormatVersion;
    }

    /**
     * Keeps the encapsulated codebase reference sent by the partner.
     * @param bytes the context data: an encapsulated IOR
     * @param replace whether to drop a reference already known for this connection
     */
    public synchronized void setCodeBaseRefBytes(WsByteBuffer[] bytes, boolean replace) {
        if (replace || (codeBaseRefBytes == null && codeBaseRef == null)) {
            codeBaseRefBytes = WsByteBufferUtils.asByteArray(bytes);
            codeBaseRef = null;
            fvdCodeBase = null;
        }
    }

    /**
     * Returns the partner's codebase reference, or null if none was sent.
     */
    public synchronized IOR getCodeBaseRef() {
        if (codeBaseRef == null && codeBaseRefBytes != null) {
            CDRInputStream in = new CDRInputStream(orb, codeBaseRefBytes, codeBaseRefBytes.length);
            in.consumeEndian();
            com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);
            ior.read(in);
            codeBaseRef = ior;
        }
        return codeBaseRef;
    }

    /**
     * Returns the code base object for the partner's codebase reference,
     * made once per connection.
     */
    public synchronized FVDCodeBaseDelegate getFVDCodeBase() {
        if (fvdCodeBase == null) {
            fvdCodeBase = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, getCodeBaseRef());
        }
        return fvdCodeBase;
    }
}
