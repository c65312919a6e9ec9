package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ServantObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A servant object of the local path. The one a delegate registers counts
 * the calls in flight on its servant; each call gets a copy that points back
 * to it.
 */
public class ServantObjectImpl extends ServantObject {
    /** Whether the server delegate's preinvoke ran for this call. */
    public boolean preinvoked;
    /** The cookie of the server delegate's preinvoke. */
    public Object cookie;

    /**
     * Null on the registered servant object; on a per-call copy, the registered one the copy was
     * made from.
     */
    private final ServantObjectImpl local;
    private final AtomicInteger requests = new AtomicInteger();

    /**
     * Makes the servant object a delegate registers; the caller sets the
     * servant and tie.
     */
    public ServantObjectImpl(ORB orb) {
        this.local = null;
    }

    /**
     * Makes the servant object of one call on the registered one.
     */
    public ServantObjectImpl(ORB orb, ServantObjectImpl local) {
        this.local = local;
        // The copy takes the tie and servant held at this moment, so a later change on the
        // registered object does not reach existing copies.
        this.tie = local.tie;
        this.servant = local.servant;
    }

    @Override
    public Object getLocalServantObject() {
        // The registered object and every copy return the registered one, so counting through it
        // lands in one place.
        return local == null ? this : local;
    }

    /**
     * Counts one more call in flight.
     * @return the number of calls in flight
     */
    public int incrementRequestCounter() {
        return requests.incrementAndGet();
    }

    /**
     * Counts one call fewer in flight.
     * @return the number of calls still in flight
     */
    public int decrementRequestCounter() {
        return requests.decrementAndGet();
    }

    /**
     * Returns the number of calls in flight.
     */
    public int requestCount() {
        return requests.get();
    }
}
