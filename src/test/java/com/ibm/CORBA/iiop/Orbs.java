package com.ibm.CORBA.iiop;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Starts the ORBs the tests use: this broker's, and the peer ORB on a local
 * port; and the servant they call.
 */
public final class Orbs {

    private Orbs() {
    }

    /** This broker's ORB, with the settings given as name, value pairs. */
    public static ORB ours(String... settings) {
        Properties p = new Properties();
        // The broker's ORB is chosen per call through init properties, so no system property is
        // changed.
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        // Settings come in name, value pairs. An odd count fails with
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < settings.length; i += 2) {
            p.put(settings[i], settings[i + 1]);
        }
        return ORB.init(new String[0], p);
    }

    /** This broker's ORB putting 127.0.0.1 in the references it makes, and the settings. */
    public static ORB loopback(String... settings) {
        // The loopback host is put first. A ServerHost among the settings is put later and so
        // replaces it.
        String[] all = new String[settings.length + 2];
        all[0] = "com.ibm.CORBA.ServerHost";
        all[1] = "127.0.0.1";
        System.arraycopy(settings, 0, all, 2, settings.length);
        return ours(all);
    }

    /** The peer ORB, serving on 127.0.0.1 at a free port. */
    public static ORB peer() throws IOException {
        return peer(freePort());
    }

    /** The peer ORB, serving on 127.0.0.1 at the port. */
    public static ORB peer(int port) {
        System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
        p.put("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
        p.put("com.sun.corba.ee.ORBServerPort", String.valueOf(port));
        return ORB.init(new String[0], p);
    }

    /** A local port nobody listens on now. */
    public static int freePort() throws IOException {
        // Port 0 makes the system choose a free port. The socket closes on return, so another
        // process may take the port before the peer binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Answers any operation with its string argument. */
    public static final class Echo extends ObjectImpl implements InvokeHandler {
        @Override
        public String[] _ids() {
            return new String[] {"IDL:test/Echo:1.0"};
        }

        @Override
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            // Every operation reads exactly one string. An operation sent with other arguments is
            // misread or fails.
            String text = in.read_string();
            OutputStream out = rh.createReply();
            out.write_string(text);
            return out;
        }
    }
}
