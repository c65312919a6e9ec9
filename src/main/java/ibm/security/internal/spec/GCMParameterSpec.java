package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters of the Galois/Counter Mode: the length in bits of the
 * authentication tag, the IV and optional additional authenticated data.
 */
public class GCMParameterSpec implements AlgorithmParameterSpec {

    /**
     * The tag length is in bits, e.g. 128 for a 16-byte tag. Only negative values are refused
     * here; no upper bound or multiple of 8 is enforced.
     */
    private final int tLen;
    private final byte[] iv;
    private byte[] aad;

    /**
     * Creates the parameters without additional authenticated data.
     *
     * @param tLen the tag length in bits
     * @param iv the IV; it is copied
     * @exception IllegalArgumentException if tLen is negative or iv is null
     */
    public GCMParameterSpec(int tLen, byte[] iv) {
        if (tLen < 0) {
            throw new IllegalArgumentException("tag length must not be negative");
        }
        if (iv == null) {
            throw new IllegalArgumentException("IV must not be null");
        }
        this.tLen = tLen;
        // The IV is copied in and out, so it never changes after construction; an empty IV is
        // accepted.
        this.iv = iv.clone();
    }

    /** Returns the tag length in bits. */
    public int getTLen() {
        return tLen;
    }

    /** Returns a copy of the IV. */
    public byte[] getIV() {
        return iv.clone();
    }

    /** Returns a copy of the additional authenticated data, or null. */
    public byte[] getAAD() {
        return aad == null ? null : aad.clone();
    }

    /**
     * Sets the additional authenticated data.
     *
     * @param aad the data, copied, or null for none
     */
    public void setAAD(byte[] aad) {
        // The AAD is the only field that can change after construction, and it is always held as a
        // private copy.
        this.aad = aad == null ? null : aad.clone();
    }
}
