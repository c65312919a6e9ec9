package com.ibm.crypto.provider;

/**
 * Marks the classes of the Galois/Counter Mode parameters; the callers
 * take no constant from it.
 */
interface GCMConstants {
}
