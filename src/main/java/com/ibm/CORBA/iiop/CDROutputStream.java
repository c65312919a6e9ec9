package com.ibm.CORBA.iiop;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;

/**
 * Base of the broker's CDR output streams: what the transport takes the
 * written bytes out with.
 */
public abstract class CDROutputStream extends com.ibm.rmi.iiop.CDROutputStream {

    /**
     * Bytes written.
     */
    public abstract int getSize();

    /**
     * The written bytes, each buffer ready to be read from its start.
     */
    public abstract WsByteBuffer[] toByteBuffer();

    /**
     * Writes the written bytes to os as an octet sequence.
     */
    public abstract void writeOctetSequenceTo(org.omg.CORBA.portable.OutputStream os);

    /**
     * Writes the written bytes to out. An IOException from out passes to the caller.
     */
    public abstract void writeTo(java.io.OutputStream out) throws IOException;
}
