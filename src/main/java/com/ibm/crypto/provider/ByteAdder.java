/*
 * Adds unsigned big-endian byte arrays, aligned at their last byte, into a new array of len bytes,
 * one column at a time with a running carry.
 */
package com.ibm.crypto.provider;

public class ByteAdder {

    private ByteAdder() {}
    private static final String strings;

    static {
        // XOR-masked with a repeating five-value mask
        final int[] mask = {114, 91, 68, 89, 14};
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
            chars[i] ^= mask[i % 5];
        strings = new String(chars).intern();
    }

    public static byte[] add(int len, byte[]... bytes) {
        byte[] ret = new byte[len];
        long s = 0;
        // Example with len 2, {0x01,0xFF} plus {0x01}: column 0 sums to 0x100, stores 0x00 and
        // carries 1; column 1 sums to 0x02, giving {0x02,0x00}. Null or shorter arrays add nothing
        // to higher columns, and any carry past len is dropped.
        for(int i = 0; i < len; i++) {
            for (byte[] a: bytes) {
                if(a != null && a.length > i) {
                    long o = s;
                    s += a[a.length - 1 - i] & 0xff;
                    if(o > s) throw new IllegalStateException(strings);
                }
            }
            ret[len - 1 - i] = (byte) s;
            s = s >> 8;
        }
        return ret;
    }
}
