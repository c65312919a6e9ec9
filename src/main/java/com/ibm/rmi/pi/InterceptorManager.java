/*
 * Runs the ORB's portable interceptor machinery from initialization through each request.
 * runPreInit loads and instances the initializer classes, creates the registration lists and calls
 * pre_init. Initializers register interceptors through the add methods into InterceptorList
 * helpers, then runPostInit calls post_init. initComplete freezes each list into an array (null
 * when empty), drops the lists and sizes PICurrent from the slot ids reserved so far, so it must
 * follow registration and precede any iteration. Per request, the iterate methods set the info's
 * state and walk the arrays forward or backward, return any ForwardRequest and, when a PMI plugin
 * exists, report each interceptor's elapsed time.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ExtendedClientRequestInfo;
import com.ibm.CORBA.iiop.ExtendedServerRequestInfo;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.poa.POAImpl;

import java.util.ArrayList;
import java.util.List;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.IORInterceptor_3_0;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Runs the ORB initializers and the client, server and IOR
 * portable interceptors registered with the ORB.
 */


public class InterceptorManager
    implements com.ibm.CORBA.iiop.InterceptorManager
{
    /**
     * Class name passed as the source argument to every trace and ffdc call below.
     */
    private static final String CLASS = InterceptorManager.class.getName();

    /**
     * Supplies the PMI plugin, the local-interceptor and OMG5689 flags, and is handed to every
     * info object created here.
     */
    private ORB orb;
    /**
     * Null when PMI is off; every interceptor loop tests it to choose between plain calls and
     * timed calls reported through postInterceptorRun.
     */
    private PMIPlugin pmiServer;

    public InterceptorManager(final ORB _orb)
    {
        orb = _orb;
    }

    /**
     * Save the PMI interface.   
     *
     */
    public void pmiInit()
    {
        // With no ORB, pmiServer stays null and all PMI timing and registration reporting is
        // skipped.
        if (orb != null)
            pmiServer = orb.getPMIServer();
    }

    /**
     * Constants that identify the current state of a given request,
     * as well as the corresponding ORBInitInfo and RequestInfo objects.
     *
     */

    final static public int STATE_NOTHING           = 0;
    final static public int STATE_PRE_INIT          = 1; // valid for ORBInitInfo only
    final static public int STATE_POST_INIT         = 2; // valid for ORBInitInfo only

    final static public int STATE_SEND_REQUEST      = 3; // valid for client-side CRI only
    final static public int STATE_SEND_POLL         = 4; // valid for client-side CRI only

    final static public int STATE_RECEIVE_REPLY     = 5; // valid for client-side CRI only
    final static public int STATE_RECEIVE_EXCEPTION = 6; // valid for client-side CRI only
    final static public int STATE_RECEIVE_OTHER     = 7; // valid for client-side CRI only

    final static public int STATE_RECEIVE_CONTEXT   = 8;  // valid for server-side SRI only
    final static public int STATE_RECEIVE_REQUEST   = 9;  // valid for server-side SRI only 

    final static public int STATE_SEND_REPLY        = 10; // valid for server-side SRI only
    final static public int STATE_SEND_EXCEPTION    = 11; // valid for server-side SRI only
    final static public int STATE_SEND_OTHER        = 12; // valid for server-side SRI only

    /**
     * IOR info states; iterateComponentsEstablished moves an info from 14 to 15 only when no IOR
     * interceptor throws.
     */
    final static public int STATE_ESTABLISH_COMPONENTS          = 13;
    final static public int STATE_COMPONENTS_ESTABLISHED        = 14;
    final static public int STATE_COMPONENTS_ESTABLISHED_COMPLETE = 15;

    /**
     * Loads each ORBInitializer class named in the given list and
     * calls its pre_init() method.  Initializers that cannot be
     * loaded are skipped.
     *
     * @return the loaded initializers
     */
    public List runPreInit(final List classNames)
    {
        // Trace level 1024 brackets the whole pre-init pass with begin and complete entries.
        if (Trc.isLoggable(1024L)) {
            Trc.begin( 1024L,
                       CLASS,
                       "runPreInit:152" );
        }
 
        // Done before any pre_init call so that registrations made during pre_init are reported to
        // PMI by InterceptorList.add.
        pmiInit();

        // Client and server lists keep a second local-only list unless the ORB disables local
        // interceptors; without it the local arrays built in initComplete stay null.
        clientList = new InterceptorList( ! orb.noLocalInterceptors() );
        serverList = new InterceptorList( ! orb.noLocalInterceptors() );
        // IOR interceptors never get a local list, so addIORInterceptor's local flag has no
        // effect.
        iorList = new InterceptorList(false);

        List initializers = new ArrayList();

        for (int i = 0; i < classNames.size(); i++) {

            // This cast sits outside the try, so a non-String element throws ClassCastException
            // out of the method instead of being skipped.
            String className = (String) classNames.get(i);

            ORBInitializer initializer;

            try {

                if (Trc.isLoggable(1024L)) {
                    Trc.info( 1024L,
                              "Run initializer: ",
                              className,
                              CLASS,
                              "runPreInit:172" );
                }

                // Loads with no codebase and no loader, then needs an accessible no-argument
                // constructor; any failure here, including a class that is not an ORBInitializer,
                // is logged and that name is skipped, so it also gets no post_init.
                initializer = (ORBInitializer)
                    Util.loadClass(className, null, null).newInstance();

            } catch (Exception e) {

                Trc.ffdc( e,
                          CLASS,
                          "runPreInit:179" );
                continue;
            }

            try {

                // pre_init receives the one shared ORBInitInfo, now in the pre-init state, and may
                // register interceptors through it.
                initializer.pre_init( getORBInitInfo( STATE_PRE_INIT ) );

            } catch (RuntimeException e) {

                // If OMG5689 set, re-throw to caller

                if (orb.getUseOMG5689()) throw e;

                // Without OMG5689 the failure is only logged and the initializer is still kept.
                // Example: with two names where the first pre_init throws, the returned list holds
                // both and both get post_init.
                Trc.ffdc( e,
                          CLASS,
                          "runPreInit:193" );
            }

            // Only initializers that loaded and were created reach this point, in the order their
            // names were given.
            initializers.add(initializer);
        }
                
        if (Trc.isLoggable(1024L)) {
            Trc.complete( 1024L,
                          CLASS,
                          "runPreInit:200" );
        }

        // The caller is expected to pass this list to runPostInit.
        return initializers;
    }

    /**
     * For each ORB initializer, call its post_init() method with the
     * shared ORBInitInfo.
     *
     */
    public void runPostInit(final List initializers)
    {
        if (Trc.isLoggable(1024L)) {
            Trc.begin( 1024L,
                       CLASS,
                       "runPostInit:207" );
        }

        // post_init runs in the same order pre_init did.
        for (int i = 0; i < initializers.size(); i++) {

            ORBInitializer initializer =
                (ORBInitializer) initializers.get(i);

            if (Trc.isLoggable(1024L)) {
                Trc.info( 1024L,
                          "Run initializer: ",
                          Trc.clz(initializer),
                          CLASS,
                          "runPostInit:214" );
            }

            try {

                // The same ORBInitInfo object as in pre_init, switched to the post-init state.
                initializer.post_init( getORBInitInfo( STATE_POST_INIT ) );

            } catch (RuntimeException e) {

                // If OMG5689 set, re-throw to caller

                if (orb.getUseOMG5689()) throw e;

                // A failing post_init is logged and the loop goes on to the next initializer.
                Trc.ffdc( e,
                          CLASS,
                          "runPostInit:226" );
            }
        }

        if (Trc.isLoggable(1024L)) {
            Trc.complete( 1024L,
                          CLASS,
                          "runPostInit:232" );
        }
    }

    // A single ORBInitInfo is reused; only its state changes.

    private ORBInitInfoImpl orbInitInfo = null;

    /**
     * Creates the ORBInitInfoImpl lazily and binds it to this manager, so registrations made
     * through it reach these lists; later calls only change its state, so an initializer that kept
     * the object sees the newer state.
     */
    private ORBInitInfo getORBInitInfo(final int state)
    {
        if (orbInitInfo == null)
            orbInitInfo = new ORBInitInfoImpl( orb, this );

        orbInitInfo.setState(state);
        return orbInitInfo;
    }


    /**
     * These three methods add a client, server and IOR interceptor
     * respectively.  Throws DuplicateName if a non-empty name is
     * already registered.
     *
     */

    private InterceptorList clientList = null;
    /**
     * These lists exist only between runPreInit and initComplete; calling an add method outside
     * that window dereferences null and throws NullPointerException.
     */
    private InterceptorList serverList = null;
    private InterceptorList iorList = null;

    public void addClientInterceptor(final ClientRequestInterceptor itor,
                                     final boolean first, final boolean local )
        throws DuplicateName
    {
        // Duplicate and null name checks, front or back placement and PMI reporting all happen in
        // InterceptorList.add.
        clientList.add( itor, first, local );
    }

    public void addServerInterceptor(final ServerRequestInterceptor itor,
                                     final boolean first, final boolean local )
        throws DuplicateName
    {
        serverList.add( itor, first, local );
    }

    public void addIORInterceptor(final IORInterceptor itor, final boolean first)
        throws DuplicateName
    {
        // The local flag is fixed to false since IOR interceptors have no local chain.
        iorList.add( itor, first, false);
    }

    /**
     * Interceptor arrays used during operation of interceptors.
     */

    private ClientRequestInterceptor[] clientInterceptors = null;
    /**
     * Each array is null when its category had no registrations, never empty; the have methods and
     * the iterate loops rely on that.
     */
    private ClientRequestInterceptor[] clientLocalItors = null;
    private ServerRequestInterceptor[] serverInterceptors = null;
    private ServerRequestInterceptor[] serverLocalItors = null;
    private IORInterceptor[] iorInterceptors = null;

    /**
     * Set by initComplete; the iterate and create methods use it and fail with
     * NullPointerException if called earlier.
     */
    private CurrentImpl piCurrent;

    /**
     * Finish up the creation of the client, server and IOR interceptor
     * chains.
     */
    public void initComplete( final CurrentImpl current )
    {
        // false selects the full list and true the local subset; the local array is null when the
        // ORB disabled local lists or none were marked local.
        clientInterceptors = clientList.getClientInterceptors( false );
        clientLocalItors = clientList.getClientInterceptors( true );

        serverInterceptors = serverList.getServerInterceptors( false );
        serverLocalItors = serverList.getServerInterceptors( true );

        iorInterceptors = iorList.getIORInterceptors();


        // Release references to temporary collections.

        iorList = null;
        // Dropping the lists ends registration; later add calls fail on the null list.
        serverList = null;
        clientList = null;

        // Setup the PICurrent object with the number of reserved slots.

        piCurrent = current;
        // maxSlotId equals the number of getNextSlotId calls made so far. Example: three
        // reservations return ids 0, 1 and 2 and leave a slot count of 3; slots reserved after
        // this call are not counted.
        piCurrent.setSlotCount( maxSlotId );
    }

    /**
     * @return true if there are any client interceptors registered
     */
    public boolean haveClientInterceptors()
    {
        // Works because getClientInterceptors returns null rather than an empty array when nothing
        // was registered.
        return clientInterceptors != null;
    }

    /**
     * @return true if there are any server interceptors registered
     */
    public boolean haveServerInterceptors()
    {
        return serverInterceptors != null;
    }

    /**
     * @return true if there are any IOR interceptors registered
     */
    public boolean haveIORInterceptors()
    {
        return iorInterceptors != null;
    }

    /**
     * @return true if there are any LOCAL client interceptors registered
     */
    public boolean haveLocalClientInterceptors()
    {
        // Local interceptors are also in the full array, so this is true only if the full client
        // array is non-null too.
        return clientLocalItors != null;
    }

    /**
     * @return true if there are any LOCAL server interceptors registered
     */
    public boolean haveLocalServerInterceptors()
    {
        return serverLocalItors != null;
    }

    /**
     * Iterate over the client interceptors.
     *
     */

    private ForwardRequest iterateClientInterceptors(final ClientRequestInfoImpl info)
    {
        // Default to the full set.
        ClientRequestInterceptor[] interceptors =
            ( info.notLocal() ? clientInterceptors : clientLocalItors );

        // With no interceptors for this kind of call nothing runs and the info's last index is
        // left unchanged.
        if ( interceptors == null )
            return null;

        //
        // Depending on whether we are "sending" (STATE_SEND_REQUEST) or
        // "receiving" (STATE_RECEIVE*), iterate left-to-right or
        // right-to-left respectively.
        //

        int i;       // The index of where we are in the interceptor array
        int to;      // The index where this loop is supposed to end
        int off;     // Incrementer to loop forward or backward

        // The state picks the direction: sends walk from the first interceptor, receives walk back
        // from where the send pass stopped.
        switch( info.state ) {

        case STATE_SEND_REQUEST:

            i      = 0;
            to     = interceptors.length;
            off    = 1; // Forwards
            break;

        case STATE_RECEIVE_REPLY:
        case STATE_RECEIVE_EXCEPTION:
        case STATE_RECEIVE_OTHER:

            // Only interceptors whose send_request completed get a receive call. Example: with
            // three interceptors where the second throws ForwardRequest in send_request, the last
            // index is 0 and only the first interceptor sees the reply.
            i      = info.getLastIndex();
            to     = -1;
            off    = -1; // Backwards
            break;

        default:
            throw new INTERNAL("Unexpected state for ClientRequestInfo: " + info.state);
        }

        try {

            // Pushed before the loop and popped in finally, so the PICurrent stack stays balanced
            // even when an interceptor throws.
            piCurrent.push();
            // The loop keeps the start index chosen above and stops when i reaches to, which is
            // one past the end in either direction.
            for (i = i; i != to; i += off) {

                if ( Trc.isLoggable(512L) ) {
                    Trc.info( 16L,
                              "Run interceptor: " + interceptors[i],
                              CLASS,
                              "iterateClientInterceptors:407" );
                }
                
                // With PMI on, each interceptor call is timed in milliseconds and reported right
                // after it returns.
                if (pmiServer ==null) // PMI disabled
                {
                    invokeInterceptor( interceptors[i], info );
                }
                else  // must report elapse time 
                {
                    long start = System.currentTimeMillis();
                    invokeInterceptor( interceptors[i], info );
                    long elapse = System.currentTimeMillis() - start;
                    pmiServer.postInterceptorRun( interceptors[i], elapse );
                } 
            }

        } catch (ForwardRequest e) {

            // A ForwardRequest during receive_reply is always logged as a warning; in other states
            // only when level 1024 tracing is on.
            if( info.state == STATE_RECEIVE_REPLY ||
                Trc.isLoggable(1024L) )
            {
                Trc.warn( e,
                          CLASS,
                          "iterateClientInterceptors:422" );
            }
            
            // The ForwardRequest is returned rather than thrown, so the public wrapper decides
            // whether it propagates; the finally block still records the last index.
            return e;

        } catch (ThreadDeath e) {

            // ThreadDeath is rethrown untouched before the broader Error handler can log it.
            throw e;

        } catch (RuntimeException e) {

            Trc.ffdc( e,
                      CLASS,
                      "iterateClientInterceptors:428" );
            // Any runtime exception stops the chain after logging, so later interceptors are not
            // called for this point.
            throw e;

        } catch (Error e) {

            Trc.ffdc( e.toString(),
                      e,
                      CLASS,
                      "iterateClientInterceptors:431" );
            throw e;

        } finally {

            piCurrent.pop();
            // i is left on the first interceptor that did not finish. Example: a full forward pass
            // over 3 leaves i at 3 and stores 2; a throw at index 1 stores 0, excluding the
            // thrower from the reply pass.
            info.setLastIndex(i - 1); // Index should be previous one
        }

        return null;
    }

    /**
     * Iterate over the server interceptors.
     *
     */

    private ForwardRequest iterateServerInterceptors(final ServerRequestInfoImpl info)
    {
        // notLocal requests use the full chain; local requests use the local subset, which may be
        // null.
        ServerRequestInterceptor[] interceptors =
            ( info.notLocal() ? serverInterceptors : serverLocalItors );

        if ( interceptors == null ) {
            return null;
        }

        // Only the context pass pushes PICurrent, and the receive_request pass leaves the stored
        // index alone.
        boolean pushCurrent = false;
        boolean saveIndex = false;

        //
        // Depending on whether we are "receiving" (STATE_RECEIVE*) or
        // "sending" (STATE_SEND*), iterate left-to-right or
        // right-to-left respectively.
        //

        int i;       // The index of where we are in the interceptor array
        int to;      // The index where this loop is supposed to end
        int off;     // Incrementer to loop forward or backward


        switch (info.state) {

        case STATE_RECEIVE_CONTEXT:

            // The first server point walks every interceptor and stores how far it got for the
            // later passes.
            i       = 0;
            to      = interceptors.length;
            off     = 1; // Forwards

            pushCurrent = true;
            saveIndex = true;
            break;

        case STATE_RECEIVE_REQUEST:

            // only the interceptors reached in the context pass
            i     = 0;
            // Runs interceptors 0 through the stored last index inclusive. Example: if the context
            // pass finished all four, the index is 3 and this loop stops at 4; not saving keeps
            // that index for the send pass.
            to    = info.getLastIndex() + 1;
            off   = 1; // Forwards

            pushCurrent = false;
            saveIndex = false;
            break;

        case STATE_SEND_REPLY:
        case STATE_SEND_EXCEPTION:
        case STATE_SEND_OTHER:

            // start at the last index reached
            i     = info.getLastIndex();
            to    = -1;
            off   = -1; // Backwards

            pushCurrent = false;
            saveIndex = true;
            break;

        default:
            throw new INTERNAL("Unexpected state for ServerRequestInfo: " + info.state);
        }

        // PMI timings collected in the loop are reported in the finally block.
        ArrayList pmiServerArray = null ;
        // Filled only in the untraced PMI branch; non-null arrays tell the finally block there are
        // timings to report.
        ArrayList pmiElapseTime = null;

        try {

            if (pushCurrent) {
                piCurrent.push();
            }

            if (pmiServer==null)
            {
                for (i = i; i != to; i += off) {

                    if ( Trc.isLoggable(1024L) ) {
                        Trc.info( 1024L,
                                  "Run interceptor: " + interceptors[i],
                                  CLASS,
                                  "iterateServerInterceptors:504" );
                    }

                    invokeInterceptor( interceptors[i], info );
                }
            }
            else  // must report elapse time
            { 
                // Holds the previous interceptor's end time, so each interval is measured once.
                // Example: start 100, first ends at 105 giving 5, start becomes 105, second ends
                // at 112 giving 7.
                long start = System.currentTimeMillis();
                pmiServerArray = new ArrayList();
                pmiElapseTime = new ArrayList();

                for (i = i; i != to; i += off) {

                    if ( Trc.isLoggable(512L) )
                    {
                        // If control flow trace is on, tell the caller which
                        // interceptor we're running and report its PMI data
                        // right away.

                        Trc.info( 512L,
                                  "Run interceptor: " + interceptors[i],
                                  CLASS,
                                  "iterateServerInterceptors:514" );

                        // With level 512 tracing each interceptor is timed on its own and reported
                        // at once instead of being batched.
                        long timeBegin = System.currentTimeMillis();

                        invokeInterceptor( interceptors[i], info );

                        long timeEnd = System.currentTimeMillis();

                        start = timeEnd - timeBegin;

                        pmiServer.postInterceptorRun( interceptors[i], start); 
                    }
                    else {
                        invokeInterceptor( interceptors[i], info );
                        long end = System.currentTimeMillis(); // postpone PMI until after loop
                        long elapse = end - start;
                        pmiServerArray.add(interceptors[i]); 
                        pmiElapseTime.add(new Long(elapse)); 
                        start = end;
                    }
                }
            } 

        } catch (ForwardRequest e) {

            // Always report as failures servers that throw ForwardRequest in send_reply state.

            if( Trc.isLoggable(1024L) ||
                info.state == STATE_SEND_REPLY )
            {
                // A ForwardRequest in send_reply is always warned; in other states only with level
                // 1024 tracing.
                Trc.warn( e,
                          CLASS,
                          "iterateServerInterceptors:532" );
            }

            // Returned instead of thrown; the finally block still reports PMI timings and stores
            // the index.
            return e;

        } catch (ThreadDeath e) {

            throw e;

        } catch (RuntimeException e) {

            Trc.ffdc( e,
                      CLASS,
                      "iterateServerInterceptors:538" );
            throw e;

        } catch (Error e) {

            Trc.ffdc( e.toString(),
                      e,
                      CLASS,
                      "iterateServerInterceptors:541" );
            throw e;

        } finally {
            // Report the PMI timings postponed in the loop.
            if (pmiServerArray!=null)
            {
                // Reports the batched timings even when an interceptor threw, covering only the
                // ones that completed before it.
                for (int n = 0; n < pmiServerArray.size(); n++)
                {
                    pmiServer.postInterceptorRun(   (ServerRequestInterceptor)pmiServerArray.get(n),
                                                    (Long)pmiElapseTime.get(n) );
                }
            }

            // Pops only in the state that pushed, so receive_request and the send passes leave
            // PICurrent alone.
            if (pushCurrent) {
                piCurrent.pop();
            }

            if (saveIndex) {
                // Same rule as the client side: the stored index is one before the interceptor the
                // loop stopped on.
                info.setLastIndex(i - 1);
            }
        }

        return null;
    }

    // Client and server-side variants of invokeInterceptor.

    private void invokeInterceptor(final ClientRequestInterceptor itor,
                                   final ClientRequestInfoImpl info )
        throws ForwardRequest
    {
        // Maps the info's state to the matching client callback; the iterate method has already
        // rejected other states.
        switch( info.state ) {

        case STATE_SEND_REQUEST:
            itor.send_request( info );
            break;

        case STATE_RECEIVE_REPLY:
            itor.receive_reply( info );
            break;
        case STATE_RECEIVE_EXCEPTION:
            itor.receive_exception( info );
            break;
        case STATE_RECEIVE_OTHER:
            itor.receive_other( info );
            break;

        default:
            throw new INTERNAL("Unexpected state for ClientRequestInfo: " +
                               info.state);
        }
    }

    private void invokeInterceptor( final ServerRequestInterceptor itor,
				    final ServerRequestInfoImpl info )
        throws ForwardRequest
    {
        // Maps the server state to its callback; service contexts are read in the context state
        // before receive_request runs.
        switch( info.state ) {

        case STATE_RECEIVE_CONTEXT:
            itor.receive_request_service_contexts( info );
            break;

        case STATE_RECEIVE_REQUEST:
            itor.receive_request( info );
            break;

        case STATE_SEND_REPLY:
            itor.send_reply( info );
            break;
        case STATE_SEND_EXCEPTION:
            itor.send_exception( info );
            break;
        case STATE_SEND_OTHER:
            itor.send_other( info );
            break;

        default:
            throw new INTERNAL("Unexpected state for ServerRequestInfo: " +
                               info.state);
        }
    }

    /**
     * Setup the state that indicates we are in send_request()
     * iteration and record the current recursion depth.
     * Then iterate over the client interceptors.
     *
     */
    public void iterateSendRequest(final ExtendedClientRequestInfo info)
        throws ForwardRequest
    {
        if ( Trc.isLoggable(16L) ) {
            Trc.begin( 16L,
                       CLASS,
                       "iterateSendRequest:635" );
        }
                
        // The cast requires an info created by createClientInfo; any other implementation throws
        // ClassCastException.
        ClientRequestInfoImpl cinfo = (ClientRequestInfoImpl) info;

        // The state set here is what iterateClientInterceptors and invokeInterceptor switch on.
        cinfo.setState( STATE_SEND_REQUEST );

        // Pass the current depth before pushing to the interceptors.

        cinfo.setRecursionDepth( piCurrent.depth() );

        // The recursion depth was recorded before this call pushes PICurrent, so it reflects the
        // caller's depth.
        ForwardRequest e = iterateClientInterceptors( cinfo );

        // The ForwardRequest propagates to the caller, and the complete trace entry is skipped.
        if (e != null)
            throw e;
            
        if ( Trc.isLoggable(16L) ) {
            Trc.complete( 16L,
                          CLASS,
                          "iterateSendRequest:646" );
        }
    }

    /**
     * Set the state that indicates we are in receive_reply()
     * iteration.
     * Iterate over the client interceptors.
     *
     */
    public void iterateReceiveReply(final ExtendedClientRequestInfo info)
    {
        if ( Trc.isLoggable(16L) ) {
            Trc.begin( 16L,
                       CLASS,
                       "iterateReceiveReply:653" );
        }
                
        ClientRequestInfoImpl cinfo = (ClientRequestInfoImpl) info;

        cinfo.setState( STATE_RECEIVE_REPLY );
        // Any ForwardRequest from receive_reply is discarded here, since this method declares
        // none; it has already been logged as a warning.
        iterateClientInterceptors( cinfo );
        
        if ( Trc.isLoggable(16L) ) {
            Trc.complete( 16L,
                          CLASS,
                          "iterateReceiveReply:662" );
        }
    }

    /**
     * Set the state that indicates we are in receive_exception()
     * iteration.
     * Iterate over the client interceptors
     */
    public void iterateReceiveException(final ExtendedClientRequestInfo info)
        throws ForwardRequest   // Depending on the invocation, this may need to
    // be thrown up the stack
    {
        if ( Trc.isLoggable(16L) ) {
            Trc.begin( 16L,
                       CLASS,
                       "iterateReceiveException:669" );
        }
                
        ClientRequestInfoImpl cinfo = (ClientRequestInfoImpl) info;
        ForwardRequest e;

        cinfo.setState( STATE_RECEIVE_EXCEPTION );
        // Runs backward from the last send_request index, and a ForwardRequest propagates to
        // redirect the call.
        e = iterateClientInterceptors( cinfo );

        if (e != null)
            throw e;
            
        if ( Trc.isLoggable(16L) ) {
            Trc.complete( 16L,
                          CLASS,
                          "iterateReceiveException:679" );
        }
    }

    /**
     * Set the state that indicates we are in receive_other()
     * iteration.
     * Iterate over the client interceptors
     */
    public void iterateReceiveOther(final ExtendedClientRequestInfo info)
        throws ForwardRequest
    {
        if ( Trc.isLoggable(16L) ) {
            Trc.begin( 16L,
                       CLASS,
                       "iterateReceiveOther:686" );
        }
                
        ClientRequestInfoImpl cinfo = (ClientRequestInfoImpl) info;
        ForwardRequest e;

        cinfo.setState( STATE_RECEIVE_OTHER );

        // Like the exception point, a ForwardRequest from receive_other is rethrown to the caller.
        e = iterateClientInterceptors( cinfo );

        if (e != null)
            throw e;
            
        if ( Trc.isLoggable(16L) ) {
            Trc.complete( 16L,
                          CLASS,
                          "iterateReceiveOther:696" );
        }
    }

    /**
     * Setup the state that indicates we are in receive_request_service_contexts()
     * iteration.
     * Then iterate over the server interceptors.
     *
     */
    public void iterateReceiveContext(final ExtendedServerRequestInfo info)
        throws ForwardRequest
    {
        if ( Trc.isLoggable(16L) ) {
            Trc.begin( 16L,
                       CLASS,
                       "iterateReceiveContext:708" );
        }
                
        // The cast requires an info created by createServerInfo.
        ServerRequestInfoImpl sinfo = (ServerRequestInfoImpl) info;

        sinfo.setState( STATE_RECEIVE_CONTEXT );
        // This pass sets the last index that receive_request and the send points later rely on.
        ForwardRequest e = iterateServerInterceptors( sinfo );

        if (e != null)
            throw e;
            
        if ( Trc.isLoggable(16L) ) {
            Trc.complete( 16L,
                          CLASS,
                          "iterateReceiveContext:718" );
        }
    }

    /**
     * Setup the state that indicates we are in receive_request()
     * iteration.
     * Iterate over the server interceptors.
     *
     */
    public void iterateReceiveRequest(final ExtendedServerRequestInfo info)
        throws ForwardRequest
    {
        if ( Trc.isLoggable(16L) ) {
            Trc.begin( 16L,
                       CLASS,
                       "iterateReceiveRequest:725" );
        }
                
        ServerRequestInfoImpl sinfo = (ServerRequestInfoImpl) info;

        sinfo.setState( STATE_RECEIVE_REQUEST );

        // Runs only the interceptors the context pass reached; a ForwardRequest propagates.
        ForwardRequest e = iterateServerInterceptors( sinfo );

        if (e != null)
            throw e;
        if ( Trc.isLoggable(16L) ) {
            Trc.complete( 16L,
                          CLASS,
                          "iterateReceiveRequest:738" );
        }
    }

    /**
     * Set the state that indicates we are in send_reply()
     * iteration.
     * Iterate over the server interceptors.
     */
    public void iterateSendReply(final ExtendedServerRequestInfo info)
    {
        if ( Trc.isLoggable(16L) ) {
            Trc.begin( 16L,
                       CLASS,
                       "iterateSendReply:745" );
        }
                
        ServerRequestInfoImpl sinfo = (ServerRequestInfoImpl) info;

        sinfo.setState( STATE_SEND_REPLY );
        // Any ForwardRequest from send_reply is dropped, since this method declares none; it is
        // always warned.
        iterateServerInterceptors( sinfo );
        
        if ( Trc.isLoggable(16L) ) {
            Trc.complete( 16L,
                          CLASS,
                          "iterateSendReply:754" );
        }
    }

    /**
     * Set the state that indicates we are in send_exception()
     * iteration.
     * Iterate over the server interceptors.
     */
    public void iterateSendException(final ExtendedServerRequestInfo info)
        throws ForwardRequest
    {
        if ( Trc.isLoggable(16L) ) {
            Trc.begin( 16L,
                       CLASS,
                       "iterateSendException:761" );
        }
                
        ServerRequestInfoImpl sinfo = (ServerRequestInfoImpl) info;
        ForwardRequest e;

        sinfo.setState( STATE_SEND_EXCEPTION );

        // Walks backward from the stored index; a ForwardRequest propagates to the caller.
        e = iterateServerInterceptors( sinfo );

        if (e != null)
            throw e;
            
        if ( Trc.isLoggable(16L) ) {
            Trc.complete( 16L,
                          CLASS,
                          "iterateSendException:771" );
        }
    }

    /**
     * Set the state that indicates we are in send_other()
     * iteration.
     * Iterate over the server interceptors.
     */
    public void iterateSendOther( final ExtendedServerRequestInfo info )
        throws ForwardRequest
    {
        if ( Trc.isLoggable(16L) ) {
            Trc.begin( 16L,
                       CLASS,
                       "iterateSendOther:778" );
        }
                
        ServerRequestInfoImpl sinfo = (ServerRequestInfoImpl) info;
        ForwardRequest e;

        sinfo.setState( STATE_SEND_OTHER );

        // Same backward walk for send_other; a ForwardRequest propagates.
        e = iterateServerInterceptors( sinfo );

        if (e != null)
            throw e;
            
        if ( Trc.isLoggable(16L) ) {
            Trc.complete( 16L,
                          CLASS,
                          "iterateSendOther:788" );
        }
    }

    /** Run the establish_components() IOR interceptors
     * 
     */
    public void iterateEstablishComponents(final IORInfoImpl info)
    {
        if ( Trc.isLoggable(512L) ) {
            Trc.begin( 512L,
                       CLASS,
                       "iterateEstablishComponents:794" );
        }
                
        // The state is set even when no IOR interceptors exist, so later checks on the info see
        // it.
        info.setState( STATE_ESTABLISH_COMPONENTS );

        if( iorInterceptors != null) {

            try {

                // Runs in registration order, with interceptors added as first at the front.
                for (int i = 0; i < iorInterceptors.length; i++) {

                    if ( Trc.isLoggable(16L) ) {
                        Trc.info( 16L,
                                  "Run interceptor: " + iorInterceptors[i],
                                  CLASS,
                                  "iterateEstablishComponents:804" );
                    }
                    // With PMI on each establish_components call is timed and reported.
                    if (pmiServer!=null) // report elapsed time to PMI
                    {
                        long start = System.currentTimeMillis();
                        iorInterceptors[i].establish_components(info);
                        long end = System.currentTimeMillis();
                        pmiServer.postInterceptorRun( iorInterceptors[i], end - start );
                    }
                    else 
                    { 
                        iorInterceptors[i].establish_components(info);
                    }
                }
            } catch (Exception e) {

                // Any Exception stops the remaining interceptors and is only logged, so the caller
                // continues; Errors are not caught and propagate.
                Trc.ffdc( e,
                          CLASS,
                          "iterateEstablishComponents:824" );
            }
        }

        if ( Trc.isLoggable(1024L) ) {
            Trc.complete( 512L,
                          CLASS,
                          "iterateEstablishComponents:829" );
        }
    }

    /**
     *  Call components_established() on the IOR interceptors
     *  which implement IORInterceptor_3_0.
     */
    public void iterateComponentsEstablished(final IORInfoImpl info)
        throws OBJ_ADAPTER
    {
        if ( Trc.isLoggable(512L) ) {
            Trc.begin( 512L,
                       CLASS,
                       "iterateComponentsEstablished:836" );
        }
                
        info.setState( STATE_COMPONENTS_ESTABLISHED );

        if( iorInterceptors != null ) {

            try {

                for (int i = 0; i < iorInterceptors.length; i++) {

                    // Only interceptors implementing IORInterceptor_3_0 receive this call; older
                    // ones are skipped silently.
                    if ( iorInterceptors[i] instanceof IORInterceptor_3_0 ) {

                        IORInterceptor_3_0 interceptor3_0
                            = (IORInterceptor_3_0) iorInterceptors[i];

                        if ( Trc.isLoggable(16L) ) {
                            Trc.info( 16L,
                                      "Running interceptor: " + interceptor3_0,
                                      CLASS,
                                      "iterateComponentsEstablished:849" );
                        }
                        if (pmiServer!=null) // report elapsed time to PMI
                        {
                            long start = System.currentTimeMillis();
                            interceptor3_0.components_established(info);
                            long end = System.currentTimeMillis();
                            pmiServer.postInterceptorRun( interceptor3_0, end - start );
                        }
                        else 
                        {
                            interceptor3_0.components_established(info);
                        }
                    }
                }
            } catch (Throwable e) {

                // ThreadDeath is rethrown as is rather than wrapped.
                if (e instanceof ThreadDeath) {
                    throw (ThreadDeath) e;
                }

                if (e instanceof Exception) {
                    Trc.ffdc( (Exception)e,
                              CLASS,
                              "iterateComponentsEstablished:868" );
                } else {
                    Trc.ffdc( e.toString(),
                              e,
                              CLASS,
                              "iterateComponentsEstablished:870" );
                }

                // Every other Throwable, Errors included, is logged and turned into OBJ_ADAPTER
                // with COMPLETED_NO, and the remaining interceptors are not called.
                throw new OBJ_ADAPTER( e.toString(), 1330446342,
                                       CompletionStatus.COMPLETED_NO );
            }
        }


        // Reached only when every components_established call returned normally.
        info.setState( STATE_COMPONENTS_ESTABLISHED_COMPLETE );
            
        if ( Trc.isLoggable(512L) ) {
            Trc.complete( 512L,
                          CLASS,
                          "iterateComponentsEstablished:880" );
        }
    }

    /**
     * Call the adapter_manager_state_changed() method on IOR interceptors
     * which implement IORInterceptor_3_0.
     */

    public void iterateAdapterManagerStateChanged(final int tag, final short state)
    {
        if ( Trc.isLoggable(512L) ) {
            Trc.begin( 512L,
                       CLASS,
                       "iterateAdapterManagerStateChanged:888" );
        }
                
        // Only IORInterceptor_3_0 interceptors are notified, with tag and state passed through
        // unchanged.
        if( iorInterceptors != null ) {

            try {

                for (int i = 0; i < iorInterceptors.length; i++) {

                    if ( iorInterceptors[i] instanceof IORInterceptor_3_0 ) {

                        IORInterceptor_3_0 interceptor3_0
                            = (IORInterceptor_3_0) iorInterceptors[i];

                        if ( Trc.isLoggable(16L) ) {
                            Trc.info( 16L,
                                      "Run interceptor: " + interceptor3_0,
                                      CLASS,
                                      "iterateAdapterManagerStateChanged:899" );
                        }

                        if (pmiServer!=null) 
                        {   // report elapsed time to PMI
                            long start = System.currentTimeMillis();
                            interceptor3_0.adapter_manager_state_changed(tag, state);
                            long end = System.currentTimeMillis();
                            pmiServer.postInterceptorRun( interceptor3_0, end - start );
                        }
                        else 
                        { 
                            interceptor3_0.adapter_manager_state_changed(tag, state);
                        } 
                    }
                }

            } catch (Exception e) {
                // An Exception stops the remaining notifications and is only logged; the caller
                // sees no failure.
                Trc.ffdc( e,
                          CLASS,
                          "iterateAdapterManagerStateChanged:917" );
            }
        }

        if ( Trc.isLoggable(1024L) ) {
            Trc.complete( 512L,
                          CLASS,
                          "iterateAdapterManagerStateChanged:922" );
        }

    }

    /**
     * Call the adapter_state_changed() method on IOR interceptors
     * which implement IORInterceptor_3_0.
     */

    public void iterateAdapterStateChanged(final ObjectReferenceTemplate []templates, final short state)
    {
        if ( Trc.isLoggable(512L) ) {
            Trc.begin( 512L,
                       CLASS,
                       "iterateAdapterManagerStateChanged:930" );
        }

        // Each IORInterceptor_3_0 interceptor receives the same templates array and state.
        if( iorInterceptors != null ) {

            try {

                for (int i = 0; i < iorInterceptors.length; i++) {

                    if ( iorInterceptors[i] instanceof IORInterceptor_3_0 ) {

                        IORInterceptor_3_0 interceptor3_0
                            = (IORInterceptor_3_0) iorInterceptors[i];

                        if ( Trc.isLoggable(16L) ) {
                            Trc.info( 16L,
                                      "Run interceptor: " + interceptor3_0,
                                      CLASS,
                                      "iterateAdapterManagerStateChanged:941" );
                        }

                        if (pmiServer!=null) 
                        {   // report elapsed time to PMI
                            long start = System.currentTimeMillis();
                            interceptor3_0.adapter_state_changed(templates, state);
                            long end = System.currentTimeMillis();
                            pmiServer.postInterceptorRun( interceptor3_0, end - start );
                        }
                        else 
                        { 
                            interceptor3_0.adapter_state_changed(templates, state);
                        } 
                    }
                }

            } catch (Exception e) {
                // An Exception ends the loop and is logged only; Errors propagate.
                Trc.ffdc( e,
                          CLASS,
                          "iterateAdapterManagerStateChanged:959" );
            }
        }

        if ( Trc.isLoggable(512L) ) {
            Trc.complete( 512L,
                          CLASS,
                          "iterateAdapterManagerStateChanged:964" );
        }
    }

    public ExtendedClientRequestInfo createClientInfo(final Request request,
                                                      final RequestMessage message,
                                                      final ClientDelegate delegate,
                                                      final org.omg.CORBA.Object target,
                                                      final org.omg.CORBA.Request dii,
                                                      final Object handler,
                                                      final boolean notLocal )
    {
        // notLocal decides whether the full or local client chain runs for this request.
        ClientRequestInfoImpl info =
            new ClientRequestInfoImpl( orb, request, message, delegate, target, handler, notLocal );

        // A DII request supplies the parameters; without one the parameters are left unset.
        if (dii != null)
            info.setParameters(dii);

        // Start from the thread's current PICurrent slots.

        info.setRequestCurrent( piCurrent.peek() );

        return info;
    }

    public ExtendedServerRequestInfo createServerInfo(final Request request,
                                                      final RequestMessage message,
                                                      final Object handler,
                                                      final boolean notLocal )
    {
        // Unlike the client info, which starts from the thread's current slots, the server info's
        // slots start blank.
        ServerRequestInfoImpl info =
            new ServerRequestInfoImpl( orb, request, message, handler, notLocal );

        // Start from an empty request current.

        info.setRequestCurrent( piCurrent.empty() );

        return info;
    }

    public IORInfoImpl createIORInfo( final Profile profile, final Object handler, final POAImpl poa )
    {
        // One info per profile and POA; callers pass it to iterateEstablishComponents and then
        // iterateComponentsEstablished.
        return new IORInfoImpl( orb, profile, handler, poa );
    }

    // Setup the thread current

    public void setThreadCurrent(final Any[] current)
    {
        // Replaces the thread's PICurrent slot values with the given array.
        piCurrent.set( current );
    }

    // The next slot id to hand out; also the number of reserved slots.

    private int maxSlotId = 0;

    // Reserve a slot id; not synchronized.
    public int getNextSlotId()
    {
        // Post-increment: the first call returns 0, the next 1, and so on; the final value sizes
        // PICurrent in initComplete.
        return maxSlotId++;
    }

    public CurrentImpl getPICurrent()
    {
        // Null until initComplete has run.
        return piCurrent;
    }

    // Returns all registered interceptors: client, then server, then IOR.

    public Interceptor[] getInterceptors()
    {
        // Only the full arrays are used; local interceptors are already in them, so none appears
        // twice.
        int c = clientInterceptors == null ? 0 : clientInterceptors.length;
        int s = serverInterceptors == null ? 0 : serverInterceptors.length;
        int i = iorInterceptors    == null ? 0 : iorInterceptors   .length;

        Interceptor[] itors = new Interceptor[ c + s + i ];

        // Client entries go first, then server, then IOR. Example: 2 client, 0 server and 1 IOR
        // give length 3 with the IOR interceptor at index 2.
        if (c != 0) System.arraycopy(clientInterceptors,0,itors,0  ,c);
        if (s != 0) System.arraycopy(serverInterceptors,0,itors,c  ,s);
        if (i != 0) System.arraycopy(iorInterceptors   ,0,itors,c+s,i);

        return itors;
    }


//
// Helper class used to keep track of interceptors during initialization.
//
    private class InterceptorList
    {
            // Full list and optional local list, kept in the same
            // relative order.

            private final java.util.ArrayList list = new java.util.ArrayList();    // Full list
            /**
             * Null when the owner asked for no local list; the local flag on add is then ignored.
             */
            private final java.util.ArrayList localList;                           // Local list, conditional
            /**
             * Names are checked only within this list, so the same name can be used once as a
             * client and once as a server interceptor.
             */
            private final java.util.Set names;                                     // Set of interceptor names

            public InterceptorList(final boolean aLocalList) {
                localList = (aLocalList ? new java.util.ArrayList() : null);
                names = new java.util.HashSet();
            }

            public void add(final Interceptor itor,
                            final boolean first,
                            final boolean local)
                throws DuplicateName
            {
                String name = itor.name();

                // A null name is rejected before anything is recorded.
                if (name == null) {
                    throw new BAD_PARAM("Interceptor name is null",
                                        1229124118,
                                        CompletionStatus.COMPLETED_NO);
                } else if ((!"".equals(name)) && (names.contains(name))) {
                    // Empty names may repeat; a repeated non-empty name throws DuplicateName
                    // before the interceptor is stored.
                    throw new DuplicateName(name);
                } else {
                    names.add(name);
                }

                // first inserts at the front, so later first registrations precede earlier ones.
                // Example: add A, then B first, then C gives B, A, C.
                if (first) {
                    list.add(0, itor);
                } else {
                    list.add(itor);
                }

                // The local list gets the same front or back placement, so local interceptors keep
                // the same relative order as in the full list.
                if ( (local) && (localList != null) ) {
                    // Must also add this interceptor to the local interceptor list.
                    if (first) {
                        localList.add(0, itor);
                    } else {
                        localList.add(itor);
                    }
                }

                // Each successful registration is reported to PMI.
                if (pmiServer!=null) // must run on register for PMI
                {
                    pmiServer.onInterceptorRegister(itor);
                }
            }

            public ClientRequestInterceptor[] getClientInterceptors(final boolean local) {

                // Local requests read the local list, which may be absent.
                java.util.List itorList = ( local ? localList : list );

                // Empty or absent lists give null, which the have methods and iterate loops treat
                // as no interceptors.
                if ( itorList == null || itorList.isEmpty() ) {
                    return null;
                }

                ClientRequestInterceptor[] itors =
                    new ClientRequestInterceptor[itorList.size()];

                // Storing into the typed array throws ArrayStoreException if an element is not a
                // client interceptor.
                itorList.toArray(itors);

                return itors;
            }

            public ServerRequestInterceptor[] getServerInterceptors(final boolean local) {

                java.util.List itorList = ( local ? localList : list );

                if ( itorList == null || itorList.isEmpty() ) {
                    return null;
                }

                ServerRequestInterceptor[] itors =
                    new ServerRequestInterceptor[itorList.size()];

                itorList.toArray(itors);

                return itors;
            }

            public IORInterceptor[] getIORInterceptors() {
                // An empty IOR list yields null, so haveIORInterceptors returns false.
                if (list == null || list.isEmpty()) {
                    return null;
                }

                IORInterceptor[] itors = new IORInterceptor[list.size()];
                list.toArray(itors);

                return itors;
            }
    }
}
