/*
 * Gives each ORB connection its own daemon reader thread. addConnection creates and starts the
 * thread and returns it as an opaque handle. removeConnection takes that handle back and stops the
 * thread by setting its shutdown flag and interrupting it.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ras.Utility;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

// Pooling of Reader Threads
public class ReaderPoolImpl extends ReaderPoolBase
{
    private static final String CLASS = ReaderPoolImpl.class.getName();

    /**
     * Starts a daemon reader thread for the connection and returns it as the handle.
     */
    public Object addConnection(final ORBConnection c) {

        if (Trc.isLoggable(512))
            Trc.begin1(512,c,CLASS,"addConnection:164");

        ReaderThread thread = null;

        final ThreadGroup finalThreadGroup = fOrb.threadGroup();
        final ORBConnection finalConn = c;
        // The thread name prefix carries the ORB load time and this ORB's instance number.
        final String finalThreadName = ("P=" + ORB.orbLoadTime + ":" +
                                        "O=" + fOrb.thisInstanceNumber + ":");

        try {
            // Creation runs as a privileged action. If placing the thread in the ORB's thread
            // group still fails with SecurityException, the failure is logged and a thread without
            // that group is made instead.
            thread = (ReaderThread) AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        ReaderThread thread = new ReaderThread(finalThreadGroup, finalConn, finalThreadName);
                        // As a daemon thread, a reader does not keep the JVM running at exit.
                        thread.setDaemon( true );
                        return thread;
                    }
                });
        } catch( SecurityException se ) {
            Trc.ffdc(se,CLASS,"addConnection:196");
            // retry without thread group.
            thread = (ReaderThread) AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        ReaderThread thread = new ReaderThread(finalConn, finalThreadName);
                        thread.setDaemon( true );
                        return thread;
                    }
                });
        }

        if (thread != null) {
            thread.start();
            if (Trc.isLoggable(512))
                Trc.complete(512,thread.getName(),CLASS,"addConnection:224");
            // The started thread itself is the handle that the caller later passes to
            // removeConnection.
            return thread;
        } else {
            if (Trc.isLoggable(1024))
                Trc.fail("problem starting ReaderThread",CLASS,"addConnection:216");
            throw new INTERNAL(Utility.getMessage("ReaderPoolImpl.CouldNotInstantiateReader"), 1229125011, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Tells the reader thread given as handle to shut down.
     */
    public void removeConnection(ORBConnection c, Object handle) {

        if (Trc.isLoggable(512))
            Trc.begin1(512,handle,CLASS,"removeConnection:237");

        ReaderThread t = (ReaderThread) handle;

        // A null handle does nothing. The flag is set before the interrupt, so a thread woken from
        // a blocking wait already sees it.
        if (t != null) {
            t.shutdown = true;
            t.interrupt();
        }
        if (Trc.isLoggable(512))
            Trc.complete(512,CLASS,"removeConnection:249");
    }

}
