package com.ibm.crypto.provider;

/**
 * The padding that DESedeCipher starts with: none.
 */
final class DefaultPadding extends NoPadding {
}
