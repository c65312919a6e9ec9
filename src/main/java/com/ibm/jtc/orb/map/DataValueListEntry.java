package com.ibm.jtc.orb.map;

/**
 * A value in a chain of values stored under one map key, each with its data.
 */
public interface DataValueListEntry extends Value {

    /**
     * The data stored with this entry; entries of one chain share a key but each has its own data.
     */
    Object getData();

    /**
     * The next entry of the chain, or null at its end.
     */
    DataValueListEntry getNext();
}
