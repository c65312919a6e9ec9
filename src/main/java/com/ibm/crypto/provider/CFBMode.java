package com.ibm.crypto.provider;

/**
 * The cipher feedback engine under the name that AESCipher and Mars use.
 */
final class CFBMode extends CFBEngine {

    CFBMode(int segment) {
        // Passes the segment size in bytes to CFBEngine unchanged.
        super(segment);
    }
}
