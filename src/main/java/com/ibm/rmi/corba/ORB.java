package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The ORB with the object reference side: the IOR of an object and its
 * stringified form, objects served through connect, the client request
 * settings, the portable interceptors and the dynamic invocation interface.
 *
 * <p>Settings: com.ibm.CORBA.LocateRequest (false), com.ibm.CORBA.RequestRetriesCount
 * (1), com.ibm.CORBA.RequestRetriesDelay (0 milliseconds), com.ibm.CORBA.UseOMG5689
 * (false), com.ibm.CORBA.NoLocalInterceptors (false) and com.ibm.CORBA.NoLocalCopies
 * (false). The ORB initializers are the classes named by the settings
 * org.omg.PortableInterceptor.ORBInitializerClass.&lt;class name&gt;; they run
 * when ORB.init makes the ORB.
 */
public abstract class ORB extends com.ibm.rmi.ORB {

    private static final String INITIALIZER_PREFIX =
            "org.omg.PortableInterceptor.ORBInitializerClass.";

    private static final String PI_CURRENT = "PICurrent";

    private boolean locateRequest;

    private int requestRetriesCount;

    private int requestRetriesDelay;

    private boolean useOMG5689;

    private boolean noLocalInterceptors;

    private boolean noLocalCopies;

    private ClientGIOP clientGIOP;

    private final Delegate disconnectedDelegate = new DisconnectedDelegate();

    private final ThreadLocal<ServantObject> proxyServantInvoke = new ThreadLocal<ServantObject>();

    private InterceptorManager interceptorManager;

    private CurrentImpl piCurrent;

    @Override
    protected void configure() {
        super.configure();
        // These defaults must stay in step with the list in the class comment.
        locateRequest = booleanSetting("com.ibm.CORBA.LocateRequest", false);
        requestRetriesCount = intSetting("com.ibm.CORBA.RequestRetriesCount", 1);
        requestRetriesDelay = intSetting("com.ibm.CORBA.RequestRetriesDelay", 0);
        useOMG5689 = booleanSetting("com.ibm.CORBA.UseOMG5689", false);
        noLocalInterceptors = booleanSetting("com.ibm.CORBA.NoLocalInterceptors", false);
        noLocalCopies = booleanSetting("com.ibm.CORBA.NoLocalCopies", false);
    }

    @Override
    protected void set_parameters(String[] args, Properties props) {
        super.set_parameters(args, props);
        // Interceptors are set up only after super has read the settings, because the initializer
        // names come from those settings. Both set_parameters forms do this.
        initInterceptors(initializerClassNames());
    }

    @Override
    protected void set_parameters(Applet app, Properties props) {
        super.set_parameters(app, props);
        initInterceptors(initializerClassNames());
    }

    private List<String> initializerClassNames() {
        List<String> names = new ArrayList<String>();
        for (String name : settingNames(INITIALIZER_PREFIX)) {
            // Keeps the part after the prefix, so the setting
            // org.omg.PortableInterceptor.ORBInitializerClass.a.B names the class a.B.
            names.add(name.substring(INITIALIZER_PREFIX.length()));
        }
        return names;
    }

    /**
     * Runs pre_init then post_init of the named ORB initializers and closes
     * the interceptor lists; PICurrent is available to the initializers.
     */
    private synchronized void initInterceptors(List<String> initializerClassNames) {
        // piCurrent and the manager exist before any initializer runs. A re-entrant
        // getInterceptorManager from an initializer then finds them and does not start a second
        // setup.
        piCurrent = new CurrentImpl(this);
        interceptorManager = new InterceptorManager(this);
        List initializers = interceptorManager.runPreInit(initializerClassNames);
        // post_init starts only after every pre_init has run.
        interceptorManager.runPostInit(initializers);
        // After this the interceptor lists are closed.
        interceptorManager.initComplete(piCurrent);
    }

    /**
     * The portable interceptors of this ORB; an ORB that ORB.init did not
     * make with arguments has none.
     */
    public synchronized InterceptorManager getInterceptorManager() {
        // An ORB that never went through set_parameters gets a manager with no initializers on
        // first use. The lock ensures only one is made.
        if (interceptorManager == null) {
            initInterceptors(Collections.<String>emptyList());
        }
        return interceptorManager;
    }

    @Override
    public SubcontractRegistry getSubcontractRegistry() {
        return (SubcontractRegistry) super.getSubcontractRegistry();
    }

    /**
     * Whether a LocateRequest finds an object's address before the first request.
     */
    public boolean getLocateRequest() {
        return locateRequest;
    }

    /**
     * How many times a request that failed with a retryable exception is sent again.
     */
    public int getRequestRetriesCount() {
        return requestRetriesCount;
    }

    /**
     * Milliseconds to wait before a request is sent again.
     */
    public int getRequestRetriesDelay() {
        return requestRetriesDelay;
    }

    /**
     * Whether an exception raised by an ORB initializer fails ORB.init.
     */
    public boolean getUseOMG5689() {
        return useOMG5689;
    }

    /**
     * Whether calls to objects of this process skip the portable interceptors.
     */
    public boolean noLocalInterceptors() {
        return noLocalInterceptors;
    }

    /**
     * Whether arguments of calls to objects of this process are passed without copies.
     */
    public boolean noLocalCopies() {
        return noLocalCopies;
    }

    /**
     * The performance monitoring plug-in; this ORB installs none.
     */
    public PMIPlugin getPMIServer() {
        return null;
    }

    /**
     * The workload management plug-in; this ORB installs none.
     */
    public WLMPlugin getWLMPlugin() {
        return null;
    }

    public synchronized ClientGIOP getClientGIOP() {
        // Made once, on first use, under the ORB lock.
        if (clientGIOP == null) {
            clientGIOP = new ClientGIOP(this);
        }
        return clientGIOP;
    }

    /**
     * The delegate given to a servant once it is disconnected.
     */
    public Delegate getDisconnectedDelegate() {
        return disconnectedDelegate;
    }

    /**
     * The local servant being called through a proxy on this thread, or null.
     */
    public ServantObject getProxyServantInvoke() {
        // Thread-local, so concurrent calls on different threads each see only their own servant.
        return proxyServantInvoke.get();
    }

    public void setProxyServantInvoke(ServantObject servant) {
        proxyServantInvoke.set(servant);
    }

    /**
     * A CDR stream over the first bytes of an array, read big-endian until
     * an endian flag says otherwise.
     */
    public com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] bytes, int length) {
        return new CDRInputStream(this, bytes, length);
    }

    /**
     * Makes an object that has no delegate an object served by this ORB.
     */
    public void internalConnect(org.omg.CORBA.Object obj) {
        // Unlike connect this skips checkAlive; objectToIOR uses it to give an unconnected servant
        // a delegate.
        getSubcontractRegistry().connect(obj);
    }

    @Override
    public void connect(org.omg.CORBA.Object obj) {
        checkAlive();
        getSubcontractRegistry().connect(obj);
    }

    @Override
    public void disconnect(org.omg.CORBA.Object obj) {
        checkAlive();
        getSubcontractRegistry().disconnect(obj);
    }

    /**
     * The IOR of an object reference: the null IOR for null, else the one its
     * delegate marshals (for a dynamic stub, that of the stub behind it). A
     * local object has none (MARSHAL, OMG minor 4); an
     * object without a delegate is connected first.
     */
    public IOR objectToIOR(org.omg.CORBA.Object obj) {
        if (obj == null) {
            // A null reference gives the null IOR instead of an exception.
            return com.ibm.rmi.IOR.NULL;
        }
        if (obj instanceof DynamicStub) {
            // The delegate is held by the stub behind the dynamic stub.
            obj = ((DynamicStub) obj).getStub();
        }
        if (!(obj instanceof ObjectImpl)) {
            // Minor 4 is OR-ed into the OMG vendor id.
            throw new MARSHAL("Local object " + obj.getClass().getName() + " has no IOR",
                    OMGVMCID.value | 4, CompletionStatus.COMPLETED_NO);
        }
        Delegate delegate;
        try {
            delegate = ((ObjectImpl) obj)._get_delegate();
        } catch (BAD_OPERATION e) {
            // ObjectImpl raises BAD_OPERATION when it has no delegate. Connecting sets one, so an
            // unconnected servant can still be stringified. If the second _get_delegate also
            // fails, its exception propagates.
            internalConnect(obj);
            delegate = ((ObjectImpl) obj)._get_delegate();
        }
        // A delegate of another ORB, or the disconnected delegate, has no IOR to marshal here.
        if (!(delegate instanceof ClientSubcontract)) {
            throw new BAD_PARAM("Not an object reference of this ORB: "
                    + obj.getClass().getName(), 0, CompletionStatus.COMPLETED_NO);
        }
        return ((ClientSubcontract) delegate).marshal();
    }

    @Override
    public String object_to_string(org.omg.CORBA.Object obj) {
        checkAlive();
        return objectToIOR(obj).stringify();
    }

    // initial references .......................................................

    @Override
    public String[] list_initial_services() {
        checkAlive();
        // PICurrent is the only initial reference; this list and resolve_initial_references must
        // name the same services.
        return new String[] { PI_CURRENT };
    }

    @Override
    public org.omg.CORBA.Object resolve_initial_references(String object_name)
            throws InvalidName {
        checkAlive();
        if (PI_CURRENT.equals(object_name)) {
            // Sets up the interceptors, and with them piCurrent, if that has not happened yet.
            getInterceptorManager();
            return piCurrent;
        }
        throw new InvalidName(object_name);
    }

    // dynamic invocation interface .............................................

    @Override
    public org.omg.CORBA.NVList create_list(int count) {
        checkAlive();
        // count is only a capacity hint; the list returned is empty.
        return new NVListImpl(this, count);
    }

    @Override
    public org.omg.CORBA.NamedValue create_named_value(String s, Any any, int flags) {
        checkAlive();
        return new NamedValueImpl(this, s, any, flags);
    }

    @Override
    public org.omg.CORBA.ExceptionList create_exception_list() {
        checkAlive();
        return new ExceptionListImpl();
    }

    @Override
    public org.omg.CORBA.ContextList create_context_list() {
        checkAlive();
        return new ContextListImpl();
    }

    @Override
    public org.omg.CORBA.Context get_default_context() {
        checkAlive();
        // Each call returns a new context.
        return new ContextImpl(this);
    }

    @Override
    public org.omg.CORBA.Environment create_environment() {
        checkAlive();
        return new EnvironmentImpl();
    }
}
