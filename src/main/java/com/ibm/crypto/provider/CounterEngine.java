package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;

import javax.crypto.IllegalBlockSizeException;

/**
 * Cipher block chaining with ciphertext stealing, as the ciphers use this
 * engine: they hold back more than a block for the final call, which may
 * end in a short block. The last two ciphertext blocks are swapped and the
 * short one is cut to the length of the plaintext's last block.
 */
final class CounterEngine extends CBCEngine {

    CounterEngine(BlockEngine core) throws NoSuchAlgorithmException {
        setCore(core);
    }

    void encryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        int size = getBlockSize();
        if (len <= size) {
            checkWhole(len);
            encrypt(in, inOff, len, out, outOff);
            return;
        }
        // A whole last block still counts as the tail, so a full block always comes before it.
        // With 8-byte blocks, len 20 gives tail 4 and head 8, and len 16 gives tail 8 and head 0.
        int tail = len % size == 0 ? size : len % size;
        int head = len - tail - size;
        byte[] last = new byte[size];
        // The short last block is zero-padded to a full block before it is encrypted.
        System.arraycopy(in, inOff + head + size, last, 0, tail);
        byte[] previous = new byte[size];
        encrypt(in, inOff, head, out, outOff);
        // This ciphertext block goes last, cut to the tail. The padded last block's ciphertext
        // takes its place.
        encrypt(in, inOff + head, size, previous, 0);
        encrypt(last, 0, size, out, outOff + head);
        System.arraycopy(previous, 0, out, outOff + head + size, tail);
    }

    void decryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        int size = getBlockSize();
        if (len <= size) {
            checkWhole(len);
            decrypt(in, inOff, len, out, outOff);
            return;
        }
        int tail = len % size == 0 ? size : len % size;
        int head = len - tail - size;
        decrypt(in, inOff, head, out, outOff);
        // It is copied after the head is decrypted, so it holds the chaining value that the
        // second-last plaintext block needs.
        byte[] chained = register.clone();
        byte[] stolen = new byte[size];
        core.decrypt(in, inOff + head, size, stolen, 0);
        // Decrypting the full block gives the padded last block XOR the block before it. Its bytes
        // past the tail are therefore that block's own ciphertext, so writing the short block over
        // the front rebuilds it.
        byte[] previous = stolen.clone();
        System.arraycopy(in, inOff + head + size, previous, 0, tail);
        for (int i = 0; i < tail; i++) {
            stolen[i] ^= previous[i];
        }
        core.decrypt(previous, 0, size, out, outOff + head);
        for (int i = 0; i < size; i++) {
            out[outOff + head + i] ^= chained[i];
        }
        System.arraycopy(stolen, 0, out, outOff + head + size, tail);
    }

    /** A message of one block or less must be empty or a whole block. */
    private void checkWhole(int len) throws IllegalBlockSizeException {
        if (len > 0 && len < getBlockSize()) {
            throw new IllegalBlockSizeException("at least one block is needed");
        }
    }
}
