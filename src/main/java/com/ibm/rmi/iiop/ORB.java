package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.rmi.channel.giop.GIOPChannelTransport;
import com.ibm.rmi.transport.ConnectionTableImpl;
import com.ibm.rmi.transport.TCPTransport;
import com.ibm.rmi.util.Utility;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.portable.ObjectImpl;
import org.omg.stub.java.rmi._Remote_Stub;

/**
 * The ORB with the IIOP settings its streams read: com.ibm.CORBA.FragmentSize
 * (1024), com.ibm.CORBA.WCharDefault (a code set id, 0 for none),
 * com.ibm.CORBA.CodebaseURLEnabled (true), com.ibm.CORBA.AlwaysUseOMG4796
 * (false) and com.ibm.CORBA.AllowGIOP10WideCharacters (false); and with its
 * transport: com.ibm.CORBA.ConnectTimeout (seconds, 0 for no limit) and
 * com.ibm.CORBA.LocalHost (the local address of outgoing connections, none
 * by default). The transport starts on first use (the channel framework's
 * with com.ibm.CORBA.UseChannelFramework); shutdown and destroy close its
 * connections and listener.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB {

    private int fragmentSize;

    private int wcharDefault;

    private boolean codebaseURLEnabled;

    private boolean alwaysUseOMG4796;

    private boolean allowGIOP10WideCharacters;

    private int connectTimeout;

    private String userSpecifiedLocalHost;

    private TransportManager transportManager;

    @Override
    protected void configure() {
        super.configure();
        fragmentSize = intSetting("com.ibm.CORBA.FragmentSize", 1024);
        wcharDefault = intSetting("com.ibm.CORBA.WCharDefault", 0);
        codebaseURLEnabled = booleanSetting("com.ibm.CORBA.CodebaseURLEnabled", true);
        alwaysUseOMG4796 = booleanSetting("com.ibm.CORBA.AlwaysUseOMG4796", false);
        allowGIOP10WideCharacters =
                booleanSetting("com.ibm.CORBA.AllowGIOP10WideCharacters", false);
        connectTimeout = intSetting("com.ibm.CORBA.ConnectTimeout", 0);
        userSpecifiedLocalHost = getProperty("com.ibm.CORBA.LocalHost");
    }

    /**
     * Size of a GIOP 1.2 fragment in bytes; 0 or less means no fragments.
     */
    public int getFragmentSize() {
        return fragmentSize;
    }

    /**
     * The wchar code set used when the partner named none; 0 means none set.
     */
    public int getWCharDefault() {
        return wcharDefault;
    }

    /**
     * Whether values are written with the codebase URL of their class.
     */
    public boolean getCodebaseURLEnabled() {
        return codebaseURLEnabled;
    }

    /**
     * Whether TypeCodes repeated in anys are written as indirections whatever
     * the partner's level.
     */
    public boolean getAlwaysUseOMG4796() {
        return alwaysUseOMG4796;
    }

    /**
     * Whether wchar and wstring are read from GIOP 1.0 messages.
     */
    public boolean getAllowGIOP10WideCharacters() {
        return allowGIOP10WideCharacters;
    }

    /**
     * The object of this ORB that an IOR refers to, or null: the servant
     * served under the object key. A tie read with no stub class or a
     * dynamic stub class given comes as a stub sharing the tie's delegate:
     * the stub class of its repository ids, else a dynamic stub of the
     * interface when it is remote, else, read as no interface, a generic
     * stub that narrow turns into a stub of the interface.
     */
    public org.omg.CORBA.Object lookupLocalObject(Class stubClass, Class idlClass,
            com.ibm.rmi.IOR ior, ObjectKey key) {
        ServerSubcontract server = getSubcontractRegistry().getServerSubcontract(key);
        Object servant = server == null ? null : server.getServant(key);
        if (servant instanceof Tie
                && (stubClass == null || DynamicStub.class.isAssignableFrom(stubClass))) {
            // The tie's object reference; whatever stub is made below shares its delegate, so
            // calls go straight to this servant.
            ObjectImpl tie = (ObjectImpl) ((Tie) servant).thisObject();
            org.omg.CORBA.Object stub = Utility.loadStub(tie, null, idlClass, ior.getCodebase(), false);
            // No stub class found from the repository ids: a remote interface still gets a dynamic
            // proxy stub.
            if (stub == null && idlClass != null && java.rmi.Remote.class.isAssignableFrom(idlClass)) {
                stub = (org.omg.CORBA.Object) Utility.loadProxyStub(tie, idlClass, null, true);
            } else if (stub == null) {
                // With no interface, or a non-remote one, a generic stub is made on the tie's
                // delegate; narrow can later turn it into a typed stub.
                ObjectImpl generic = new _Remote_Stub();
                generic._set_delegate(tie._get_delegate());
                stub = generic;
            }
            // If even the proxy stub could not be made, the servant itself is returned below.
            if (stub != null) {
                return stub;
            }
        }
        // Not a tie, or a specific non-dynamic stub class was asked for. This is null when no
        // subcontract or no servant is registered under the key.
        return (org.omg.CORBA.Object) servant;
    }

    /**
     * Seconds a new connection may take to open; 0 means no limit.
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * The local host name or address outgoing connections are bound to, or
     * null for any.
     */
    public String getUserSpecifiedLocalHost() {
        return userSpecifiedLocalHost;
    }

    /**
     * The highest GIOP minor version this ORB speaks.
     */
    public byte getMaxGIOPMinor() {
        return 2;
    }

    /**
     * The transport manager over a TCP transport (or the channel framework's
     * when com.ibm.CORBA.UseChannelFramework is on), made on first use.
     */
    public synchronized TransportManager getTransportManager() {
        checkAlive();
        if (transportManager == null) {
            // GIOPChannelTransport is used as a TCPTransport, so the manager takes either kind the
            // same way.
            TCPTransport transport = useChannelFramework() ? new GIOPChannelTransport() : new TCPTransport();
            // The field is set before the transport's init runs. A reentrant call from init on
            // this thread then gets this manager instead of making a second one.
            transportManager = new TransportManager(this, new GIOPImpl());
            transportManager.setTransport(transport);
            transport.init((com.ibm.CORBA.iiop.ORB) this);
        }
        return transportManager;
    }

    @Override
    public void shutdown(boolean wait_for_completion) {
        super.shutdown(wait_for_completion);
        closeTransport();
    }

    @Override
    public void destroy() {
        super.destroy();
        closeTransport();
    }

    /**
     * Stops the listener and closes every connection.
     */
    private void closeTransport() {
        TransportManager manager;
        // The field is taken and cleared under the lock, but shutdown and closing run outside it
        // so they do not hold up other callers. A second call finds null and does nothing.
        synchronized (this) {
            manager = transportManager;
            transportManager = null;
        }
        if (manager != null) {
            manager.shutdown();
            ConnectionTableImpl table = manager.getConnectionTable();
            if (table != null) {
                table.closeAll();
            }
        }
    }
}
