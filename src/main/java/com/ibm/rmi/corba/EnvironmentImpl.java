/*
 * Holds at most one exception: each set replaces the previous one, and it reads null before any
 * set or after clear.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.Environment;

/**
 * Holds the exception a dynamic request ended with.
 */
public class EnvironmentImpl extends Environment {
    private Exception exception;

    @Override
    public void exception(Exception except) {
        exception = except;
    }

    @Override
    public Exception exception() {
        return exception;
    }

    @Override
    public void clear() {
        exception = null;
    }
}
