package com.ibm.CORBA.iiop;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import org.omg.CORBA.Any;
import org.omg.CORBA.SystemException;

/**
 * Base of the broker's CDR input streams: the stream operations beyond the
 * portable ones that the message and reply code relies on.
 */
public abstract class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {

    /**
     * Marks the current place and returns the stream position that
     * {@link #reset(int)} goes back to.
     */
    public abstract int mark();

    /**
     * markPosition is a value that mark() returned on this stream.
     */
    public abstract void reset(int markPosition);

    /**
     * Reads the byte order flag and reads on in that order.
     */
    public abstract void consumeEndian();

    /**
     * This is true once no bytes are left. A 1.2 request header with no body then skips the body
     * alignment.
     */
    public abstract boolean isAtEnd();

    public abstract int getCharCodeSet();

    public abstract int getWCharCodeSet();

    /**
     * These are the char and wchar transmission code sets, as the connection negotiated them.
     */
    public abstract void setCodeSets(int tcsC, int tcsW);

    public abstract byte getGIOPMajor();

    public abstract byte getGIOPMinor();

    /**
     * Sets the GIOP version of the message and the partner's broker level, which the version rules
     * read.
     */
    public abstract void setGIOPVersions(byte giopMajor, byte giopMinor, short partnerMajor,
                                         short partnerMinor, short partnerExtended);

    public abstract short getPartnerMajor();

    public abstract short getPartnerMinor();

    public abstract short getPartnerExtended();

    public abstract void setCodeBaseRef(IOR ref);

    public abstract void setCodeBaseRefBytes(WsByteBuffer[] codeBaseIORBytes);

    /**
     * Reads the repository id of a user exception and leaves the stream where it was.
     */
    public abstract String peekUserExceptionId();

    public abstract SystemException readSystemException();

    /**
     * Reads an any written in the optimised form and returns its value.
     */
    public abstract Object readAnyOpt();

    public abstract void read_any_array(Any[] value, int offset, int length);

    public abstract double read_longdouble();
}
