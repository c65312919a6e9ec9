package com.ibm.rmi.iiop;

import java.io.Serializable;

/**
 * Gives a value that is about to be written a chance to be replaced by one
 * that the partner ORB can read.
 */
abstract class WriteValueTransformerStrategy {

    /**
     * @param value the value to write, possibly null
     * @param partnerMajor the major version of the partner ORB
     * @return the value to write in its place
     */
    abstract Serializable transformValue(Serializable value, short partnerMajor);
}
