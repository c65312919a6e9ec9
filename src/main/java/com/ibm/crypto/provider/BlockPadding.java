package com.ibm.crypto.provider;

/**
 * The PKCS #5 padding under the name that DESedeCipher uses.
 */
final class BlockPadding extends PKCS5Padding {

    BlockPadding(int blockSize) {
        // Adds nothing to PKCS5Padding; the block size goes straight through.
        super(blockSize);
    }
}
