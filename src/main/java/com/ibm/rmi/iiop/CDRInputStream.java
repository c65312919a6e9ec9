package com.ibm.rmi.iiop;

import com.ibm.jtc.orb.nio.CDRInputHandler;
import com.ibm.jtc.orb.nio.SimpleBufferHandler;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import org.omg.CORBA.ORB;

/**
 * CDR input stream over the first bytes of a byte array, read big-endian
 * until an endian flag says otherwise.
 */
public class CDRInputStream extends CDRInputHandler {

    private static final long serialVersionUID = 0L;

    public CDRInputStream(ORB orb, byte[] bytes, int length) {
        // Reads bytes from offset 0 up to length; octets past length are never read.
        super(new SimpleBufferHandler(orb, null,
                                      new WsByteBuffer[] { WsByteBuffer.wrap(bytes, 0, length) }));
    }
}
