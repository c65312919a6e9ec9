package com.ibm.crypto.provider;

/**
 * The counter engine under the name that AESCipher and Mars use.
 */
final class CTRMode extends CTSEngine {
}
