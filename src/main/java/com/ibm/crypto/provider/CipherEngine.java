package com.ibm.crypto.provider;

/**
 * Marks the provider's own block cipher classes.
 */
interface CipherEngine {
}
