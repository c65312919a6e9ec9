package com.ibm.crypto.provider;

/**
 * Marks the provider's own ciphers that drive a mode engine.
 */
interface CipherModeSpi {
}
