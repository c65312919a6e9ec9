package com.ibm.CORBA.iiop;

import java.rmi.Remote;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * What a tie as an RMI-IIOP compiler writes it does beside its ids and
 * operations: hold its target and connect to an ORB.
 */
abstract class TieBase extends ObjectImpl implements Tie {
    /**
     * The remote object this tie dispatches to. It stays null until setTarget is called.
     */
    private Remote target;

    public org.omg.CORBA.Object thisObject() {
        return this;
    }

    public void deactivate() {
        _orb().disconnect(this);
    }

    public ORB orb() {
        return _orb();
    }

    /**
     * Connecting the tie makes it reachable through this ORB. orb() and deactivate() then act on
     * that ORB.
     */
    public void orb(ORB orb) {
        orb.connect(this);
    }

    public void setTarget(Remote target) {
        this.target = target;
    }

    public Remote getTarget() {
        return target;
    }
}
