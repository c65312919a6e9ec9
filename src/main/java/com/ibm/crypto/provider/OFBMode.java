package com.ibm.crypto.provider;

/**
 * The output feedback engine under the name that AESCipher uses.
 */
final class OFBMode extends OFBEngine {

    OFBMode(int segment) {
        // Adds no state of its own.
        super(segment);
    }
}
