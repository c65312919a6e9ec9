package com.ibm.CORBA.iiop;

import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.IORInterceptor_3_0;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Plug-in point for a host's performance monitoring: it is told the time
 * requests and portable interceptors take. This ORB installs none.
 */
public abstract class PMIPlugin {

    public abstract void onInterceptorRegister(Interceptor interceptor);

    /**
     * elapsed is the time the interceptor took to run.
     */
    public abstract void postInterceptorRun(ClientRequestInterceptor interceptor, long elapsed);

    public abstract void postInterceptorRun(ServerRequestInterceptor interceptor, long elapsed);

    /**
     * This takes a Long and is a separate overload from the long one above. A call with a boxed
     * value picks this one.
     */
    public abstract void postInterceptorRun(ServerRequestInterceptor interceptor, Long elapsed);

    public abstract void postInterceptorRun(IORInterceptor interceptor, long elapsed);

    public abstract void postInterceptorRun(IORInterceptor_3_0 interceptor, long elapsed);

    /**
     * Milliseconds from the start of marshalling a request to the end of its invocation.
     */
    public abstract void postRequestMarshalling(long elapsed);
}
