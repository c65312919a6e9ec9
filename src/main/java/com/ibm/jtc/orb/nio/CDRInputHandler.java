/*
 * Reads CDR-encoded primitives and octet data from a chain of WsByteBuffers held by a
 * BufferHandler, overriding CDRReader's buffer hooks so values can span buffer boundaries. The
 * handler holds the stream position, size, byte order and marks. The field data caches the
 * handler's current buffer and is refreshed after calls that can move the handler. Each primitive
 * read first runs alignAndCheck, which uses checkSize to make bytes available, then reads directly
 * from the buffer or assembles a split value from single octets. A handler must be installed,
 * through the constructor or setDataHandler, before any read.
 */
package com.ibm.jtc.orb.nio;

import com.ibm.CORBA.ras.HexFormatter;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ORB;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.NotSerializableException;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

public class CDRInputHandler extends CDRReader {

    private static final long serialVersionUID = 0l;

    /**
     * Markers made by mark, keyed by stream position; a second mark at the same position replaces
     * the earlier entry, and nothing here removes entries.
     */
    private HashMap bufferMarkers = new HashMap();

    /**
     * Most methods dereference this handler, so it must be set before use; it is null after
     * unsetDataHandler or closeBuffer.
     */
    private BufferHandler dataHandler;

    /**
     * Current buffer taken from dataHandler, refreshed after reset, skip, addNextBuffer and
     * setData.
     */
    private WsByteBuffer data;

    private com.ibm.rmi.iiop.Connection connection;

    public CDRInputHandler() {
    }

    public CDRInputHandler(BufferHandler dataHandler) {
        setData(dataHandler);
    }

    /**
     * Blocks Java serialization: the exception naming the runtime class is logged through Trc.ffdc
     * and then thrown.
     */
    private void writeObject(java.io.ObjectOutputStream os)
                    throws java.io.IOException {
        NotSerializableException nse = new NotSerializableException(
                        getClass().getName());
        Trc.ffdc(nse, CLASS, "writeObject:95");
        throw nse;
    }

    public short read_short() {
        alignAndCheck(Aligner.TWO, 2, 2);
        short value;
        // The alignment step may leave fewer than two bytes here: one byte means the short is
        // split across buffers, and zero means the next buffer is fetched and read directly if it
        // holds both bytes.
        switch (data.remaining()) {
        case 1:
            value = read_short_from_octet();
            break;
        case 0:
            data = dataHandler.getNextBuffer(2);
            if (data.remaining() < 2) {
                value = read_short_from_octet();
                break;
            }
        // Reached directly, or by falling through from case 0 once the new buffer holds the whole
        // value.
        default:
            value = data.getShort();
        }
        return value;
    }

    /**
     * We only get here when we've had to split a potential short, long or
     * double (or strange char) over a buffer boundary.
     */
    private short read_short_from_octet() {
        // Reads the high byte first, each through read_octet so an exhausted buffer is replaced
        // mid-value; bytes 0x01 0x02 give 0x0102, or 0x0201 after the swap when little-endian.
        short value = (short) (((read_octet() & 0xFF) << 8) | (read_octet() & 0xFF));

        if (data.order() == ByteOrder.LITTLE_ENDIAN) {
            value = swapBytes(value);
        }
        return value;
    }

    public int read_long() {
        alignAndCheck(Aligner.FOUR, 4, 4);
        int value;
        // Remaining 1 to 3 means the int is split, e.g. with 3 left the first three octets come
        // from this buffer and the fourth from the next.
        switch (data.remaining()) {
        case 1:
        case 2:
        case 3:
            value = read_long_from_octet();
            break;
        case 0:
            data = dataHandler.getNextBuffer(4);
            if (data.remaining() < 4) {
                value = read_long_from_octet();
                break;
            }
        default:
            value = data.getInt();
        }
        return value;
    }

    /**
     * We only get here when we've had to split a potential long or double over
     * a buffer boundary.
     */
    private int read_long_from_octet() {
        // Assembles big-endian, e.g. bytes 0x00 0x00 0x01 0x02 give 258; when the buffer is
        // little-endian, swapBytes turns that into 0x02010000.
        int value = ((read_octet() & 0xFF) << 24)
                    | ((read_octet() & 0xFF) << 16)
                    | ((read_octet() & 0xFF) << 8) | (read_octet() & 0xFF);

        if (data.order() == ByteOrder.LITTLE_ENDIAN) {
            value = swapBytes(value);
        }
        return value;
    }

    public float read_float() {
        alignAndCheck(Aligner.FOUR, 4, 4);
        float value;
        // A float split across buffers is left to the superclass read_float; otherwise one
        // getFloat reads it in the buffer's byte order.
        switch (data.remaining()) {
        case 1:
        case 2:
        case 3:
            value = super.read_float();
            break;
        case 0:
            data = dataHandler.getNextBuffer(4);
            if (data.remaining() < 4) {
                value = super.read_float();
                break;
            }
        default:
            value = data.getFloat();
        }
        return value;
    }

    public final long read_longlong() {
        alignAndCheck(Aligner.EIGHT, 8, 8);
        long value;
        // Any count from 1 to 7 means the eight bytes cross a buffer boundary, so
        // read_longlong_from_long assembles them.
        switch (data.remaining()) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            value = read_longlong_from_long();
            break;
        case 0:
            data = dataHandler.getNextBuffer(8);
            if (data.remaining() < 8) {
                value = read_longlong_from_long();
                break;
            }
        default:
            value = data.getLong();
        }
        return value;
    }

    public double read_double() {
        alignAndCheck(Aligner.EIGHT, 8, 8);
        double value;
        // Same split handling as read_longlong, using the superclass read_double for a split
        // value.
        switch (data.remaining()) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            value = super.read_double();
            break;
        case 0:
            data = dataHandler.getNextBuffer(8);
            if (data.remaining() < 8) {
                value = super.read_double();
                break;
            }
        default:
            value = data.getDouble();

        }
        return value;
    }

    private static int swapBytes(int value) {
        // Reverses all four bytes, e.g. 0x11223344 becomes 0x44332211; the top byte is shifted
        // without sign, so sign bits from bit 31 cannot spread into the result.
        return (value & 0xFF000000) >>> 24 | (value & 0x00FF0000) >> 8
               | (value & 0x0000FF00) << 8 | (value & 0x000000FF) << 24;
    }

    private static short swapBytes(short value) {
        // Swaps the two bytes, e.g. 0x1234 becomes 0x3412; the masks drop the sign-extended bits
        // added by promotion to int.
        return (short) (((value & 0xFF00) >> 8) | ((value & 0x00FF) << 8));
    }

    public byte read_octet() {
        // Makes at least one byte available, moving to the next buffer if needed, before the
        // unchecked fast_read_byte.
        alignAndCheck(1, 1);
        byte value = fast_read_byte();
        // Passes the stream position after the byte to check_start_block.
        check_start_block(getBufferIndex());
        return value;
    }

    public void read_octet_array(byte[] b, int offset, int length) {
        assert (b != null);
        assert (b.length >= offset + length);
        // Rejects a null array even when assertions are disabled.
        if (b == null) {
            throw new BAD_PARAM(
                                "NULL_PARAM (17) - Null encountered reading octet array",
                                1229124113,
                                CompletionStatus.COMPLETED_NO);
        }
        // Copy in chunks, one buffer at a time
        int needed = length;
        while (needed > 0) {
            // Each pass copies only as many bytes as alignAndCheck reports for the current buffer,
            // e.g. 10 bytes with 6 left copy 6, then 4 from the next buffer.
            int space1 = alignAndCheck(1, needed);
            data.get(b, offset, space1);
            needed -= space1;
            offset += space1;
        }
    }

    public void skip_octet_array(int n) {
        skip(n);
    }

    public BufferHandler setDataHandler(BufferHandler dataHandler) {
        // The previous handler is returned so a caller can restore it later with resetDataHandler.
        BufferHandler oldHandler = this.dataHandler;
        setData(dataHandler);
        if (Trc.isLoggable(512L)) {
            Trc.info(512L, this + " switch ", oldHandler,
                     " to ", this.dataHandler, CLASS, "setDataHandler:323");
        }
        return oldHandler;
    }

    private void setData(BufferHandler dataHandler) {
        this.dataHandler = dataHandler;
        // ORB, connection and current buffer all come from the new handler, so a null handler
        // throws NullPointerException here.
        orb = dataHandler.getORB();
        connection = dataHandler.getConnection();
        data = dataHandler.getBuffer();
    }

    public void addNextBuffer(WsByteBuffer[] next) {
        dataHandler.addNextBuffers(next);
        // Appending can change the handler's current buffer, so the cached one is fetched again.
        data = dataHandler.getBuffer();
    }

    public BufferHandler getBufferHandler() {
        return dataHandler;
    }

    public void resetDataHandler(BufferHandler dataHandler) {
        if (Trc.isLoggable(512L)) {
            Trc.info(512L, this + " switch ", this.dataHandler,
                     " back to ", dataHandler, CLASS, "resetDataHandler:367");
        }

        // A null handler clears all state instead of reaching setData, which would dereference it.
        if (dataHandler == null) {
            unsetDataHandler();
        } else {
            setData(dataHandler);
        }
    }

    public void unsetDataHandler() {
        orb = null;
        connection = null;
        dataHandler = null;
        data = null;
    }

    /**
     * Returns how many of size bytes the current buffer can supply, fetching buffers while it is
     * empty or absent; e.g. size 8 with 3 left gives 3, with 20 left gives 8.
     */
    protected int checkSize(int size) {
        assert (size > 0);
        int currSize = 0;
        if (data != null) {
            currSize = data.remaining();
        }
        while (currSize == 0) {
            data = dataHandler.getNextBuffer(size);
            try {
                // When the handler has no further buffer, the reader's own getNextBuffer is asked
                // for more; a MARSHAL from it is rethrown with COMPLETED_MAYBE.
                if (data == null) {
                    // no buffer left in the handler, ask the reader for more
                    getNextBuffer();
                }
            } catch (org.omg.CORBA.MARSHAL me) {
                throw new MARSHAL("No available data: " + me.getMessage(),
                                  1330446344,
                                  CompletionStatus.COMPLETED_MAYBE);
            }
            currSize = data.remaining();
        }

        return currSize > size ? size : currSize;
    }

    public int alignAndCheck(Aligner aligner, int size, int n) {
        /*
         * Make sure that we get the full primitive in the same buffer
         */
        checkSize(size); // get us at least the data we need
        // checkSize only ensures the buffer is not empty, not that size bytes remain, so callers
        // still handle a split value.
        return super.alignAndCheck(aligner, size, n);
    }

    /**
     * Turns the bytes available for up to minItem bytes into whole items, e.g. minItem 10, size 4,
     * 7 bytes left gives 7/4 = 1; minItem 0 returns 0 without touching buffers.
     */
    public int availableData(int bo, int minItem, int size) {
        if (minItem != 0) {
            minItem = checkSize(minItem) / size;
        }
        return minItem;

    }

    public final void toAlign(Aligner aligner, int need) {
        // Without an aligner, one is chosen from the needed size; padding is skipped in the
        // handler.
        if (aligner == null) {
            aligner = Aligner.getAligner(need);
        }
        aligner.skip(dataHandler);
    }

    public int get_offset() {
        // Offsets are stream-wide positions from the handler, not indexes into one buffer, which
        // matches getBufferStart returning 0.
        return dataHandler.getStreamPosition();
    }

    public int available() throws java.io.IOException {
        return getSize() - get_offset();
    }

    public boolean isAtEnd() {
        // True only when the position equals the handler's total size.
        return dataHandler.getStreamPosition() == dataHandler.getSize();
    }

    public int mark() {
        // The marker records the current block length so reset can restore it along with the
        // handler's position.
        CDRBufferMarker marker = new CDRBufferMarker(getBlockLength());
        dataHandler.mark(marker);
        bufferMarkers.put(marker.getStreamPosition(), marker);
        if (Trc.isLoggable(512L)) {
            Trc.info(512L, marker, CLASS, "mark:488");
        }
        return marker.getStreamPosition();
    }

    public void reset(int markPosition) {
        CDRBufferMarker marker = (CDRBufferMarker) bufferMarkers.get(markPosition);
        // Only positions returned by mark can be reset to; any other throws MARSHAL.
        if (marker == null) {
            throw new org.omg.CORBA.MARSHAL("CDRBufferMarker not available for " + markPosition);
        }
        setBlockLength(marker.getBlockLength());
        dataHandler.reset(marker);
        // The handler may now be on an earlier buffer, so the cached buffer is refreshed.
        data = dataHandler.getBuffer();
        if (Trc.isLoggable(512L)) {
            Trc.info(512L, getData(), CLASS, "reset:508");
        }
    }

    public void printBuffer() {
        new Exception("printBuffer() not implemented yet").printStackTrace();
    }

    public void rewind() {
        // Works only if a mark exists at position 0; otherwise reset throws MARSHAL.
        reset(0);
    }

    public int getSize() {
        return dataHandler.getSize();
    }

    public com.ibm.rmi.util.Interop getInterop() {
        return ((ORB) orb).getInterop(this);
    }

    public void closeBuffer() {
        // Releases buffers through the handler before clearing references; a new handler is needed
        // before further reads.
        dataHandler.releaseBuffer();
        unsetDataHandler();
    }

    public int getBufferIndex() {
        return get_offset();
    }

    public int getBufferStart() {
        return 0;
    }

    public com.ibm.rmi.iiop.Connection getConnection() {
        return connection;
    }

    public void walk_string() {
        // Skips a string using its ulong length prefix without decoding it.
        skip(read_ulong());
    }

    public void skip(int s) {
        // The helper returns how many bytes it skipped; the loop fetches buffers and skips the
        // rest, e.g. skipping 100 with 40 left skips 40, then 60 after getNextBuffer.
        int skipped = BufferHandlerHelper.skip(dataHandler, s);
        while (skipped < s) {
            getNextBuffer();
            skipped += BufferHandlerHelper.skip(dataHandler, s - skipped);
        }
        data = dataHandler.getBuffer();
    }

    /**
     * Never call this without ensuring prior to the call that you will not hit
     * the end of the current ByteBuffer.
     */
    public byte fast_read_byte() {
        return data.get();
    }

    /**
     * Sets the byte order of the data handler.
     */
    public void setEndian(boolean littleEndian) {
        ByteOrder order = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        // Only the handler's order is set; the octet-assembly paths read the order from data when
        // deciding to swap.
        dataHandler.setByteOrder(order);
    }

    public void setConnection(com.ibm.rmi.iiop.Connection connection) {
        this.connection = connection;
    }

    public WsByteBuffer getData() {
        return data;
    }

    protected void traceData(String comment, String className, String method) {
        // Hex dump of all handler buffers together with the current buffer.
        String data = HexFormatter.format(dataHandler.getBuffers(),
                                          this.data);
        if (Trc.isLoggable(16L)) {
            Trc.info(16L, comment + "\n" + data, className,
                     method);
        }
    }

    protected int getCurrentRemaining() {
        // -1 means no buffer is installed, as distinct from an empty buffer's 0.
        return data != null ? data.remaining() : -1;
    }

    /**
     * Adds the block length to the handler's marker so reset restores both.
     */
    public class CDRBufferMarker extends BufferMarker {
        private final long blockLength;

        public CDRBufferMarker(long blockLength) {
            this.blockLength = blockLength;
        }

        public long getBlockLength() {
            return blockLength;
        }
    }

    /**
     * Class name used as the source in trace and FFDC calls.
     */
    private static final String CLASS = CDRInputHandler.class.getName();

}
