package com.ibm.CORBA.iiop;

/**
 * A non-daemon thread that keeps the virtual machine running while remote
 * objects are exported; quit() lets it end.
 */
public class KeepAlive extends Thread {

    private boolean quit = false;

    public KeepAlive() {
        super("KeepAlive");
        // The thread is non-daemon, so the virtual machine does not exit while it waits.
        setDaemon(false);
    }

    public synchronized void run() {
        while (!quit) {
            try {
                // Interrupts do not end the wait; only quit() does.
                wait();
            } catch (InterruptedException e) {
                // keep waiting until quit() is called
            }
        }
    }

    public synchronized void quit() {
        quit = true;
        notifyAll();
    }
}
