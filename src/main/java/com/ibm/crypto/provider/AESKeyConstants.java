package com.ibm.crypto.provider;

/**
 * Key sizes of AES.
 */
interface AESKeyConstants {

    /** The AES key sizes, in bytes, smallest first. */
    int[] AES_KEYSIZES = {16, 24, 32};
}
