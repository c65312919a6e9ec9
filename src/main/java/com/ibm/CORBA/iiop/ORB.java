package com.ibm.CORBA.iiop;

/**
 * The broker's ORB, the class that org.omg.CORBA.ORBClass and
 * org.omg.CORBA.ORBSingletonClass name.
 */
public class ORB extends com.ibm.rmi.iiop.ORB {

    public ORB() {
        configure();
    }
}
