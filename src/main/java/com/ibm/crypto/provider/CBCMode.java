package com.ibm.crypto.provider;

/**
 * The cipher block chaining engine under the name that AESCipher and Mars use.
 */
final class CBCMode extends CBCEngine {
}
