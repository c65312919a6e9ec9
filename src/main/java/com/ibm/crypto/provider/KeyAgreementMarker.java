package com.ibm.crypto.provider;

/**
 * Marks the provider's own engine classes.
 */
interface KeyAgreementMarker {
}
