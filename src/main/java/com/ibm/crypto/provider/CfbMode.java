package com.ibm.crypto.provider;

/**
 * The cipher feedback engine under the second name that Mars uses.
 */
final class CfbMode extends CFBEngine {

    CfbMode(int segment) {
        // Passes the segment size in bytes to CFBEngine unchanged.
        super(segment);
    }
}
