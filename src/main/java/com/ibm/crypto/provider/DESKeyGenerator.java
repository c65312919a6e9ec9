package com.ibm.crypto.provider;

/**
 * Key generation helpers for DES keys.
 */
final class DESKeyGenerator {

    private DESKeyGenerator() {
    }

    /**
     * Sets odd parity on the 8 bytes of a DES key at the given offset:
     * the low bit of each byte is chosen so that the byte has an odd
     * number of one bits.
     *
     * @param key    the key material, changed in place
     * @param offset where the 8 key bytes start
     */
    static void setParityBits(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int high = key[i] & 0xfe;
            // The top seven bits decide the low bit: 0x00 becomes 0x01, 0x03 becomes 0x02, and
            // 0x07 stays 0x07.
            key[i] = (byte) (high | ((Integer.bitCount(high) & 1) ^ 1));
        }
    }
}
