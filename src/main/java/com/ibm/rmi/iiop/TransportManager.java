/*
 * Links the ORB to a pluggable Transport. It gets connections for IIOP profiles and stamps them
 * with the partner's version. It builds client-side or server-side Connection objects that share
 * one ORB and GIOPImpl. Listener, host, shutdown and transport-data calls go straight to the
 * Transport, and property and timeout lookups go to the ORB. setTransport must be called before
 * any method that uses theTransport, because until then the field is null and those calls throw
 * NullPointerException. Transport initialization is guarded by a flag, so only the first call
 * reaches the transport.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.transport.ConnectionTableImpl;
import com.ibm.rmi.transport.TCPTransport;

public class TransportManager
    implements ORBForTransports, TransportInterface
{
    private final static String CLASS = TransportManager.class.getName();

    /**
     * Set only by setTransport; the constructor leaves it null.
     */
    private Transport theTransport = null;
    private GIOPImpl theGIOPImpl = null;
    private ORB theORB = null;
    /**
     * Once true, initTransports and getServerIIOPProfile no longer call the transport's
     * initTransports.
     */
    private boolean serverHasBeenInitialized = false;


    public TransportManager(ORB anOrb, GIOPImpl anImplementation)
    {
        theGIOPImpl = anImplementation;
        theORB = anOrb;
    }



    public Connection getConnection(IOR anIOR,
                                    ClientDelegate aProfileWrapper,
                                    String urlAddr)
    {
        // Unwraps the IOR's profile and passes the delegate on as the subcontract to get.
        return get((Profile) anIOR.getProfile(), aProfileWrapper, urlAddr);
    }




    /**
     * The transport picks or creates the connection. Then, when a profile is given, its packed
     * version is split, e.g. 0x00010002 gives major 1 and minor 2, and set on the connection along
     * with the extended value. With a null profile, the connection's partner version is left as it
     * was.
     */
    public Connection get(Profile profile, ClientSubcontract subcontract, String urlAddr)
    {
        if (Trc.isLoggable(1024L))
            Trc.info(1024L,
                     "before calling Transport.getConnection",
                     CLASS,
                     "get:88");//$NON-NLS-1$
        Connection theConnection = (Connection) theTransport.getConnection(profile,
                                                                           urlAddr,
                                                                           subcontract);

        if (profile != null) {
            int tmp = profile.getPartnerVersion();

            // High 16 bits hold the major version, low 16 bits the minor version.
            theConnection.setPartnerVersion((short)(tmp >>> 16),
                                            (short)(tmp & 0x0000FFFF),
                                            profile.getPartnerExtended());
        }

        return theConnection;
    }


    public void setTransport(Transport aTransport)
    {
        theTransport = aTransport;
    }

    /**
     * Each call returns a new client-side Connection; the server variant below differs only in the
     * isServerSide flag passed in.
     */
    public ORBConnection createORBConnection()
    {
        final boolean isServerSide = false;

        ORBConnection connection = new Connection(theORB, theGIOPImpl, isServerSide);

        if (Trc.isLoggable(16L))
            Trc.info(16L, " created "+connection, CLASS, "createORBConnection:116");

        return connection;
    }

    public ORBConnection createORBConnectionForServer()
    {
        final boolean isServerSide = true;

        ORBConnection connection = new Connection(theORB, theGIOPImpl, isServerSide);

        if (Trc.isLoggable(16L))
            Trc.info(16L, " created "+connection, CLASS, "createORBConnectionForServer:131");

        return connection;
    }


    /**
     * Only the first call is forwarded to the transport; the flag is set after it returns, so if
     * it throws, the next call tries again.
     */
    public void initTransports()
    {
        if (!serverHasBeenInitialized) {
            if (Trc.isLoggable(1024L))
                Trc.info(1024L,
                         "before calling Transport.initTransports",
                         CLASS,
                         "initTransports:145");
            theTransport.initTransports();
            serverHasBeenInitialized = true;
        }
    }


    /**
     * Makes sure the transport is initialized before asking it for the server's IIOP profile.
     */
    public Profile getServerIIOPProfile()
    {
        initTransports();
        return (Profile) theTransport.getIIOPProfile();
    }


    // ------------------- Methods needed to implement the ORBForTransports interface

    /**
     * Gives the transport the value of the named property.
     *
     * @param aPropertyName is the name of the property whose value is wanted.
     */
    public String getProperty(String aPropertyName)
    {
        return theORB.getProperty(aPropertyName);
    }


    public void createListener(int portNo)
    {
        theTransport.createListener(portNo);
    }


    public void destroyListener(int portNo)
    {
        theTransport.destroyListener(portNo);
    }


    public void shutdown()
    {
        theTransport.shutdown();
    }


    public String getHostIPAddress(String name)
    {
        return theTransport.getHostIPAddress(name);
    }


    public String getLocalHost()
    {
        return theTransport.getLocalHost();
    }


    /**
     * Method used to set this object in the Transport.
     */
    public void setTransportData(Object dataObj)
    {
        theTransport.setTransportData(dataObj);
    }


    /**
     * Method used to get this object from the Transport. 
     *
     * @return The object that previously had been set via setTransportData().
     * May be null.
     */
    public Object getTransportData()
    {
        return theTransport.getTransportData();
    }

    public int getConnectTimeout()
    {
        return theORB.getConnectTimeout();
    }

    public String getUserSpecifiedLocalHost()
    {
        return theORB.getUserSpecifiedLocalHost();
    }


    // ------------------- Methods needed to implement the TransportInterface interface.


    Transport getTheTransport()
    {
        // Package-level access to the transport that was set, or null if none has been set.
        return theTransport;
    }

    /**
     * Returns a connection table only when the transport is a TCPTransport, and null for any other
     * transport or when none is set. The cast expects the TCP transport's table to be a
     * ConnectionTableImpl.
     */
    public ConnectionTableImpl getConnectionTable()
    {
        ConnectionTableImpl ctImpl = null;
        if (theTransport instanceof TCPTransport) {
            TCPTransport tcpTransport = (TCPTransport)theTransport;
            com.ibm.rmi.transport.ConnectionTable connectionTable = tcpTransport.getConnectionTable();
            ctImpl = (ConnectionTableImpl)connectionTable;
        }

        return ctImpl;
    }
}
