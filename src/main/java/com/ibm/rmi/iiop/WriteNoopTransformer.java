/*
 * A shared strategy whose transformValue returns the given value itself, null included, for
 * partners of any major version.
 */
package com.ibm.rmi.iiop;

import java.io.Serializable;

/**
 * Writes every value as it is.
 */
final class WriteNoopTransformer extends WriteValueTransformerStrategy {

    static final WriteValueTransformerStrategy INSTANCE = new WriteNoopTransformer();

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private WriteNoopTransformer() {
    }

    Serializable transformValue(Serializable value, short partnerMajor) {
        return value;
    }
}
