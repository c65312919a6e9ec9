/*
 * Acts as the client-side delegate for a remote CORBA object reference: it holds the reference's
 * IOR, builds outgoing requests for it, sends them and turns replies into return streams or
 * exceptions. Requests are built through createRequest, which may pick its target from an optional
 * workload plug-in or from a locate request. They are sent through invoke(ClientRequest), which
 * runs client interceptors, consumes reply service contexts and retries on location forwards,
 * addressing-mode replies and retryable system exceptions. When a retry cannot reuse the already
 * built request, the request is parked in a per-thread cache and a RemarshalException makes the
 * caller rebuild it; createRequest then picks up the parked retry IOR and retry count. setOrb only
 * sets up the plug-in and locate behaviour once unmarshal has supplied an IOR.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPInputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ClientResponseReader;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ForwardRequest;

public class ClientDelegate extends ClientSubcontract implements com.ibm.CORBA.iiop.ClientSubcontract
{
	/**
	 * Class name passed as the trace source by some of the trace calls below.
	 */
	private static final String CLASS = ClientDelegate.class.getName();
	protected ORB orb;
	//Marshaled IOR
	protected IOR ior;                 
	// Marshaled IOR or IOR gotten from the Location Service.
	protected IOR locatedIOR; 
	/**
	 * Per-delegate state of the MARSHAL minor 0 retry in invoke(Object, OutputStream): 0 means not
	 * yet tried, 1 means one remarshal with old repository IDs has been requested, 2 means give up
	 * and throw.
	 */
	private int suidRetry;            
	/**
	 * Non-null only when the ORB supplies a plug-in and its initialize call accepted this
	 * delegate; while non-null, the current target IOR is kept in piCurrent rather than in
	 * locatedIOR.
	 */
	private WLMPlugin WLMClient = null;
	/**
	 * Assigned only together with a successful WLMClient initialization, so it is used only on
	 * paths guarded by WLMClient != null.
	 */
	private CurrentImpl piCurrent;
	/**
	 * When true, the next request creation first sends a locate request through locate, which
	 * clears this flag again.
	 */
	private boolean needLocateRequest = false;
	/**
	 * Becomes true once a locate request answered with an IOR equivalent to the one asked about;
	 * while true, failures and setOrb do not re-enable locate requests.
	 */
	private boolean isDirect = false;
	/**
	 * Shared by every delegate; a repository ID's position in this Vector is the index stored in
	 * isATrues and isAFalses, so entries must never be removed or reordered.
	 */
	private static Vector isACache = new Vector();  // never throw away entries
	/**
	 * Indexes into isACache for which this delegate's server answered true to _is_a; only the
	 * first numTrues slots are in use. isAFalses and numFalses hold the false answers the same
	 * way.
	 */
	private int[] isATrues = new int[10]; 
	private int numTrues = 0;
	private int[] isAFalses = new int[10];  
	private int numFalses = 0;
	/**
	 * Separate locks guard growth of the true and false index arrays, so recording a true answer
	 * never waits on a false one.
	 */
	private Object syncObjectTrue = new Object();
	private Object syncObjectFalse = new Object();

	/**
	 * When non-null, told the time between request creation and completion of the send, measured
	 * from the marshal start time set in createRequest.
	 */
	private PMIPlugin pmiServer;

	// Cache of saved requests for a thread.  This allows a thread to save a request and
	// remarshal it after handling a RemarshalException.
	private Hashtable threadCache = new Hashtable(1);

	/**
	 * Maximum retries and the delay in milliseconds between them, both read from the ORB in
	 * setOrb; a count of 0 disables the retry paths and a delay of 0 skips the sleep.
	 */
	private int requestRetriesCount = 0;
	private int requestRetriesDelay = 0;
	/**
	 * Object's default string form for this delegate, captured once because toString is overridden
	 * to return the IOR string, which may be null or long.
	 */
	final private String traceThis = super.toString();

	// States of the WLM request creation loop.
	private static final int REQUEST = 0;
	/**
	 * States of the loop in _createRequest_WLM: REQUEST tries to build the request,
	 * HANDLE_EXCEPTION asks the plug-in for a replacement target after a failure, END leaves the
	 * loop.
	 */
	private static final int HANDLE_EXCEPTION = 1;
	private static final int END = 2;

	public ClientDelegate() {
		super();
	}

	/**
	 * Marshal this ClientDelegate's IOR.
	 */
	public IOR marshal() {
		return ior;
	}

	/**
	 * Unmarshal an IOR into this ClientDelegate.
	 */
	public void unmarshal(IOR ior_) {
		// locatedIOR is reset to the new IOR and isDirect cleared, so a later setOrb can again
		// turn on locate requests for it.
		ior = ior_;
		locatedIOR = ior_;
		isDirect = false;
		if (Trc.isLoggable(1024L))
			Trc.info(1024L, "ior and locatedIOR=", ior==null?null:ior.stringify(), ior, traceThis, "unmarshal:277");
	}

	/**
	 * Return the initial, uninterpreted IOR.
	 * E.g. for CosNaming.bind.
	 */
	public IOR getInitialIOR() {
		return ior;
	}

	/**
	 * Get the locatedIOR.
	 */
	public final IOR locatedIOR() {
		// With an active plug-in, the IOR that piCurrent holds for this delegate takes precedence;
		// locatedIOR is the fallback when none is stored or no plug-in is active.
		IOR ior = null;
		if (null != WLMClient) {
			ior = piCurrent.getIOR(this);
			if (Trc.isLoggable(1024L))
				Trc.info(1024L, "<piCurrent.getIOR", ior, traceThis, "locatedIOR:304");
		}

		if (null == ior) {
			ior = locatedIOR;
		}
		return ior;
	}

	/**
	 * Set the ORB object.
	 */
	public void setOrb(com.ibm.CORBA.iiop.ORB orb_) {
		orb = (ORB) orb_;
		if (Trc.isLoggable(512L))
			Trc.begin(512L, CLASS, "setOrb (ORB):329");
		// Plug-in and locate setup both need an IOR, so they are skipped when setOrb runs before
		// unmarshal.
		if (null != ior) {
			// Only initialize the WLM plug-in the first time around.
			if (null == WLMClient) {
				WLMClient = orb.getWLMPlugin();

				if (null != WLMClient) {
					if (Trc.isLoggable(512L))
						Trc.info(512L, ">WLMClient.initialize", traceThis, "setOrb (ORB):343");
					// A false result from initialize drops the plug-in, so every later branch
					// takes the non-plug-in path.
					if (WLMClient.initialize(this, ior)) {
						piCurrent = orb.getInterceptorManager().getPICurrent();
					} else {
						/* Flag plug-in wasn't really enabled */
						WLMClient = null;
					}						
					if (Trc.isLoggable(512L))
						Trc.info(512L, "<WLMClient.initialize", piCurrent, traceThis, "setOrb (ORB):354");
				}
			} else {
				if (Trc.isLoggable(512L))
					Trc.info(512L, "WLMClient already initialized", traceThis, "setOrb (ORB):365");
			}
			
			// Once a locate request has shown the IOR to be direct, locate requests stay off.
			if (!isDirect) {
				needLocateRequest = orb.getLocateRequest();
			}
		}

		// The PMI hook and the retry settings are read on every call, with or without an IOR.
		pmiServer = orb.getPMIServer();
		setRetries();
		if (Trc.isLoggable(512L))
			Trc.complete(512L, traceThis, "setOrb (ORB):380");
	}

	private final void setRetries() {
		requestRetriesCount = 	orb.getRequestRetriesCount();
		requestRetriesDelay = 	orb.getRequestRetriesDelay();
	}

	/**
	 * Return a ClientResponse to the given ClientRequest.
	 *
	 */
	public ClientResponse invoke(ClientRequest request) throws RemarshalException {
		SystemException systemException;
		ClientResponse response = null;
		Throwable throwable = null;
		IOR retryIOR = null;
		ClientRequestImpl request_ = (ClientRequestImpl) request;

		boolean addressingRetry = false;
		if (Trc.isLoggable(512L))
			Trc.begin(512L, traceThis, "invoke:414");
		// Each pass sends or resends the request and then decides on a retry IOR; a null retry IOR
		// ends the loop and returns the response, and a non-null one either re-invokes in place or
		// parks the request for remarshalling.
		do {
			retryIOR = null;
			throwable = null;
			try {
				// A failure from a cached exception or from the send is captured instead of
				// thrown, so intercept can show it to the client interceptors first; intercept
				// then rethrows it.
				try {
					request_.throwCachedException();
					response = request.invoke();
				} catch (Throwable tc) {
					throwable = tc;
					Trc.ffdc("Caught Throwable_1", tc, traceThis, "invoke:429");
					//ThreadDeath received
					if (tc instanceof ThreadDeath) {
						throw (ThreadDeath) tc;
					}
				}
				// Because intercept rethrows any captured failure, the code after it runs only
				// when the send produced a response or the interceptors swallowed nothing.
				intercept(request, response, throwable);
				// A one-way call has no reply to examine, so the plug-in is told the invocation is
				// finished and null is returned.
				if (request.isOneWay()) {
					if (WLMClient != null) {
						IOR workload_ior = piCurrent.getIOR(this);
						if (Trc.isLoggable(512L))
							Trc.info(512L, ">WLMClient.postInvoke", workload_ior, traceThis, "invoke:442");
						WLMClient.postInvoke(this, workload_ior);
					}
					if (Trc.isLoggable(512L))
						Trc.complete(512L, "one-way", traceThis, "invoke:447");
					return null;
				}

				// Consume the service contexts of the response.
				consumeServiceContexts(response);

				// Once a request/response exchange has completed, both client and server
				// have received the initial service contexts from each other, so the
				// connection is flagged and subsequently sent messages need not carry
				// those contexts again.  Not done for the ChannelFramework.
				if (!orb.useChannelFramework()) {
					// The casts assume the response is both an IIOPInputStream and a
					// ClientResponseReader; any failure here is only logged and just leaves the
					// connection unflagged.
					try {
						// The flag is set only after an exchange that ended in a normal reply, a
						// user exception or a system exception marked COMPLETED_YES, never after a
						// forward or an addressing-mode request.
						Connection connection = ((IIOPInputStream) response).getConnection();
						//No sense setting the flag if we don't have a connection.
						if (connection != null &&
								connection.isPostInitialRequestContexts() == false &&
								response.isLocationForward() == false &&
								((ClientResponseReader) response).isNeedsAddressingMode() == false &&
								(response.isSystemException() == false ||
										response.getSystemException().completed == CompletionStatus.COMPLETED_YES)) {
							// Connections used with a bootstrap IOR are left unflagged.
							if (!this.ior.isBootstrap())
								connection.setPostInitialRequestContexts();
						}
					} catch (Throwable tc) {
						Trc.ffdc("Caught Throwable_2", tc, traceThis, "invoke:477");
						//ThreadDeath received
						if (tc instanceof ThreadDeath) {
							throw (ThreadDeath) tc;
						}
					}
				}
				// Handle LOCATION_FORWARD.
				if (response.isLocationForward()) {
					// The forwarded IOR is remembered, in piCurrent with a plug-in or in
					// locatedIOR without one, so later requests from this delegate go straight to
					// the forwarded object.
					retryIOR = response.getForwardedIOR();
					if (Trc.isLoggable(512L))
						Trc.info(512L, "isLocationForward to",
								(retryIOR == null ? null : retryIOR.stringify()), retryIOR, traceThis, "invoke:490");
					if (WLMClient != null) {
						if (Trc.isLoggable(512L))
							Trc.info(512L, ">piCurrent.setIOR", traceThis, "invoke:494");
						piCurrent.setIOR(this, retryIOR);
					} else {
						locatedIOR = retryIOR;
					}
				} else 	// Handle "Bidirectional IIOP" NEEDS_ADDRESSING_MODE.
					if (((ClientResponseReader) response).isNeedsAddressingMode()) {
						((IIOPInputStream) response).getConnection().setAddressingDisposition(
								((ClientResponseReader) response).getAddressingDisposition());
						addressingRetry = true;
						retryIOR = locatedIOR();
						if (Trc.isLoggable(512L))
							Trc.info(512L, "isNeedsAddressingMode", retryIOR, traceThis, "invoke:509");
					} else  // If system exception, then maybe retry.
						if (response.isSystemException()) {
							systemException = response.getSystemException();
							if (Trc.isLoggable(512L))
								Trc.info(512L, "isSystemException", systemException.toString(), traceThis, "invoke:514");
							// Without a plug-in, a retry happens only while the request's retry
							// count is below requestRetriesCount and the exception is retryable.
							// For example, with a count of 2 the failures seen at counts 0 and 1
							// are retried and the third is returned. The retry goes to the
							// original ior, not locatedIOR, and turns locate requests back on
							// unless the IOR is known to be direct.
							if (WLMClient == null) {
								if (request.getRetryCount() < requestRetriesCount
										&& exceptionIsRetryable(systemException)) {
									request.incRetryCount();
									retryIOR = ior;
									if (ior != null) {
										if (!isDirect)
											needLocateRequest = orb.getLocateRequest();
									}
									if (requestRetriesDelay > 0) {
										if (Trc.isLoggable(512L)) {
											Trc.info(512L, "Sleeping: Delay(" + requestRetriesDelay + ")", traceThis, "invoke:567");
										}
										_CDSleep(requestRetriesDelay);
									}
								}
							} else {
								// let WLMClient try.
								IOR workload_ior = piCurrent.getIOR(this);
								if (Trc.isLoggable(512L))
									Trc.info(512L, ">WLMClient.handleRemoteException", workload_ior, traceThis, "invoke:521");
								try {
									retryIOR = WLMClient.handleRemoteException(this, workload_ior, systemException);
								} catch (Exception e) {
									// in case handleRemoteException() throws an exception;
									if (Trc.isLoggable(512L))
										Trc.info(512L, e, traceThis, "invoke:529");
									if (Trc.isLoggable(512L))
										Trc.complete(512L, traceThis, "invoke:531");
									return response;
								}
								if (Trc.isLoggable(512L))
									Trc.info(512L, "<WLMClient.handleRemoteException",
											(retryIOR == null ? null : retryIOR.stringify()), retryIOR, traceThis, "invoke:539");
								if (retryIOR == null) {
									if (Trc.isLoggable(512L))
										Trc.complete(512L, traceThis, "invoke:543");
									return response;
								} else {
									if (Trc.isLoggable(512L))
										Trc.info(512L, ">piCurrent.setIOR", retryIOR, traceThis, "invoke:548");
									piCurrent.setIOR(this, retryIOR);
								}
							}
						}
			} catch (ForwardRequest fr) {  // ForwardRequest thrown from client interceptor.
				if (Trc.isLoggable(1024L))
					Trc.warn(fr.toString(), traceThis, "invoke:577");
				// A ForwardRequest raised by a client interceptor retargets only this retry;
				// unlike a location-forward reply, it does not update locatedIOR or piCurrent.
				retryIOR = orb.objectToIOR(fr.forward);
				if (Trc.isLoggable(512L))
					Trc.info(512L, "ForwardRequest to",
							(retryIOR == null ? null : retryIOR.stringify()), retryIOR, traceThis, "invoke:584");
			} catch (SystemException se) {
				if (Trc.isLoggable(1024L))
					Trc.warn(se, CLASS, "invoke:588");

				// Retry for COMM_FAILURE with minor code 0x4942F310.
				if (request.getRetryCount() < requestRetriesCount &&
						se instanceof COMM_FAILURE &&
						((COMM_FAILURE)se).minor == 0x4942F310){
					request.incRetryCount();
          retryIOR = ior;            
				} else if (WLMClient == null) {
					throw se;
				} else {
					IOR workload_ior = piCurrent.getIOR(this);
					if (Trc.isLoggable(512L))
						Trc.info(512L, ">WLMClient.handleRemoteException", workload_ior, traceThis, "invoke:602");
					retryIOR = WLMClient.handleRemoteException(this, workload_ior, se);

					if (Trc.isLoggable(512L))
						Trc.info(512L, "<WLMClient.handleRemoteException",
								(retryIOR == null ? null : retryIOR.stringify()), retryIOR, traceThis, "invoke:611");

					if (retryIOR == null) {
						throw se;
					} else {
						piCurrent.setIOR(this, retryIOR);
					}

				}
			}

			// No retry is needed, so the plug-in is told the invocation finished and the response
			// goes back to the caller.
			if (retryIOR == null) {
				if (WLMClient != null) {
					IOR workload_ior = piCurrent.getIOR(this);
					if (Trc.isLoggable(512L))
						Trc.info(512L, ">WLMClient.postInvoke", workload_ior, traceThis, "invoke:664");

					WLMClient.postInvoke(this, workload_ior);
				}
				if (Trc.isLoggable(1024L))
					Trc.complete(1024L, traceThis, "invoke:669");
				return response;
			} else {				
				// If need to locate or re-address, then it's too
				// late to retry in the usual way, so...

				if (needLocateRequest
						|| addressingRetry
						|| request_.isMarshalComplete() == false
						|| (request_.isFragmentable() && request_.isFirstFragSent())) {
					request.setRetryIOR(retryIOR);
					threadCache.put(Thread.currentThread(), request);
					throw new RemarshalException();
				} 

				// Otherwise, retry using the IOR and reInvoke() on the original request.
				request.reInvoke(retryIOR);
			}
		} while (true);
	}

	/**
	 * Return a InputStream to the given Request (unless it's one-way).
	 *
	 * throws ApplicationException if the response is a user exception.
	 * throws RemarshalException if the response was a forward or access-needs-adressed exception.
	 */
	public InputStream invoke(org.omg.CORBA.Object self, OutputStream output)
	throws ApplicationException, RemarshalException {
		// Wraps invoke(ClientRequest) for stubs: the output stream is the request built by
		// createRequest, and the reply is turned into a returned stream or a thrown exception.
		if (Trc.isLoggable(1024L))
			Trc.begin2(1024L, (self==null)?null:self.getClass(), (output==null)?null:output.getClass(), traceThis, "invoke:705");

		ClientRequest request = (ClientRequest) output;
		ClientResponse response = invoke(request);
		
		// The marshal start time is set in createRequest only when pmiServer is non-null, so the
		// difference measures from request creation to send completion.
		if (pmiServer != null) {
        		long pmiTempVal = System.currentTimeMillis();
        		pmiServer.postRequestMarshalling(pmiTempVal - request.getMarshalStartTime());
		}
        
		if (request.isOneWay()) {
			if (Trc.isLoggable(512L))
				Trc.complete(512L, "one-way", traceThis, "invoke:721");
			((ClientRequestImpl)output).releaseBuffer();
			return null;
		}

		if (response.isSystemException()) {
			SystemException systemException = response.getSystemException();
			Trc.ffdc("Received SystemException ", systemException, traceThis, "invoke:732");

			// An UnknownExceptionInfo service context carries a marshaled Java throwable. It is
			// decoded with the reply's GIOP version, given the system exception's message and
			// thrown wrapped in an UnknownException; if decoding fails, the plain system exception
			// is thrown instead.
			ServiceContext sc = response.getServiceContext(org.omg.IOP.UnknownExceptionInfo.value);
			// If an UnknownExceptionInfo service context in the
			// response, then just throw the UnknownException.
			if (sc != null) {
				byte[] data = sc.getContextData();
				Connection connection = null;
				try {
					// The connection is only passed on to the decoding stream, so failing to
					// obtain it leaves it null rather than stopping the decode.
					connection = ((IIOPInputStream) response).getConnection();
				} catch (Throwable tcx) {
					Trc.ffdc("Caught Throwable ", tcx, traceThis, "invoke:746");
					//ThreadDeath received
					if (tcx instanceof ThreadDeath) {
						throw (ThreadDeath) tcx;
					}
				}

				CDRInputStream unknownExceptionInfoInput =
						(CDRInputStream) com.ibm.CORBA.iiop.ORB.createCDRInputStream(
								(com.ibm.CORBA.iiop.ORB) orb, data, data.length, connection);

				((com.ibm.rmi.iiop.CDRInputStream) unknownExceptionInfoInput).
						setGIOPVersion(response.getGIOPMajor(), response.getGIOPMinor(), true);

				unknownExceptionInfoInput.consumeEndian();
				Throwable id = null;
				try {
					id = (Throwable) unknownExceptionInfoInput.read_value();
					if (id != null) {
						Trc.ffdc("Throwable from UnknownExceptionInfo ", id, traceThis, "invoke:768");
					}
					// The system exception's message is copied onto the decoded throwable through
					// reflection, since Throwable has no public setter for its message.
					String m = systemException.getMessage();
					if (m != null && m.length() > 0) {
						setDetailMessage(id, m);
					}
				} catch (ThreadDeath td) {
					Trc.ffdc("Caught ThreadDeath", td, traceThis, "invoke:782");
					throw td;
				} catch (Throwable td) {
					Trc.ffdc("Caught Throwable ", td, traceThis, "invoke:787");
					throw systemException;
				}

				throw new UnknownException(id);
			} else
				if (systemException instanceof MARSHAL &&
					systemException.minor == 0 &&
					suidRetry < 2) {
					// MARSHAL 0: retry once with the old repository IDs
					// if the partner version calls for them.
					PartnerVersion connection = null;
					try {
						connection = ((IIOPInputStream) response).getConnection();
					} catch (Exception e) {
						// Give up retrying and let this MARSHAL exception be thrown.
						Trc.ffdc(e, traceThis, "invoke:808");
						suidRetry = 2;
					}
					if (connection != null) {
						if (suidRetry == 0 &&
								PartnerVersionUtil.useOldRepID(connection.getPartnerMajor(), connection.getPartnerMinor())) {
							suidRetry = 1;
							throw new RemarshalException();
						} else {
							// Just throw the MARSHAL exception.
							suidRetry = 2;
						}
					} //connection != null
				}
			throw systemException;
		} //if SysEx

		// The reply stream is handed to the stub inside an ApplicationException, together with the
		// user exception's repository ID, so the stub can read the exception itself.
		if (response.isUserException()) {
			throw new ApplicationException(response.peekUserExceptionId(),
					(InputStream) response);
		}
		// A location forward that reaches this point is sent back to the stub as a
		// RemarshalException so the request is rebuilt.
		if (response.isLocationForward()) {
			throw new RemarshalException();
		}
		if (Trc.isLoggable(1024L))
			Trc.complete(1024L, traceThis, "invoke:834");
		((ClientRequestImpl)output).releaseBuffer();
		return (InputStream) response;
	} //invoke

	/**
	 * Reply streams need no release, and duplicate and release below do no reference counting.
	 */
	public final void releaseReply(org.omg.CORBA.Object self, InputStream input) {
		// do nothing!
	}

	/**
	 * Duplicate a reference; nothing to do.
	 */
	public final org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
		return self;
	}

	/**
	 * Release a reference; nothing to do.
	 */
	public final void release(org.omg.CORBA.Object self) {
		// do nothing!
	}
	/**
	 * Return a DII request object. (Internal)
	 */
	public final org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, String operation,
			NVList argList, NamedValue result) {
		// DII request without exception or context lists; the overload further down passes them
		// through.
		return new RequestImpl(orb, self, ctx, operation, argList, result,
				null, null);
	}

	/**
	 * Return a DII request object. Inefficient.
	 */
	public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String operation) {
		if (Trc.isLoggable(1024L))
			Trc.begin2(1024L, (self==null)?null:self.getClass(),operation,traceThis, "request:1345");
		if (Trc.isLoggable(1024L))
			Trc.complete(1024L,traceThis, "request:1348");
		return new RequestImpl(orb, self, null, operation, null, null, null, null);
	}

	public final org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
		return orb;
	}

	/**
	 * Return a DII request object with exception and context lists.
	 **/
	public final org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, org.omg.CORBA.Context ctx, 
			String operation, NVList argList, 
			NamedValue result, ExceptionList excList, 
			ContextList context_list) {
		return new RequestImpl(orb, self, ctx, operation, argList, 
				result, excList, context_list);
	}

	public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
		if (Trc.isLoggable(1024L))
			Trc.begin1(1024L, (self==null)?null:self.getClass(), traceThis, "get_interface_def:1405");
		// On RemarshalException the whole call is repeated, so the new createRequest can pick up
		// the request parked by invoke.
		ClientRequest request = createRequest(self, "_interface", false);
		try {
			ClientResponse response = invoke(request);
			if (response.isSystemException())
				throw response.getSystemException();
			if (Trc.isLoggable(1024L))
				Trc.complete(1024L, traceThis, "get_interface_def:1418");
			return response.read_Object();
		} catch (RemarshalException e) {
			if (Trc.isLoggable(1024L))
				Trc.warn(e.toString(), traceThis, "get_interface_def:1424");
			return get_interface_def(self);
		}
	}

	/**
	 * Answers locally, without a remote call, when the ID matches the IOR's type ID or any ID the
	 * stub declares; self must be an ObjectImpl.
	 */
	protected final boolean is_a_byRepid(org.omg.CORBA.Object self, String repid_) {
		String[] ids = ((ObjectImpl) self)._ids();
		if (repid_.equals(ior.getTypeId())) {
			return true;
		}
		for (int i = 0; i < ids.length; ++i) {
			if (repid_.equals(ids[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Do an is_a() request.
	 */
	public boolean is_a(org.omg.CORBA.Object self, String repid_) {
		if (Trc.isLoggable(1024L))
			Trc.begin1(1024L, repid_,(self==null)?null:self.getClass(),traceThis, "is_a:1462");
		if (is_a_byRepid(self, repid_)) {
			if (Trc.isLoggable(1024L))
				Trc.complete(1024L,"true",traceThis, "is_a:1469");
			return true;
		}

		// Only IDs the stub does not already know about are sent to the server.
		boolean returnValue = is_a_byServer(self, repid_);
		if (Trc.isLoggable(1024L))
			Trc.complete(1024L,String.valueOf(returnValue),traceThis, "is_a:1475");
		return returnValue;
	}

	/**
	 * The index is the ID's position in the shared list, or -1 if no delegate has asked about it
	 * yet; a hit in this delegate's true or false array answers without a remote call.
	 */
	protected final boolean is_a_byServer(org.omg.CORBA.Object self, String repid_) {
		// --- Cache check --- 
		int index = isACache.indexOf(repid_);
		if (index > -1) {
			for (int i = 0; i < numTrues; i++) {
				if (index == isATrues[i]) {
					if (Trc.isLoggable(16L))
						Trc.info(16L, "cached true", traceThis, "is_a_byServer:1495");
					return true;
				}
			}
			for (int i = 0; i < numFalses; i++) {
				if (index == isAFalses[i]) {
					if (Trc.isLoggable(16L))
						Trc.info(16L, "cached false", traceThis, "is_a_byServer:1503");
					return false;
				}
			}
		} //index > -1

		//--- set up for the remote call ---
		ClientRequest request =
				createRequest(self, "_is_a", false);
		request.write_string(repid_);

		// --- invoke on remote server --- 
		try {
			ClientResponse response = invoke(request);
			if (response.isSystemException())
				throw response.getSystemException();
			// The boolean answer is cached under the ID's index before it is returned, so the same
			// question does not go remote again for this delegate.
			boolean result = response.read_boolean();

			// Cache the results.
			addDestStringToCache(repid_, result, index);
			return result;
		} catch (RemarshalException e) {
			if (Trc.isLoggable(1024L))
				Trc.warn(e.toString(), traceThis, "is_a_byServer:1528");
			// Retrying through is_a repeats the local and cache checks before the remote call is
			// rebuilt.
			return is_a(self, repid_);
		}
	}

	/**
	 * A new ID (index -1) is appended to the shared list under its lock and takes the last
	 * position as its index. A full index array grows by half plus one, for example from 10 slots
	 * to 10 * 3 / 2 + 1 = 16.
	 */
	private void addDestStringToCache(String repid_,
			boolean result,
			int cache_index) {

		// arrays only grow
		if (cache_index == -1) {
			synchronized (isACache) {
				isACache.addElement(repid_);  // updates it's own capacity			
				cache_index = isACache.size() - 1; 
			}
		}

		if (result) {			
			synchronized (syncObjectTrue) {
				if (numTrues == isATrues.length) {
					int[] newArray = new int[(numTrues * 3) / 2 + 1];
					java.lang.System.arraycopy(isATrues, 0, newArray, 0, isATrues.length);
					isATrues = newArray;
				}
				isATrues[numTrues++] = cache_index;
			}				
		} else {

			synchronized (syncObjectFalse) {
				if (numFalses == isAFalses.length) {
					int[] newArray = new int[(numFalses * 3) / 2 + 1];
					java.lang.System.arraycopy(isAFalses, 0, newArray, 0, isAFalses.length);
					isAFalses = newArray;
				}					
				isAFalses[numFalses++] = cache_index;
			}
		}
	}

	/**
	 * Do a non_existent() request.
	 */
	public boolean non_existent(org.omg.CORBA.Object self) {
		// OBJECT_NOT_EXIST and OBJ_ADAPTER both mean true, whether they come back in the reply or
		// are thrown while creating or sending the request; any other system exception is
		// rethrown.
		if (Trc.isLoggable(1024L))
			Trc.begin1(1024L, (self==null)?null:self.getClass(), traceThis, "non_existent:1586");

		try {
			// --- invoke on remote server --- 
			ClientRequest request =
					createRequest(self, "_non_existent",false);
			ClientResponse response = invoke(request);
			if (response.isSystemException()) {
				SystemException exception = response.getSystemException();
				if (exception instanceof OBJECT_NOT_EXIST) {
					if (Trc.isLoggable(1024L))
						Trc.warn(exception.toString(), traceThis, "non_existent:1599");
					return true;
				} else if (exception instanceof OBJ_ADAPTER) {
					// An OBJ_ADAPTER exception is also taken to mean that
					// the object does not exist.
					if (Trc.isLoggable(1024L))
						Trc.warn(exception.toString(), traceThis, "non_existent:1605");
					return true;
				} else {
					Trc.ffdc(exception, traceThis, "non_existent:1609");
					throw exception;
				}
			}
			// Without an exception, the server's boolean reply is the answer.
			boolean answer = response.read_boolean();
			if (Trc.isLoggable(1024L))
				Trc.complete(1024L, String.valueOf(answer), traceThis, "non_existent:1616");
			return answer;
		} catch (RemarshalException e) {
			if (Trc.isLoggable(1024L))
				Trc.warn(e.toString(), traceThis, "non_existent:1621");
			boolean answer = non_existent(self);
			if (Trc.isLoggable(1024L))
				Trc.complete(1024L, String.valueOf(answer), traceThis, "non_existent:1626");
			return answer;
		} catch (SystemException ex) {
			if (ex instanceof OBJECT_NOT_EXIST) {
				if (Trc.isLoggable(1024L))
					Trc.warn(ex.toString(), traceThis, "non_existent:1633");
				return true;
			} else if (ex instanceof OBJ_ADAPTER) {
				// An OBJ_ADAPTER exception is also taken to mean that
				// the object does not exist.
				if (Trc.isLoggable(1024L))
					Trc.warn(ex.toString(), traceThis, "non_existent:1640");
				return true;
			} else {
				Trc.ffdc(ex, traceThis, "non_existent:1644");
				throw ex;
			}
		}
	}

	/**
	 * Initiate the sending of a user request. (Internal)
	 */
	public OutputStream request(org.omg.CORBA.Object self, String operation,
			boolean responseExpected) {
		if (Trc.isLoggable(512L))
			Trc.begin1(512L,operation,(self==null)?null:self.getClass(),traceThis, "request:1680");
		if (Trc.isLoggable(512L))
			Trc.complete(512L,traceThis, "request:1683");
		// The inverse of responseExpected is passed as the flag that createRequest forwards
		// unchanged to the GIOP layer.
		return (OutputStream) createRequest(self, operation, !responseExpected);
	}

	/**
	 * Nothing is done when a reply is released; the signature only satisfies the interface.
	 */
	public final void releaseReply(ClientResponse response,
			String operation, Exception ex)
	throws WrongTransaction, SystemException {}

	/**
	 * Is the Object equivalent to this Object? (Internal).
	 */
	public final boolean is_equivalent(org.omg.CORBA.Object self,
			org.omg.CORBA.Object that) {
		// Two references are equivalent when they share this delegate or when both use this
		// delegate type and their IORs compare equivalent; a DynamicStub is first unwrapped to its
		// real stub.
		if (Trc.isLoggable(1024L))
			Trc.begin2(1024L, (self==null)?null:self.getClass(), (that==null)?null:that.getClass(), traceThis, "is_equivalent:1227");

		// Is the other delegate non-null?
		if (that == null) {	
			if (Trc.isLoggable(1024L))
				Trc.complete(1024L,"false",traceThis, "is_equivalent:1231");
			return false;
		}

		ClientSubcontract otherdelegate;
		if (that instanceof DynamicStub) {
			ObjectImpl stub = ((DynamicStub) that).getStub();
			otherdelegate = (ClientSubcontract) stub._get_delegate();
		} else {
			otherdelegate = (ClientSubcontract) ((ObjectImpl) that)._get_delegate();
		}

		// Is the other delegate the same object?
		if (otherdelegate == this) {	
			if (Trc.isLoggable(1024L))
				Trc.complete(1024L,"true",traceThis, "is_equivalent:1244");
			return true;
		}

		// Is the other delegate non-null and an IIOP subcontract?
		if (otherdelegate instanceof ClientDelegate == false) {	
			if (Trc.isLoggable(1024L))
				Trc.complete(1024L,"false",traceThis, "is_equivalent:1249");
			return false;
		}

		// Do the IORs match?
		boolean equivalent =
				ior.isEquivalent(((com.ibm.CORBA.iiop.ClientSubcontract) otherdelegate).marshal());
		if (Trc.isLoggable(1024L))
			Trc.complete(1024L,String.valueOf(equivalent),traceThis,"is_equivalent:1255");
		return equivalent;
	}

	/**
	 * Return a hash code for this CORBA object. (Internal)
	 */
	public final int hash(org.omg.CORBA.Object self, int maximum) {
		// Derived from the stringified IOR, made non-negative, then reduced into 0..maximum. For
		// example, a string hash of -1234 with maximum 9 gives 1234 % 10 = 4; a negative maximum
		// is treated as 0, so the result is 0.
		int hash = ior.stringify().hashCode();
		if (maximum < 0)
			maximum = 0;
		if (hash < 0)
			hash = -hash;
		return hash % (maximum + 1);
	}

	/**
	 * Return true if this is a local object; this subcontract
	 * always answers false.
	 *
	 * @param self the object that this subcontract represents.
	 */
	public boolean is_local(org.omg.CORBA.Object self) {
		// This delegate always goes through the remote request path, so it never reports a local
		// object.
		if (Trc.isLoggable(512L))
			Trc.begin1(512L,(self==null)?null:self.getClass(),traceThis, "is_local:1706");
		// Always return false.
		if (Trc.isLoggable(512L))
			Trc.complete(512L,"false",traceThis, "is_local:1709");
		return false;
	}

	/**
	 * Indicates whether or not this object is a callback object.
	 */
	public boolean isClientCallback() {
		return false;
	}

	/**
	 * Return the codebase for the given object, if supported.
	 */
	public final String get_codebase(org.omg.CORBA.Object self) {	
		if (Trc.isLoggable(512L))
			Trc.begin1(512L,(self==null)?null:self.getClass(),traceThis,"get_codebase:1737");
		String codebase = null;
		// Before unmarshal there is no IOR, so the codebase is null.
		if (ior != null) {
			codebase = ior.getCodebase();
		}
		if (Trc.isLoggable(512L))
			Trc.complete(512L,codebase,traceThis,"get_codebase:1746");
		return codebase;
	}

	/**
	 * Return a string representation of this object. (Internal)
	 */
	public final String toString() {
		// Returns the stringified IOR, or null before unmarshal; traceThis keeps the default form
		// for tracing.
		if (ior != null) {
			return ior.stringify();
		} else {
			return null;
		}
	}

	/**
	 * Synchronized so concurrent creators send only one locate request: the first clears
	 * needLocateRequest and the rest get back the IOR they passed in. isDirect records whether the
	 * located IOR matched the one asked about.
	 */
	private final synchronized IOR locate(ClientGIOP client, IOR ior) {
		if (needLocateRequest) {
			isDirect = false;
			locatedIOR = client.locate(ior, this);
			isDirect = ior.isEquivalent(locatedIOR);
			needLocateRequest = false;
			return locatedIOR;
		} else {
			return ior;
		}
	}

	/**
	 * The non-plug-in path tries up to requestRetriesCount + 1 times. For example, a count of 2
	 * allows attempts 0, 1 and 2, and a retryable failure on attempt 2 is thrown.
	 */
	private final ClientRequest _createRequest(org.omg.CORBA.Object self,
			IOR ior,
			String operation,
			boolean responseExpected,
			org.omg.CORBA.Request r) {			

		ClientGIOP clientGIOP_ = orb.getClientGIOP();
		for (int i = 0; i <= requestRetriesCount; i++) {			
			try {
				if (needLocateRequest) {
					ior = locate(clientGIOP_, ior);
				}
				return clientGIOP_.createRequest(ior, operation,
						responseExpected, self,
						this, r);
			} catch (RuntimeException ex) {
				// if completed == MAYBE then don't retry
				if (i < requestRetriesCount && exceptionIsRetryable(ex)) {
					if (Trc.isLoggable(1024L))
						Trc.warn(ex.toString(), traceThis, "_createRequest:1802");
					// Before each retry, locate requests are turned back on unless the IOR is
					// known to be direct.
					needLocateRequest = !isDirect && orb.getLocateRequest();
					if (requestRetriesDelay > 0) {
						if (Trc.isLoggable(1024L)) {
							Trc.warn("Sleeping: Delay(" + requestRetriesDelay + ")",
									traceThis, "_createRequest:1809");
						}
						_CDSleep(requestRetriesDelay);
					}
				} else {					
					if (Trc.isLoggable(16L))
						Trc.info(16L, ex, traceThis, "_createRequest:1818");
					throw ex;
				}
			}
		}
		// Not reachable: the loop either returns or throws.
		INTERNAL unableToCreateReq = new INTERNAL("Reached unreachable code: requestRetriesCount=" + requestRetriesCount);
		if (Trc.isLoggable(1024L))
			Trc.warn(unableToCreateReq, traceThis, "_createRequest:1829");
		throw unableToCreateReq;
	}

	/**
	 * Cause of the latest failed attempt in the private createRequest. It is held on the delegate,
	 * not per thread, and is attached to the TRANSIENT thrown when both targets fail.
	 */
	private Throwable initial_Cause = null;

	/**
	 * Takes and removes any request parked by invoke for this thread. For example, if invoke
	 * parked a request with retry count 1 and a forwarded IOR, this call builds a new request for
	 * the forwarded IOR with isRetry true and copies count 1, so the retry limit spans remarshals.
	 */
	public ClientRequest createRequest(org.omg.CORBA.Object target,
	String operation, boolean oneWay, org.omg.CORBA.Request r) {
		if (Trc.isLoggable(1024L))
			Trc.begin2(1024L, (target==null)?null:target.getClass(), operation, traceThis, "createRequest:1121");

		int retryCount = 0;
		IOR retry_ior = locatedIOR;
		boolean isRetry = false;
		ClientRequest request_ = (ClientRequest)threadCache.remove(Thread.currentThread());
		// Is this the second time around?
		if (null != request_) {
			retryCount = request_.getRetryCount();
			retry_ior = request_.getRetryIOR();
			isRetry = true;
		}

		ClientRequest r_ = null;
		r_ = createRequest(target, retry_ior, operation, oneWay, r, isRetry);
		// If the retry target fails, the original ior is tried.
		if (r_ == null) { //failed to createRequest from retry_ior, try again from initial_ior.
			if (Trc.isLoggable(512L))
				Trc.info(512L, "retry with ior ", ior, CLASS, "createRequest:1148");
			r_ =  createRequest(target, ior, operation, oneWay, r, isRetry);
		}
		if (r_ == null){ //fail again with initial_ior, a mandatory initial ior, need to throw TRANSIENT
			// TRANSIENT with COMPLETED_NO tells the caller that nothing reached the server.
			TRANSIENT trn = new TRANSIENT("initial and forwarded IOR inaccessible", 0x4942FE07, CompletionStatus.COMPLETED_NO);
			if (initial_Cause!= null)
				trn.initCause(initial_Cause);                 
			throw trn;
		}

		r_.setRetryCount(retryCount);  // Retry count of request
		if (pmiServer != null) {
        		// Start time for the PMI measurement taken after the send in invoke(Object,
        		// OutputStream).
        		r_.setMarshalStartTime(System.currentTimeMillis());
		}
		if (Trc.isLoggable(1024L))
			Trc.complete(1024L,traceThis,"createRequest:1173");
		return r_;

	}
	
	/**
     *  Create a request for the given IOR; returns null on failure and
     *  remembers the cause.
     */
    private ClientRequest createRequest(org.omg.CORBA.Object self,
        IOR ior, 
        String operation, 
        boolean responseExpected, 
        org.omg.CORBA.Request r,
        boolean isRetry)    {
        ClientRequest req = null;    
        try {
            if (WLMClient != null) {
                req = _createRequest_WLM(self, ior, operation, responseExpected, r, isRetry);
            } else {
                req = _createRequest(self, ior, operation, responseExpected, r);
            }            
        } catch (Exception e) {
            if (Trc.isLoggable(1024L))
                Trc.warn(e.toString(), " for ", ior, CLASS, "createRequest:1073");
            if (e instanceof TRANSIENT){              
                Throwable t = e.getCause();
                if (t != null) {                     
                    initial_Cause = t;                    
                }
            }else{
                initial_Cause = e;
            }
        }          
        return req;
    }

	/**
	 * On a first attempt the plug-in picks the next target, starting from the IOR in piCurrent or
	 * from locatedIOR, and the choice is stored in piCurrent. On a remarshal the stored IOR is
	 * reused, with the passed ior as fallback. Creation failures then loop through the plug-in
	 * until it gives a working target or returns null.
	 */
	private final ClientRequest _createRequest_WLM(org.omg.CORBA.Object self,
			IOR ior,
			String operation,
			boolean responseExpected,
			org.omg.CORBA.Request r,
			boolean isRetry) {

		if (Trc.isLoggable(1024L))
			Trc.begin2(1024L, "operation=", operation, "targetIOR=", ior.stringify(), CLASS, "_createRequest_WLM:1842");

		IOR workload_ior;
		ClientRequest ret = null;
		ClientGIOP clientGIOP_ = orb.getClientGIOP();
		workload_ior = piCurrent.getIOR(this);
		// if this is not the second time around (exception), or
		// if IOR not forwarded with a LOCATION_FORWARD,  get the next target from the WorkLoadPlugin...
		if (!isRetry) {
			workload_ior = (workload_ior != null) ? WLMClient.getNextTarget(this, workload_ior) :
				WLMClient.getNextTarget(this, locatedIOR);
			piCurrent.setIOR(this, workload_ior);
		}

		if (workload_ior == null) {
			workload_ior = ior;
		}

		int state = REQUEST;
		SystemException ex = null;

		while (state != END) {				
			final int oldState = state;
			IOR oldwIOR = workload_ior;			
			try {
				switch (oldState) {
				case REQUEST:
					ret = clientGIOP_.createRequest(workload_ior, operation,
							responseExpected, self,
							this, r);
					ex = null;
					state = END;
					break;

				case HANDLE_EXCEPTION:
					// Cleared before the call, so if handleRemoteException itself throws, the
					// catch sees null and ends the loop with the plug-in's exception.
					workload_ior = null;

					workload_ior = WLMClient.handleRemoteException(this, oldwIOR, ex);

					if (workload_ior == null) {
						state = END;
						continue;
					} //not retrying
					else {
						// A replacement target may need its own locate request, and the located
						// IOR then becomes the target stored in piCurrent.
						needLocateRequest = !isDirect && orb.getLocateRequest();
						if (needLocateRequest) {
							locatedIOR =  locate(clientGIOP_, workload_ior);
							workload_ior = locatedIOR;
						}
						piCurrent.setIOR(this, workload_ior);
						state = REQUEST;
					}
				}
			} catch (SystemException se) {
				ex = se;
				if (oldState == HANDLE_EXCEPTION && workload_ior == null) {
					// WLM decided to terminate.
					// Throw this exception.
					state = END;
				} else {
					state = HANDLE_EXCEPTION;
				}
			}

		} //while (state != END)
		// When the loop ends without a request, the last system exception is thrown, whether it
		// was raised by creation or by the plug-in.
		if (ret == null && ex != null) {
			throw ex;
		}
		if (Trc.isLoggable(1024L))
			Trc.complete(1024L, "operation=", operation, CLASS, "_createRequest_WLM:1915");
		return ret;
	}

	// Simple thread sleep.
	private void _CDSleep(int delay) {
		// An interrupt ends the wait early and is only traced.
		try {
			Thread.sleep(delay);                 
		} catch (InterruptedException e) {
			if (Trc.isLoggable(16L))
				Trc.info(16L,"Interrupted Sleep", e.toString(), traceThis, "_CDSleep:1933");
		}
	}

	private void setDetailMessage(final Throwable t, final String newMessage) {
		// Writes Throwable's private detailMessage field inside a privileged block and then
		// restores the field's previous accessibility; any failure is only logged and leaves the
		// message unchanged.
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				try {
					Field declaredField =
							Throwable.class.getDeclaredField("detailMessage");
					boolean accessible = declaredField.isAccessible();
					declaredField.setAccessible(true);
					declaredField.set(t, newMessage);
					declaredField.setAccessible(accessible);
				} catch (Exception e) {
					Trc.ffdc("Caught Exception ", e, traceThis, "setDetailMessage:858");
				}
				return null;
			}
		});
	}

	/**
	 * Runs only when client interceptors are registered. The current exception is the pending
	 * throwable or the reply's system exception; a user-exception reply is represented by a
	 * placeholder UserException, which is never rethrown here. If an interception point throws,
	 * that throwable replaces the current one and the loop runs again so the exception points see
	 * it.
	 */
	private void intercept(ClientRequest request, ClientResponse reply, Throwable pendingException) throws ForwardRequest {
		InterceptorManager im = orb.getInterceptorManager();

		if (im.haveClientInterceptors()) {
			ClientRequestInfoImpl ri = ((ClientRequestImpl) request).getClientRequestInfo();
			ri.setReply(reply);

			Throwable current = pendingException;

			while (true) {
				if (current == null && reply != null) {
					if (reply.isSystemException()) {
						current = reply.getSystemException();
					} else if (reply.isUserException()) {
						current = new UserException() {
						};
					}
				}
				try {
					// The exception that was caught while invoking the interceptors should be informed to the 
					// exception interception point of the interception mechanism
					if (current != null) {
						// ForwardRequest and location-forward replies go to receive_other, as does
						// a one-way call; other exceptions go to receive_exception and a normal
						// reply to receive_reply.
						if (current instanceof ForwardRequest) {
							ri.setLocationForward(((ForwardRequest) current).forward);
							im.iterateReceiveOther(ri);
						} else {
							ri.setException(current);
							im.iterateReceiveException(ri);
						}
					} else {
						if (reply != null && reply.isLocationForward()) {

							ri.setLocationForward(null);
							im.iterateReceiveOther(ri);
						} else if (request.isOneWay()) {

							im.iterateReceiveOther(ri);
						} else {
							im.iterateReceiveReply(ri);
						}
					}

					break;
				} catch (Throwable t) {
					// A system exception thrown by an interceptor inherits the completion status
					// of the system exception it replaces, or COMPLETED_YES when it replaces a
					// user exception, since a user exception means the server ran the call.
					if (current != null && t instanceof SystemException) {
						if (current instanceof SystemException) {
							((SystemException) t).completed = ((SystemException) current).completed;
						} else if (current instanceof UserException) {
							((SystemException) t).completed = CompletionStatus.COMPLETED_YES;
						}

					}
					current = t;
					// Need to escape in case of location forward
					pendingException = t;
				}
			}
		}

		// Were we originally invoked with an exception?  If so, re-throw it.
		if (pendingException != null) {
			// Rethrown after the interceptors have run, so invoke sees either the original failure
			// or the one the interceptors substituted.
			if (pendingException instanceof RuntimeException) {
				// catches SystemExceptions as well as RuntimeExceptions
				// Don't set minor and completed fields as we were not the ones that handled the exception
				throw (RuntimeException) pendingException;
			}
			// Rethrow a ForwardRequest as it is.
			else if (pendingException instanceof ForwardRequest) {
				throw (ForwardRequest) pendingException;
			} else {
				Trc.ffdc(pendingException.toString(), pendingException, traceThis, "intercept:947");            	
				throw new UNKNOWN("Unexpected exception found while rethrowing pending exception after processing client-side response interceptor: " + pendingException.getMessage(),
						0x4942FEA3, CompletionStatus.COMPLETED_MAYBE);
			}
		}
	}

	public final void consumeServiceContexts(ClientResponse response) {
		// The casts assume the response is an IIOPInputStream; with the channel framework and a
		// connection, the contexts are left alone here.
		ServiceContext[] serviceContexts = response.getServiceContextList();

		Connection connection = ((IIOPInputStream)response).getConnection();
		// With the channel framework the service contexts are consumed elsewhere.
		if ((connection != null) && orb.useChannelFramework()) {
			return;
		} 

		// For each ServiceContext, determine if we can handle it.
		for (int i = 0; i < serviceContexts.length; i++) {

			switch (serviceContexts[i].getId()) {
			// The sending-context runtime data is stored on the connection as raw bytes.
			case org.omg.IOP.SendingContextRunTime.value:
				byte[] context_data = serviceContexts[i].getContextData();
				if (connection != null) {
					connection.setCodeBaseRefByteArray(context_data);
				}
				break;
			case 0x49424D12 :   // partner version
                // The partner version context is an encapsulation: an endian flag, an unsigned
                // short encoding version, then an unsigned long packing the partner's major and
                // minor version. A packed value of 0 is recorded as the ORB11 major with minor 0;
                // without a connection the values are read and discarded.
                byte[] serviceContextData = serviceContexts[i].getContextData();
                CDRInputStream contextInput =
                        orb.newInputStream(serviceContextData,
                                serviceContextData.length);
                contextInput.consumeEndian();
                short encodingVersion = contextInput.read_ushort();
                int maxStreamPacked = contextInput.read_ulong();

                short major = PartnerVersionUtil.unpackMajor(maxStreamPacked);
                short minor = PartnerVersionUtil.unpackMinor(maxStreamPacked);

                if (connection != null) {
                    if (maxStreamPacked == 0) {
                        connection.setPartnerVersion(PartnerVersionUtil.getORB11(), (short) 0, encodingVersion);
                    } else {
                        connection.setPartnerVersion(major, minor, encodingVersion);
                    }
                }
                break;
			}
		}
	}

	/**
	 * Same as the four-argument form, with no DII request attached.
	 */
	public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean oneWay) {
		return createRequest(self, operation, oneWay, null);
	}

	/**
	 * True only for COMM_FAILURE, TRANSIENT or NO_RESOURCES marked COMPLETED_NO. For example, a
	 * TRANSIENT marked COMPLETED_MAYBE is not retried, because the server may already have run the
	 * call.
	 */
	private static boolean exceptionIsRetryable(RuntimeException ex) {
		//only SystemExceptions can be completed
		return ex instanceof SystemException &&
				((SystemException)ex).completed == CompletionStatus.COMPLETED_NO &&
				(ex instanceof COMM_FAILURE
						|| ex instanceof TRANSIENT
						|| ex instanceof NO_RESOURCES
						);
	}
}
