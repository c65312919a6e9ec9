package com.ibm.jtc.orb.nio;

/**
 * Skips the padding that brings a read to a multiple of its alignment,
 * counted from the start of the stream.
 */
public class Aligner {

    public static final Aligner TWO = new Aligner(2);

    public static final Aligner FOUR = new Aligner(4);

    public static final Aligner EIGHT = new Aligner(8);

    private final int boundary;

    private Aligner(int boundary) {
        this.boundary = boundary;
    }

    public static Aligner getAligner(int boundary) {
        switch (boundary) {
        case 2:
            return TWO;
        case 4:
            return FOUR;
        case 8:
            return EIGHT;
        default:
            // Only 2, 4 and 8 are shared; any other boundary gets a new instance. The boundary
            // must be positive, since skip divides by it.
            return new Aligner(boundary);
        }
    }

    public void skip(BufferHandler handler) {
        // For example, stream position 13 with boundary 8 gives rest 5, and 3 bytes are skipped to
        // reach 16.
        int rest = handler.getStreamPosition() % boundary;
        if (rest != 0) {
            BufferHandlerHelper.skip(handler, boundary - rest);
        }
    }
}
