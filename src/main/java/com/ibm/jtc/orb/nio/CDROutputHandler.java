package com.ibm.jtc.orb.nio;

import com.ibm.CORBA.nio.Sink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.rmi.iiop.CharToTcsConverter;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteOrder;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;

/**
 * CDR writer that marshals into NIO buffers obtained from a {@link Sink}.
 */
public class CDROutputHandler extends CDRWriter
{

    /**
     * Class name for trace.
     */
    private final static String CLASS = CDROutputHandler.class.getName();

    private static final WsByteBuffer[] NO_BUFFERS = new WsByteBuffer[0];

    /**
     * The delegate handling the data.
     */
    private WriteBufferHandler dataHandler;

    /**
     * The parent sink for getting buffers.
     */
    private final Sink sink;
    /**
     * The mark that remembers the block size position for CDR fragments.
     */
    private BufferMarker blockSizePosition = null;
    /**
     * The mark that remembers the end tag position.
     */
    private BufferMarker endFlagPosition = null;
    
    /**
     * Constructor
     */
    public CDROutputHandler(Sink sink) {
        this.sink = sink;
    }

    /**
     * @param orb org.omg.CORBA.ORB
     */
    public CDROutputHandler(ORB orb, Sink sink) {
        this(orb, sink, false);
    }

    /**
     * @param orb org.omg.CORBA.ORB
     * @param littleEndian
     */
    public CDROutputHandler(ORB orb, Sink sink, boolean littleEndian) {
        this(orb, sink, littleEndian, 0);
    }

    /**
     * @param orb
     * @param byte1
     * @param byte2
     */
    public CDROutputHandler(ORB orb, Sink sink, byte byte1, byte byte2) {
        super(orb, byte1, byte2);
        this.sink = sink;
    }

    /**
     * @param orb
     * @param littleEndian
     * @param bufferSize
     */
    public CDROutputHandler(ORB orb, Sink sink, boolean littleEndian, int bufferSize) {
        super(orb, littleEndian, bufferSize);
        this.sink = sink;
    }

    /**
     * @param orb
     * @param bodyMajor
     * @param bodyMinor
     */
    public CDROutputHandler(ORB orb, Sink sink, int bodyMajor, int bodyMinor) {
        super(orb, bodyMajor, bodyMinor);
        this.sink = sink;
    }

    /**
     * Release the buffers being used.
     */
    @Override
    public void releaseBuffer() {
        if (dataHandler != null) {
            dataHandler.releaseBuffer();
            dataHandler = null;
        }
    }

    /**
     * This method should not be used in NIO mode.
     */
    @Override
    public byte[] toByteArray() {
        // In this class data lives only in NIO buffers, so no byte array is ever produced;
        // getBuffer therefore always throws as well.
        throw new INTERNAL("This method should not be used in nio mode.");
    }

    @Override
    public WsByteBuffer[] toByteBuffer() {
        BufferHandler handler = getBufferHandler();
        // Before anything is written there is no handler, and an empty array is returned instead
        // of null.
        return handler == null ? NO_BUFFERS : handler.getFlippedBuffers();
    }

    @Override
    protected void pad(final int padCount) {
        // writes 0xbd for each pad byte
        for (int i = 0; i < padCount; i++) {
            dataHandler.getBuffer().put((byte) 0xbd);
        }
    }

    /**
     * The amount of padding needed to adjust the offset to the given alignment boundary is determined, and that much additional padding is added to the
     * buffer.
     */
    @Override
    protected final void align(final int boundary) {
        if (boundary > 1) {
            // A new handler starts at stream position zero, which is aligned for every boundary,
            // so no padding is written in that case.
            if (dataHandler == null) {
                // no data handler yet: allocate one instead of padding
                allocateBuffer();
            } else {
                int offset = dataHandler.getStreamPosition();
                // Alignment boundaries are powers of two, so masking with boundary-1 gives the
                // offset modulo the boundary; for example, offset 13 with boundary 8 leaves 5, so
                // 3 pad bytes are written.
                int padding = offset & (boundary - 1);
                if (padding != 0) {
                    int padCount = boundary - padding;
                    pad(padCount);
                }
            }
        }
    }

    /**
     * Aligns the stream to the given alignment and makes sure at least one aligned element fits in the buffers. Returns the number of elements of the
     * given alignment that can be written, bounded by alignedSize.
     */
    @Override
    protected final int alignAndReserve(final int alignment, final int alignedSize) {
        if (dataHandler != null) {
            align(alignment);
        } else { // dataHandler == null
            // if the datahandler has not been created, simply creates one
            allocateBuffer();
        }
        int bytesLeft = dataHandler.available();
        // Only the first element must fit; when fewer bytes than one element remain, either the
        // current fragment is closed or one more buffer from the sink is appended, and the free
        // count is read again.
        if (alignment > bytesLeft) {
            if (fragmenting()) {
                // there is not enough space for the data in the buffers, so a fragment is completed
                completeFragment(alignedSize);
                // recalculates the amount of bytes available in the buffer array
                bytesLeft = dataHandler.available();
            } else {
                // more memory is allocated to satisfy the size just requested
                WsByteBuffer newBuffer = sink.getBuffer(bufferSize());
                dataHandler.addNextBuffer(newBuffer);
                // recalculates the amount of bytes available in the buffer array
                bytesLeft = dataHandler.available();
            }
        }
        // The result counts whole aligned elements that fit, never more than requested; for
        // example, 10 bytes left with alignment 4 and alignedSize 16 gives 10/4 = 2 elements.
        return Math.min(alignedSize, bytesLeft) / alignment;
    }

    @Override
    protected final void rememberBlockSizePosition() {
        blockSizePosition = new BufferMarker();
        dataHandler.mark(blockSizePosition);
    }

    @Override
    protected final void forgetBlockSizePosition() {
        blockSizePosition = null;
    }

    @Override
    protected final void writeBlockSizeHere(int blockLength) {
        if (blockSizePosition == null) {
            blockSizePosition = new BufferMarker();
        }
        write_long(blockLength, false, blockSizePosition);
    }

    @Override
    protected final void rewriteBlockSize(int correction, int blockLengthCorrection) {
        // The recorded block length excludes the 4-byte length field itself, so counting starts
        // just after it.
        int blockLengthStart = blockSizePosition.getStreamPosition() + 4;
        // The current position is adjusted by both corrections before the length is taken; for
        // example, a marker at 100, a stream position of 140 and zero corrections give a block
        // length of 140 - 104 = 36.
        int currentStreamPosition = correction + dataHandler.getStreamPosition() + blockLengthCorrection;
        if (Trc.isLoggable(512L)) {
            Trc.info(512L,
                     Trc.str(blockSizePosition.getStreamPosition()),
                     Trc.str(correction),
                     Trc.str(dataHandler.getStreamPosition()),
                     Trc.str(blockLengthCorrection),
                     CLASS,
                     "rewriteBlockSize:233");
        }
        int blockLength = currentStreamPosition - blockLengthStart;
        rewriteLong(blockLength, blockSizePosition);
        if (Trc.isLoggable(512L)) {
            Trc.info(512L,
                     "block length: ",
                     Trc.hex(blockLength),
                     CLASS,
                     "rewriteBlockSize:237");
        }
    }

    @Override
    protected final void clearEndFlagMarker() {
        endFlagPosition = null;
    }

    /**
     * Creates a new write handler of bufferSize() bytes using the stream's byte order.
     */
    @Override
    protected final void allocateBuffer() {
        dataHandler = new CDRWriteHandler(orb, sink, bufferSize());
        // The byte order is fixed when the handler is created, so every multi-byte put follows the
        // stream's endianness; writeShort and writeLong assert that the caller asked for the same
        // order.
        dataHandler.setByteOrder(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    }

    @Override
    public InputStream create_input_stream() {
        // The input stream reads read-only flipped views, so reading it does not move the write
        // positions of this stream.
        WsByteBuffer[] bufs = dataHandler.getFlippedReadOnlyBuffers();
        SimpleBufferHandler innerDataHandler = new SimpleBufferHandler(orb, null, bufs);
        return new CDRInputHandler(innerDataHandler);
    }

    @Override
    public void write_octet(byte d) {
        checkPadding();
        checkChunkStart();
        alignAndReserve(1, 1); // guarantees 1 byte to store the octet to be put into the buffer
        writeByte(d, null);
    }

    @Override
    public final Object writePlaceHolderOctet(byte dummy) {
        alignAndReserve(1, 1);
        return writeByte(dummy, new BufferMarker());
    }

    @Override
    public final void rewriteOctet(byte replacement, Object marker) {
        checkPadding();
        put(replacement, (BufferMarker) marker);
    }

    /**
     * Writes a byte at the marked position.
     */
    private void put(byte value, BufferMarker bufferMarker) {
        // The marker holds an index into the buffer array and an absolute index in that buffer, so
        // the write leaves the buffer's current position unchanged.
        dataHandler.getBuffers()[bufferMarker.getArrayIndex()].put(bufferMarker.getBufferIndex(), value);
    }

    /**
     * Writes an int at the marked position.
     */
    public void put(int value, BufferMarker bufferMarker) {
        // The absolute putInt assumes all 4 bytes of the marked int lie in one buffer; write_long
        // reserves 4 aligned bytes before marking, which keeps that true.
        dataHandler.getBuffers()[bufferMarker.getArrayIndex()].putInt(bufferMarker.getBufferIndex(), value);
    }

    BufferMarker writeByte(byte value, BufferMarker bufferMarker) {
        if (bufferMarker != null)
            dataHandler.mark(bufferMarker);
        dataHandler.getBuffer().put(value);
        return bufferMarker;
    }

    @Override
    protected final void writeBoolean(boolean val) {
        write_octet(booleanToByte(val));
    }

    @Override
    public final Object writePlaceHolderBoolean(boolean placeHolder) {
        checkPadding();
        checkChunkStart();
        alignAndReserve(1, 1);
        byte dummyBoolean = (byte) (placeHolder ? 1 : 0);
        return writeByte(dummyBoolean, new BufferMarker());
    }

    @Override
    public final void rewriteBoolean(boolean replacement, Object marker) {
        rewriteOctet((byte) (replacement ? 1 : 0), marker);
    }

    /**
     * Assumes the buffer is already aligned.
     */
    @Override
    protected final void writeShort(final int v, final boolean b) {
        assert b == littleEndian;
        checkPadding();
        dataHandler.getBuffer().putShort((short) v);
    }

    /**
     * Assumes the buffer is already aligned.
     */
    @Override
    protected final void writeLong(final int v, final boolean b) {
        assert b == littleEndian;
        checkPadding();
        dataHandler.getBuffer().putInt(v);
    }

    private final void writeLong(final int v, final boolean b, BufferMarker bufferMarker) {
        assert b == littleEndian;
        put(v, bufferMarker);
    }

    /**
     * Assumes the buffer is already aligned.
     */
    @Override
    protected final void writeLongLong(long v, boolean b) {
        assert b == littleEndian;
        checkPadding();
        dataHandler.getBuffer().putLong(v);
    }

    /**
     * Writes an IDL wchar using the negotiated transmission code set for wchar data.
     * 
     * @param wc char
     * 
     * @see org.omg.CORBA.portable.OutputStream#write_wchar(char)
     */
    @Override
    public void write_wchar(char wc) {
        CharToTcsConverter ctc = getTcsWConverter();
        char[] ca = { wc };
        char[] ucode = ctc.convertToChar(ca, littleEndian);
        boolean swapBytes = ctc.needToSwap(littleEndian);
        int chunklen = ucode.length;
        int len = chunklen * 2;
        int alignedSize = 0;
        int apportionedBytes = 0;
        boolean writingIntoReservedBuffer = false;
        checkPadding();
        checkChunkStart();
        if (isPreGiop12()) {
            /**
             * pre-GIOP 1.2
             */
            if (chunklen > 1) {
                // wc matched to a surrogate pair of two chars
                throw new DATA_CONVERSION("Character doesn't map to negotiated transmission char set - (wchar) single IDL char > 1 byte when encoded in TCS",
                                          1330446337, CompletionStatus.COMPLETED_NO);
            }
            // the length is not written; the value is aligned on a 2-byte boundary
            alignedSize = alignAndReserve(2, len);
            writingIntoReservedBuffer = true;
        } else {
            /**
             * GIOP 1.2
             */
            // reserves room for the length byte and the wchar byte representation
            alignedSize = alignAndReserve(1, len + 1);
            // length in bytes
            dataHandler.getBuffer().put((byte) len);
            writingIntoReservedBuffer = true;
            // decrement to reflect the length byte
            alignedSize--;
            // When only the length byte fit, the outer loop must reserve again before any data
            // byte is written.
            if (alignedSize == 0) {
                // previous reservation left no room for the data
                writingIntoReservedBuffer = false;
            }
        }
        int[] order = getByteShifts(2, swapBytes);
        int i = 0;
        do {
            if (!writingIntoReservedBuffer) {
                // reserve room for the bytes not yet written
                apportionedBytes = len - i;
                // Reservations add up because i keeps counting bytes of the whole value, and the
                // inner loop compares i against that running total.
                alignedSize += alignAndReserve(1, apportionedBytes);
            }
            // already done the reservation for the 1st block
            writingIntoReservedBuffer = false;
            do {
                // Write by individual bytes
                dataHandler.getBuffer().put((byte) ((ucode[i / 2] >>> order[i % 2]) & 0xFF));
                i++;
            } while (i < alignedSize);
        } while (i < len);
    }

    @Override
    public void write_short(short x) {
        checkPadding();
        checkChunkStart();
        alignAndReserve(2, 2); // guarantees 2 bytes to store a short value
        writeShort(x, littleEndian);
    }

    @Override
    public void write_ushort(short x) {
        write_short(x);
    }

    @Override
    public void write_long(int x) {
        write_long(x, true);
    }

    @Override
    public final void write_long(int x, boolean maintainChunkStart) {
        if (maintainChunkStart)
            checkChunkStart();
        alignAndReserve(4, 4);
        writeLong(x, littleEndian);
    }

    @Override
    public final void rewriteLong(int replacement, Object marker) {
        writeLong(replacement, littleEndian, (BufferMarker) marker);
    }

    @Override
    public final Object writePlaceHolderLong(int placeHolder) {
        return write_long(placeHolder, false, new BufferMarker());
    }

    private BufferMarker write_long(int x, boolean maintainChunkStart, BufferMarker bufferMarker) {
        checkPadding();
        if (maintainChunkStart)
            checkChunkStart();
        alignAndReserve(4, 4);
        if (bufferMarker != null)
            dataHandler.mark(bufferMarker);
        writeLong(x, littleEndian);
        return bufferMarker;
    }

    @Override
    public void write_ulong(int x) {
        write_long(x);
    }

    @Override
    public void write_longlong(long x) {
        checkPadding();
        checkChunkStart();
        alignAndReserve(8, 8); // guarantees 8 bytes to store a long value
        writeLongLong(x, littleEndian);
    }

    @Override
    public void write_string(String s) {
        if (s == null)
            throw new BAD_PARAM("Null Param (2) - string", 1229124098, CompletionStatus.COMPLETED_MAYBE);
        char[] ca = s.toCharArray();
        CharToTcsConverter ctc = getTcsCConverter();
        byte[] ba = ctc.convertToByte(ca);
        int alignedSize = 0;
        int apportionedBytes = 0;
        int len = ba.length;
        checkPadding();
        checkChunkStart();
        // Space should be provided for the length of the input string, its ba.length, and the null char
        alignAndReserve(4, 4 + len + 1);
        // The CDR string length includes the terminating null; "abc" is written as 4.
        writeLong(len + 1, littleEndian);
        // length of the string parameter is bumped by 1 to accommodate the trailing null
        int offset = 0;
        // An empty string skips the loop and writes only the length 1 and the null byte.
        while (offset < len) {
            apportionedBytes = len - offset + 1;
            alignedSize = alignAndReserve(1, apportionedBytes);
            // the trailing null is written separately
            if (alignedSize + offset == len + 1)
                --alignedSize;
            dataHandler.getBuffer().put(ba, offset, alignedSize);
            offset += alignedSize;
        }
        // Trailing 0
        alignAndReserve(1, 1);
        dataHandler.getBuffer().put((byte) 0);
    }

    @Override
    public void write_wstring(String inString) {
        if (null == inString)
            throw new BAD_PARAM("Null Param (3) - wstring", 1229124099, CompletionStatus.COMPLETED_MAYBE);
        // convert Java string value to the wchar transmission code set
        CharToTcsConverter ctc = getTcsWConverter();
        char[] ucode = ctc.convertToChar(inString.toCharArray(), littleEndian);
        boolean swapBytes = ctc.needToSwap(littleEndian);
        int strsz = ucode.length; // size in chars
        if (isPreGiop12()) {
            /**
             * pre GIOP 1.2
             */
            // length in chars, bumped by 1 for the trailing null
            write_long(strsz + 1);
        } else {
            /* GIOP 1.2 */
            // length in bytes of the string representation
            int len = strsz * 2;
            checkPadding();
            checkChunkStart();
            // Space should be provided for the length and the string bytes
            alignAndReserve(4, 4 + len);
            writeLong(len, littleEndian);
        }
        byte[] bytes = ByteBuffer.ZERO_BYTE_ARRAY;
        /* pre GIOP 1.2 and GIOP 1.2 */
        int apportionedBytes = 0;
        int alignedSize = 0;
        // wchars should be aligned on 2-byte boundaries
        int offset = 0;
        while (offset < strsz) {
            apportionedBytes = strsz - offset;
            // alignAndReserve returns a count of 2-byte elements, which here is a count of chars;
            // numBytes is twice that.
            alignedSize = alignAndReserve(2, apportionedBytes * 2);
            // number of bytes
            int numBytes = alignedSize * 2;
            // The scratch array is only grown, so a later, smaller pass reuses the larger array.
            if (bytes.length < numBytes)
                bytes = new byte[numBytes];
            // byte array index
            int byteIndex = 0;
            for (int i = 0; i < alignedSize; i++) {
                char c = ucode[offset + i];
                // Chars are laid out big-endian first and swapped pair by pair when the converter
                // says swapping is needed for this byte order.
                bytes[byteIndex] = (byte) ((c >>> 8) & 0xFF);
                ++byteIndex;
                bytes[byteIndex] = (byte) (c & 0xFF);
                ++byteIndex;
            }
            if (swapBytes) {
                for (int j = 0; j < numBytes; j += 2) {
                    byte tmp = bytes[j + 1];
                    bytes[j + 1] = bytes[j];
                    bytes[j] = tmp;
                }
            }
            dataHandler.getBuffer().put(bytes, 0, numBytes);
            offset += alignedSize;
        }
        if (isPreGiop12()) {
            // Trailing 2-byte null
            write_short((short) 0);
        }
    }

    @Override
    public void write_octet_array(byte[] bytes, int offset, int length) {
        write_octet_array(bytes, offset, length, true);
    }

    @Override
    public void write_octet_array(byte[] bytes, int offset, int length, boolean maintainChunkStart) {
        // The chunk flag passed in is forwarded to the piece writer.
        writeOctetArrayPiece(bytes, offset, length, maintainChunkStart, length);
    }

    @Override
    public final void writeOctetArrayPiece(byte[] src, int srcOffset, int segmentLength, boolean setChunk, int totalLength) {
        if (src == null) {
            throw new BAD_PARAM("Null Param (4) - octet array",
                                    1229124100,
                                    CompletionStatus.COMPLETED_MAYBE);
        }
        if (segmentLength > 0) {
            int offset = 0;
            checkPadding();
            if (setChunk) {
                checkChunkStart();
            }
            do {
                // Reservation is sized from totalLength so that an array written in several pieces
                // is treated as one whole, while each put is limited to the bytes left in this
                // piece.
                int dataChunkSize = totalLength - offset;
                int availableSize = alignAndReserve(1, dataChunkSize);
                int actualSize = Math.min(availableSize, segmentLength - offset);
                dataHandler.getBuffer().put(src, srcOffset + offset, actualSize);
                offset += actualSize;
            } while (offset < segmentLength);
        }
    }

    @Override
    public int get_offset(boolean setChunk) {
        // initialOffset holds bytes from buffers already handed on, so offsets stay continuous
        // across fragments.
        int streamOffset = this.initialOffset;
        if (dataHandler != null) {
            if (setChunk)
                checkChunkStart();
            streamOffset += dataHandler.getStreamPosition();
        }
        return streamOffset;
    }

    /**
     * Returns the char to TCS converter.
     * 
     * @return com.ibm.rmi.iiop.CharToTcsConverter
     */
    private CharToTcsConverter getTcsCConverter() {
        if (tcsCConverter == null) {
            int csid = getTcsC();
            // A code set id of 0 means none was negotiated, so the char converter falls back to
            // 65537, which the comment below names as ISO 8859-1.
            if (csid == 0) {
                // ISO 8859-1
                csid = 65537;
            }
            tcsCConverter = CharToTcsConverter.getConverter(csid);
            if (!tcsCConverter.isByteOriented()) {
                throw new INTERNAL("non-byte-oriented char code set specified", 1229125042, CompletionStatus.COMPLETED_NO);
            }
        }
        return tcsCConverter;
    }

    private CharToTcsConverter getTcsWConverter() {
        if (tcsWConverter == null) {
            int csid = getTcsW();
            if (csid == 0) {
                // Unlike char data, wchar data has no fallback code set; marshalling a wchar
                // without a negotiated set fails.
                throw new INV_OBJREF("wchar code set support not specified",
                                                   1330446338,
                                                   CompletionStatus.COMPLETED_NO);
            }
            tcsWConverter = CharToTcsConverter.getConverter(csid);
            if (tcsWConverter.isByteOriented()) {
                throw new INTERNAL("byte-oriented wchar code set specified", 1229125044, CompletionStatus.COMPLETED_NO);
            }
        }
        return tcsWConverter;
    }

    @Override
    public void write_char(char c) {
        CharToTcsConverter ctc = getTcsCConverter();
        char[] ca = { c };
        byte[] ba = ctc.convertToByte(ca);
        if (ba.length > 1)
            throw new DATA_CONVERSION("Character doesn't map to negotiated transmission char set - (char) single IDL char > 1 byte when encoded in TCS",
                                      1330446337,
                                      CompletionStatus.COMPLETED_NO);
        write_octet(ba[0]);
    }

    /**
     * Writes an IDL char array using the negotiated transmission code set for char data.
     */
    @Override
    public void write_char_array(char[] ca, int offset, int count) {
        if (ca == null)
            throw new BAD_PARAM("Null Param (8) - char array", 1229124104, CompletionStatus.COMPLETED_MAYBE);
        CharToTcsConverter ctc = getTcsCConverter();
        byte[] ba;
        // The subrange is copied only when the whole array is not being written.
        if (offset == 0 && count == ca.length) {
            ba = ctc.convertToByte(ca);
        } else {
            char[] tmp = new char[count];
            System.arraycopy(ca, offset, tmp, 0, count);
            ba = ctc.convertToByte(tmp);
        }
        // More bytes than chars means some char needed several bytes in the transmission code set,
        // which a fixed-length char array cannot carry.
        if (ba.length > count)
            throw new DATA_CONVERSION("Character doesn't map to negotiated transmission char set", 1330446337, CompletionStatus.COMPLETED_NO);
        int aligned = 0;
        int bytesSent = 0;
        if (count > 0) {
            checkPadding();
            checkChunkStart();
            while (true) {
                aligned = alignAndReserve(1, count - bytesSent);
                dataHandler.getBuffer().put(ba, bytesSent, aligned);
                bytesSent += aligned;
                if (bytesSent >= count)
                    break;
            }
        }
    }

    /**
     * Writes an IDL wchar array using the negotiated transmission code set for wchar data.
     * 
     * @param ca char array
     * @param offset position in array
     * @param count number of array elements taken for the marshal
     */
    @Override
    public void write_wchar_array(char[] ca, int offset, int count) {
        if (ca == null)
            throw new BAD_PARAM("Null Param (9) - wchar array", 1229124105, CompletionStatus.COMPLETED_MAYBE);
        if (count > 0) {
            int alignedSize = 0;// number in chars
            int apportionedBytes = 0;
            CharToTcsConverter ctc = getTcsWConverter();
            boolean swapBytes = ctc.needToSwap(littleEndian);
            if (isPreGiop12()) {
                /*
                 * pre GIOP 1.2
                 */
                char[] ucode = null;
                if (offset == 0 && ca.length == count) {
                    ucode = ctc.convertToChar(ca, littleEndian);
                } else {
                    char[] tmp = new char[count];
                    System.arraycopy(ca, offset, tmp, 0, count);
                    ucode = ctc.convertToChar(tmp, littleEndian);
                }
                if (ucode.length > count)
                    throw new DATA_CONVERSION("Character doesn't map to negotiated transmission char set - wchar array",
                                              1330446337,
                                              CompletionStatus.COMPLETED_NO);
                int[] order = getByteShifts(2, swapBytes);
                // wchars should be aligned on 2-byte boundaries
                alignedSize = 0;
                int i = 0;
                while (true) {
                    apportionedBytes = count - i;
                    // Counts add up as in write_wchar; i counts chars here, and each char takes
                    // two aligned bytes.
                    alignedSize += alignAndReserve(2, apportionedBytes * 2);
                    while (true) {
                        // Write by individual bytes
                        dataHandler.getBuffer().put((byte) (ucode[i] >>> order[0] & 0xFF));
                        dataHandler.getBuffer().put((byte) (ucode[i] >>> order[1] & 0xFF));
                        i++;
                        if (i >= alignedSize)
                            break;
                    }
                    if (i >= count)
                        break;
                }
            } else {
                /*
                 * GIOP 1.2
                 */
                // each wchar is written with its own length byte
                int[] order = getByteShifts(2, swapBytes);
                // Three bytes per wchar covers a length byte and two data bytes; when a char maps
                // to a surrogate pair, the array is doubled before it overflows.
                byte[] bytes = new byte[count * 3]; // (multi-char --> byte[] conversions possible meaning 2 chars can map to 4 bytes vs. 2)
                int iB = 0;
                for (int i = 0; i < count; i++) {
                    char[] ucode = ctc.convertToChar(new char[] { ca[i + offset] }, littleEndian);
                    // reallocate byte array
                    // *2+1 --- 2 bytes for the Wchar and 1 byte for its length
                    if (iB + (ucode.length * 2 + 1) > bytes.length) {
                        byte[] tmp = bytes;
                        bytes = new byte[tmp.length * 2];
                        System.arraycopy(tmp, 0, bytes, 0, tmp.length);
                    }
                    // length in bytes (multi-char --> byte[] conversions possible)
                    // *2 --- 2 bytes for the Wchar
                    bytes[iB++] = (byte) (ucode.length * 2);
                    for (int j = 0; j < ucode.length; j++) {
                        bytes[iB++] = (byte) (ucode[j] >>> order[0] & 0xFF);
                        bytes[iB++] = (byte) (ucode[j] >>> order[1] & 0xFF);
                    }
                }
                // In GIOP 1.2 each wchar carries its own length byte and is written as a plain
                // octet array, so no 2-byte alignment applies.
                write_octet_array(bytes, 0, iB);
            }
        }
    }

    @Override
    protected final boolean resetBufferData() {
    	if (dataHandler != null ) {
            // The bytes already written are carried into initialOffset, so get_offset keeps
            // counting the whole stream after the buffers are released.
            initialOffset += dataHandler.getStreamPosition();
            dataHandler.releaseBuffer();
            dataHandler = null;
            // The end tag marker points into the released buffers and cannot be used after they
            // are released.
            endFlagPosition = null;
    	    return true;
    	}
    	return false;
    }

    @Override
    protected void sendFragment() {
        try {
            // A fragment can only be flushed through a CDRWriteHandler; this cast relies on
            // allocateBuffer being the only place that creates handlers.
            getCDRWriteHandler().flush();
        } catch (IOException e) {
            // The IOException is turned into a CORBA MARSHAL with COMPLETED_NO, because the
            // request has not been fully sent.
            throw new MARSHAL("Error sending fragment", 1229125873, CompletionStatus.COMPLETED_NO);
        }
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        if (dataHandler != null) {
            dataHandler.flushTo(out);
        }
    }

    /**
     * Write the contents of this stream to an OutputStream.
     * 
     * @param os The org.omg.CORBA.portable.OutputStream stream into which the contents of this stream will be written.
     */
    @Override
    public void writeOctetSequenceTo(org.omg.CORBA.portable.OutputStream os) {
        if (dataHandler != null) {
            dataHandler.flushTo(os);
        }
    }

    @Override
    public int getSize() {
        return dataHandler == null ? 0 : dataHandler.getSize();
    }

    protected byte[] getBuffer() {
        return toByteArray();
    }

    public BufferHandler getBufferHandler() {
        return this.dataHandler;
    }

    /**
     * The sink this stream gets its buffers from and sends its fragments to.
     */
    public Sink getSink() {
        return sink;
    }

    protected CDRWriteHandler getCDRWriteHandler() {
        return (CDRWriteHandler) this.dataHandler;
    }

    /**
     * Converts a string to TCS bytes followed by a trailing null.
     */
    @Override
    protected byte[] convertStringToTcsBytes(String keyStr) {
        byte[] bTmp = getTcsCConverter().convertToByte(keyStr.toCharArray());
        byte[] result = new byte[bTmp.length + 1];
        System.arraycopy(bTmp, 0, result, 0, bTmp.length);
        result[result.length - 1] = (byte) 0;
        return result;
    }

    @Override
    protected final void writeEndTag(int endTag) {
        // rewrite the end tag in place if it was the last value written, otherwise write a new one
        if (endFlagPosition != null
            && endFlagPosition.getStreamPosition() == dataHandler.getStreamPosition() - 4) {
            rewriteLong(end_flag, endFlagPosition);
        } else {
            if (endFlagPosition == null) {
                endFlagPosition = new BufferMarker();
            }
            // The same marker object is reused, so it always refers to the most recently written
            // end tag.
            write_long(end_flag, true, endFlagPosition);
        }
    }

	@Override
	public void writeSystemException(SystemException ex) {
        Utility.writeSystemException(ex, this);
	}

	@Override
	public void write_Abstract(java.lang.Object value) {
		write_abstract_interface(value);
	}

	@Override
	public void write_Value(Serializable value) {
		write_value(value);
	}

	private static String _id = "IDL:omg.org/CORBA/DataOutputStream:1.0";
	private static String[] _ids = { _id };

	private static final long serialVersionUID = 0;

	@Override
	public String[] _truncatable_ids() {
		return _ids;
	}

	@Override
	public final void printBuffer() {
	    if (dataHandler != null) {
            WsByteBuffer[] flippedBuffers = dataHandler.getFlippedBuffers();
            ByteBufferUtils.bytesToHexString(flippedBuffers);
            // The flipped copies made for the dump are released right away so that pooled buffers
            // are returned.
            WsByteBufferUtils.releaseBufferArray(flippedBuffers);
        }
	}

	/**
	 * Instances are never serialized; any attempt is recorded and refused.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		NotSerializableException nse = new NotSerializableException(getClass().getName());
        Trc.ffdc(nse, CLASS, "writeObject:911");
		throw nse;
	}
}
