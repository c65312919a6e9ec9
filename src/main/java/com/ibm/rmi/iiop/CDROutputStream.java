package com.ibm.rmi.iiop;

/**
 * Output stream of the broker that can write a Java object as an any
 * without the caller building the Any first.
 */
public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream {

    /**
     * Writes obj as an IDL any whose type code is derived from the object.
     */
    public abstract void writeAnyOpt(Object obj);
}
