package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;

/**
 * The readers of an ORB's connections: each connection gets a reader that
 * reads its messages until the connection ends.
 */
public abstract class ReaderPoolBase {
    /**
     * Null until setORB is called; subclasses read it when they make readers.
     */
    protected ORB fOrb;

    /**
     * Sets the ORB whose thread group and instance number the readers use.
     */
    public void setORB(ORB orb) {
        fOrb = orb;
    }

    /**
     * Starts reading the connection.
     * @return the handle to pass to removeConnection
     */
    public abstract Object addConnection(ORBConnection c);

    /**
     * Stops reading the connection.
     */
    public abstract void removeConnection(ORBConnection c, Object handle);
}
