/*
 * Implements the UtilDelegate service behind javax.rmi.CORBA.Util. It maps CORBA system exceptions
 * to RMI exceptions, writes and reads values as CORBA anys, remote objects and abstract
 * interfaces, keeps a registry of exported servants and their ties, looks up codebases and loads
 * classes, checks whether stubs are local, and copies arguments. Ties live in the static identity
 * map exportedServants, guarded by per-target lock objects. A separate count, guarded by the class
 * lock, starts the KeepAlive thread on its first increment and stops it when it returns to zero.
 * So every unexportObject must follow a registerTarget. The constructor records the instance so
 * the static doPassByReference can reach passByReference.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.ClassCache;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.LoaderRetriever;
import com.ibm.rmi.util.LoaderRetrieverFactory;
import com.ibm.rmi.util.MPIdentityHashMap;
import com.ibm.rmi.util.ProxyUtil;
import com.ibm.rmi.util.Utility;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.MarshalException;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.management.remote.rmi.RMIConnector;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.UnknownException;

public class UtilDelegateImpl implements UtilDelegate {

    /**
     * Each construction overwrites the static utilDelegate, so doPassByReference always consults
     * the most recently created instance; before any instance exists it answers false.
     */
    public UtilDelegateImpl() {
        utilDelegate = this;
    }

    /**
     * Passed as the class-name argument to the trace and ffdc calls throughout.
     */
    private static final String CLASS = UtilDelegateImpl.class.getName();

    /**
     * The KeepAlive thread.
     */
    private static KeepAlive keepAlive = null;
    
    /**
     * All exported servants.
     */
    private static MPIdentityHashMap exportedServants = new MPIdentityHashMap(31);
    
    /**
     * Number of appearances of obejcts in the exportedServants map.
     * If this number is greater than zero, then the KeepAlive thread should be running.
     */
    private static int exportedServantsCount = 0;

    /**
     * Cache of codebases per class, backed by a weak map.
     */
    private static final Cache codeBaseCache = CacheFactories.PLAIN.create(MapFactories.WEAK);

    /**
     * Indicates a <code>null</code> value in the <code>codeBaseCache</code>
     */
    private static final String NULL_VALUE = "NULL_VALUE";

    /**
     * Placeholder class used when the JMX stub class cannot be looked up.
     */
    private static final Class JMX_CLASSLOADER_HACK_UNAVAILABLE = new Object(){}.getClass();
    
    /**
     * Stub class of the JMX RMIConnector.
     * isLocal never triggers _is_local() for stubs of this class.
     */
    private static final Class JMX_CLASSLOADER_HACK = (Class) AccessController.doPrivileged(
       new PrivilegedAction() {
          // Reads the private static field proxyStubClass of RMIConnector reflectively.
          // setAccessible is required because the field is not public, and the read runs inside
          // doPrivileged so the check applies to this code's own permissions.
          public Object run() {
             try {
                java.lang.reflect.Field field = RMIConnector.class.getDeclaredField("proxyStubClass");
                field.setAccessible(true);
                return field.get(null);
             } catch(Exception ex) {
                // On any failure (missing field, refused access) the exception is recorded and the
                // placeholder is returned. The placeholder extends Object directly and can never
                // be a stub's class, so isLocal then calls _is_local for every stub.
                Trc.ffdc(ex, CLASS, "static initializer");
                return JMX_CLASSLOADER_HACK_UNAVAILABLE;
             }
          }
       });

    
    // Methods from UtilDelegate
      
  // --- UtilDelegate ---
       
    /**
     * This method will remain UN-OVERRIDABLE. If it needs heavy tracing the same can be done in 
     * a sub-method which this method can call.
     */
    public final RemoteException mapSystemException(SystemException ex) {

        // First step will be to quickly check if we are looking at an
        // unknown system exception, which wraps the original throwable.
        // This case will be dealt with pretty quickly.
        if (ex instanceof UnknownException) {

            // An UnknownException carries the server's original throwable, which is mapped by
            // kind: Error to ServerError, RemoteException to ServerException, RuntimeException
            // rethrown, other Exception to UnexpectedException, and anything else to a plain
            // RemoteException.
            RemoteException rex;
            java.lang.Throwable origEx = ((UnknownException) ex).originalEx;

            if (origEx instanceof Error) {
                rex = new java.rmi.ServerError("Error occurred in server thread", (Error) origEx);
            } else if (origEx instanceof RemoteException) {
                rex = new java.rmi.ServerException("RemoteException occurred in server thread", (Exception) origEx);
            } else if (origEx instanceof RuntimeException) {
                // Refilling the stack trace makes it record this rethrow point in the current
                // thread; the RuntimeException then propagates instead of any RemoteException
                // being returned.
                origEx.fillInStackTrace();
                throw (RuntimeException) origEx;
            } else if (origEx instanceof Exception) {
                rex = new java.rmi.UnexpectedException("Exception occurred in server thread", (Exception) origEx);
            } else {
                rex = new java.rmi.RemoteException("Throwable occurred in server thread", origEx);
            }

            return rex;
        }

        // The message is the simple class name, the minor code in hex and the completion status.
        // For example, a MARSHAL with minor 255 and COMPLETED_MAYBE yields "CORBA MARSHAL 0xff
        // Maybe". A negative minor prints as eight hex digits in two's complement.
        String n = ex.getClass().getName();
        String repId = n.substring(n.lastIndexOf('.') + 1); // cut off package prefix
        String s = null; // temporary string
        // COMPLETED_MAYBE and any unexpected value both fall into the default branch.
        switch (ex.completed.value()) {
            case 1: // COMPLETED_NO
                s = "No";
                break;
            case 0: // COMPLETED_YES
                s = "Yes";
                break;
            default:
                s = "Maybe";
                break;
        }
        String message = "CORBA " + repId + " 0x" + Integer.toHexString(ex.minor) + " " + s;

        RemoteException ret = null;

        // COMM_FAILURE and MARSHAL both become MarshalException with the CORBA exception as cause.
        // INV_OBJREF and OBJECT_NOT_EXIST become NoSuchObjectException.
        if (ex instanceof COMM_FAILURE) {
            ret = new MarshalException(message, ex);
        } else if (ex instanceof INV_OBJREF) {
            // NoSuchObjectException has no cause constructor, so detail is assigned afterwards;
            // RemoteException.getCause returns detail, which keeps the CORBA exception reachable.
            ret = new java.rmi.NoSuchObjectException(message);
            ret.detail = ex;
        } else if (ex instanceof NO_PERMISSION) {
            ret = new java.rmi.AccessException(message, ex);
        } else if (ex instanceof MARSHAL) {
            ret = new MarshalException(message, ex);
        } else if (ex instanceof OBJECT_NOT_EXIST) {
            ret = new java.rmi.NoSuchObjectException(message);
            ret.detail = ex;
        } else if (ex instanceof TRANSACTION_REQUIRED) {
            // The javax.transaction exceptions take only a message, so detail is set the same way.
            ret = new javax.transaction.TransactionRequiredException(message);
            ret.detail = ex;
        } else if (ex instanceof TRANSACTION_ROLLEDBACK) {
            ret = new javax.transaction.TransactionRolledbackException(message);
            ret.detail = ex;
        } else if (ex instanceof INVALID_TRANSACTION) {
            ret = new javax.transaction.InvalidTransactionException(message);
            ret.detail = ex;
        } else if (ex instanceof BAD_PARAM) {
            java.io.NotSerializableException nse = null;
            Exception e = ex;
            // Only BAD_PARAM with this one minor code gets a NotSerializableException, built from
            // the CORBA message, as the cause. Every other BAD_PARAM keeps the CORBA exception as
            // cause.
            if (ex.minor == 1330446342) {
                nse = new java.io.NotSerializableException(ex.getMessage());
                e = nse;
            }
            ret = new MarshalException(message, e);
        } else {
            // At this point, we have a system exception which will look funny
            // over RMI (CORBA::UNKNOWN, CORBA::BAD_OPERATION, etc.).
            // Since this is the case, we need to take a closer look at
            // the exception minor code.
            try {
                // Remaining types go to the overridable hook. Any Throwable it throws is logged
                // and dropped, leaving ret null. ThreadDeath is the exception: it is rethrown so a
                // stopped thread still terminates.
                ret = mapSystemExceptionExtra(message, ex);
            } catch (Throwable t) {
                // catch any error we might get
                if (t instanceof ThreadDeath) throw (ThreadDeath) t;
                else if (t instanceof Exception) Trc.ffdc((Exception) t,CLASS,"mapSystemException:316");
                else Trc.ffdc(t.getMessage(), t,CLASS,"mapSystemException:318");
            }

            // Without a hook result a generic RemoteException is built. Otherwise detail is
            // overwritten with ex, replacing any cause the hook had set.
            if (ret == null) {
                // we could not find a more specific exception.
                ret = new java.rmi.RemoteException(message, ex);
            } else {
                ret.detail = ex;
            }
        }

        return ret;
    }

    /**
     * Act on proprietary minor codes.
     */
    protected RemoteException mapSystemExceptionExtra(String message, SystemException ex) {
        // The base hook always returns null, so here every unmatched type ends up as a plain
        // RemoteException; subclasses override it to map specific minor codes.
        RemoteException ret = null;

        // Use this area for overridable extensions...
        
        return ret;
    }

    /**
     * This method will be used for the object marshalling for streams which are not CDR and thus do not have the writAny optimization.
     */
    public final void writeAny(org.omg.CORBA.portable.OutputStream stream, java.lang.Object value) {
        // CDR streams use their own optimized any path; any other stream gets a generic Any built
        // from the connected value.
        if (stream instanceof com.ibm.rmi.iiop.CDROutputStream) {
            ((com.ibm.rmi.iiop.CDROutputStream) stream).writeAnyOpt(value);
        } else {

            org.omg.CORBA.ORB orb = stream.orb();
            org.omg.CORBA.Any any = orb.create_any();
            // autoConnect may replace the value, for instance with a connected object reference;
            // the branches test the replacement, not the original. A null result produces an Any
            // carrying only a primitive TypeCode and no inserted value.
            java.lang.Object connected = Utility.autoConnect(value, orb, false);
            if (connected == null) {
                any.type(TypeCodeImpl.get_primitive_tc(32));
            } else if (connected instanceof org.omg.CORBA.Object) {
                any.insert_Object((org.omg.CORBA.Object) connected);
            } else if (connected instanceof java.io.Serializable) {
                // Objects that are neither CORBA objects nor Serializable are reported through
                // throwNotSerializableForCorba, using the original value's class name.
                any.insert_Value((java.io.Serializable) connected);
            } else {
                // Value does not implement serializable
                Utility.throwNotSerializableForCorba(value.getClass().getName());
            }

            // put the Any in the stream
            stream.write_any(any);
        }
    }

    /**
     * This method will be used for the object unmarshalling for streams which are not CDR and thus do not have the readAny optimization.
     */
    public final Object readAny(InputStream stream) {
        // The counterpart of writeAny: CDR readers use their optimized path.
        if (stream instanceof CDRReader) {
            return ((CDRReader) stream).readAnyOpt();
        } else {
            org.omg.CORBA.Any any = stream.read_any();
            // Object references are extracted as CORBA objects; every other kind of any is
            // extracted as a value.
            if (any.type().kind().value() == 14) // tk_objref
                return any.extract_Object();
            else
                return any.extract_Value();
        }
    }

    /**
     * After autoConnect, the result is cast to org.omg.CORBA.Object, so anything that does not
     * connect to a CORBA object fails here with ClassCastException.
     */
    public void writeRemoteObject(org.omg.CORBA.portable.OutputStream outputStream, java.lang.Object arg) {

        // Trace begin and complete are each emitted only when this trace level is enabled.
        if (Trc.isLoggable(1024L)) Trc.begin1(1024L, arg,CLASS,"writeRemoteObject:440");

        // Make sure arg is connected ...
        arg = Utility.autoConnect(arg, outputStream.orb(), false);

        // Now write it...
        outputStream.write_Object((org.omg.CORBA.Object) arg);

        if (Trc.isLoggable(1024L)) Trc.complete(1024L, arg,CLASS,"writeRemoteObject:446");
    }

    public final void writeAbstractObject(org.omg.CORBA.portable.OutputStream outputStream, java.lang.Object obj) {

        // Unlike writeRemoteObject, an INV_OBJREF from autoConnect is only traced. obj keeps its
        // original value, so a plain value object is still written as an abstract interface. The
        // stream must be a CORBA_2_3 OutputStream for the cast below.
        try {
            obj = Utility.autoConnect(obj, outputStream.orb(), false);
        } catch (org.omg.CORBA.INV_OBJREF inv) {
            if(Trc.isLoggable(1024L))Trc.info(1024L, "write object is not an exported RMI/IDL implementation",CLASS,"writeAbstractObject:468");
        }

        ((org.omg.CORBA_2_3.portable.OutputStream) outputStream).write_abstract_interface(obj);
    }

    public final void registerTarget(javax.rmi.CORBA.Tie tie, java.rmi.Remote target) {
        if (Trc.isLoggable(1024L)) Trc.begin2(1024L, Trc.clz(tie), Trc.clz(target),CLASS,"registerTarget:486");

        // The map's per-target lock object serializes work on the same target without one global
        // lock. The first tie registered for a target wins: a later tie is neither bound to the
        // target nor stored. The count below still rises on every call, including repeats.
        synchronized (exportedServants.getLockObject(target)) {
            if (exportedServants.get(target) != null) {
                // Target already registered; Don't set it
            }
            else {
                tie.setTarget(target);
                exportedServants.put(target, tie);
            }
        }
        // Increment the keep alive count, maybe starting the thread ...
        incrementExportedServantsCount();

        if (Trc.isLoggable(1024L)) Trc.complete(1024L,CLASS,"registerTarget:498");
    }


  /**
   * NULL_VALUE lets the codebase cache hold a null codebase, so a stored null can be told apart
   * from an entry that has not been filled yet.
   */
  private static final Object valueToStoredValue(Object value) {
     return (value == null)? NULL_VALUE : value;
  }

  /**
   * Compared by identity, so only the NULL_VALUE constant itself is turned back into null.
   */
  private static final Object storedValueToValue(Object value) {
     return (value == NULL_VALUE)? null : value;
  }

    public final void unexportObject(java.rmi.Remote target) throws java.rmi.NoSuchObjectException {

        if (Trc.isLoggable(1024L)) Trc.begin1(1024L,  target == null ? null : target.getClass(),CLASS,"unexportObject:521");

        // Removal and deactivation happen under the target's lock. Because tie is assigned before
        // deactivate, a listed CORBA exception thrown by deactivate is traced and the servant
        // still counts as unexported.
        Tie tie = null;
        try {
           synchronized (exportedServants.getLockObject(target)) {
                tie = (Tie) (exportedServants.remove(target));
                if (tie != null)
                    tie.deactivate();
            }
        } catch (BAD_OPERATION bo) {
            if(Trc.isLoggable(1024L))Trc.warn(bo,CLASS,"unexportObject:533");
        } catch (BAD_INV_ORDER biv) {
            if(Trc.isLoggable(1024L))Trc.warn(biv,CLASS,"unexportObject:537");
        } catch (OBJ_ADAPTER oa) {
            if(Trc.isLoggable(1024L))Trc.warn( oa,CLASS,"unexportObject:541");
        } catch (OBJECT_NOT_EXIST one) {
            if(Trc.isLoggable(1024L))Trc.warn(one,CLASS,"unexportObject:545");
        }

        // No tie means the target was never registered or was already removed. The count is left
        // unchanged and NoSuchObjectException is thrown.
        if (tie == null) {
            String msg = "Tried to unexport an non-exported object: " + 
                    target.getClass() + "@" +  System.identityHashCode(target) ;
            Trc.ffdc(msg,CLASS,"unexportObject:550");
            throw new java.rmi.NoSuchObjectException(msg);
        }

        decrementExportedServantsCount();

        if (Trc.isLoggable(1024L)) Trc.complete(1024L,CLASS,"unexportObject:556");
    }

    /**
     * The class lock makes the count change and the thread start or stop one step. Example: two
     * registrations bring the count to 2. The first unexport leaves 1 and the thread keeps
     * running; the second reaches 0 and stops it.
     */
    private void incrementExportedServantsCount() {
        synchronized (UtilDelegateImpl.class) {
            exportedServantsCount++;
            if( exportedServantsCount == 1 ){
                 startKeepAliveThread();
            }
        }
    }

    private void decrementExportedServantsCount() {
        synchronized (UtilDelegateImpl.class) {
            exportedServantsCount--;
            if( exportedServantsCount == 0 ){
                stopKeepAliveThread();
            }
        }
    }
    
  // --- UtilDelegate ---

    public Tie getTie(java.rmi.Remote server) {
        // Returns null for a server that was never registered or has been unexported.
        synchronized ( exportedServants.getLockObject( server ) ) {
            return (Tie) exportedServants.get(server);
        }
    }

  // --- UtilDelegate ---

    public final ValueHandler createValueHandler() {
        // Every call obtains its handler from ValueHandlerPool rather than from a cached instance.
        return ValueHandlerPool.createValueHandler();
    }

  // --- UtilDelegate ---

    public String getCodebase(Class clz) {
       // A null class skips the cache and yields null. When the cache hands back a FutureEntry,
       // the codebase is resolved while holding its monitor, so concurrent callers for one class
       // wait instead of each calling JDKBridge.getCodebase. The stored sentinel is mapped back to
       // null before returning.
       Object value = null;
       if(clz != null ){
          value = codeBaseCache.get(clz);
          if(value instanceof Cache.FutureEntry) {
            Cache.FutureEntry fe = (Cache.FutureEntry)value;
            synchronized (fe) {
              value = fe.get();
              if(value == null) {
                 value = fe.get(valueToStoredValue(JDKBridge.getCodebase(clz)));
              }
            }
          }
          value = storedValueToValue(value);
       }
       if (Trc.isLoggable(512L)) Trc.info(512L, "codebase for ", clz, ": ", value,CLASS,"getCodebase:631");
       return (String) value;
    }



  // --- UtilDelegate ---

    public Class loadClass(String className, String remoteCodebase, ClassLoader loader ) throws ClassNotFoundException {
        if (Trc.isLoggable(512L))  Trc.begin2(512L, className, remoteCodebase,CLASS,"loadClass:653");
        // Lookup order: the latest user-defined loader, then the remote codebase (passed as null
        // when JDKBridge.useCodebaseOnly is set), then the caller's loader if one was given. If
        // all three miss, ClassNotFoundException is thrown.
        Class result = ClassCache.get(className, latestUserDefinedLoader() );
        if (result == null) {
            result = ClassCache.get(className, JDKBridge.useCodebaseOnly() ? null : remoteCodebase);
            if (result == null && null != loader ) {
                result = ClassCache.get(className,loader);
            }
            
            if ( result == null ) {
                throw new ClassNotFoundException(className);
            }
        }
        if (Trc.isLoggable(512L))  Trc.complete(512L, result,CLASS,"loadClass:670");
        return result;
    }

    
    // Utility methods.
    
    /**
     * Loader retreiver.
     */
    private static final LoaderRetriever latestLoaderRetriever = AccessController
            .doPrivileged(LoaderRetrieverFactory.ACCESS_ACTION).getLatest();


    /**
     * Returns the true latest thread or stack loader, when set.
     * 
     * @see javax.rmi.CORBA.Util#loadClass(String,String,ClassLoader)
     */
    private static ClassLoader latestUserDefinedLoader() {
        // The retriever is obtained once, at class initialization under doPrivileged, and queried
        // on each call.
        return latestLoaderRetriever.getUserDefinedLoader();
    }

    
    // Secondary methods.
    
  // --- UtilDelegate ---

    public final boolean isLocal(Stub stub) throws RemoteException {
      if(Trc.isLoggable(512L))Trc.begin1(512L, stub == null?null:stub.getClass(),CLASS,"isLocal:701");
      try {
         // Only stubs whose exact class is the JMX proxy stub class are reported as non-local
         // without calling _is_local; subclasses are not matched.
         if(stub.getClass() == JMX_CLASSLOADER_HACK) {
           if(Trc.isLoggable(512L))Trc.complete(512L, "Disabling local stub for jmx hack",CLASS,"isLocal:707");
           return false;
         } else {
           boolean result = stub._is_local();
           if(Trc.isLoggable(512L))Trc.complete(512L, String.valueOf(result),CLASS,"isLocal:714");
            return result;
           
         }
      } catch (SystemException ex) {
         // A SystemException from _is_local is recorded and converted through the static Util
         // facade, which uses the installed delegate.
         Trc.ffdc(ex, CLASS, "isLocal:719");
         throw Util.mapSystemException(ex);
      }
    }

  // --- UtilDelegate ---

    public final java.rmi.RemoteException wrapException(java.lang.Throwable ex) {
       // SystemExceptions, including UnknownException, go through mapSystemException. Unlike that
       // method's UnknownException branch, a RuntimeException is rethrown without refilling its
       // stack. Any other throwable becomes an UnexpectedException whose message is ex.toString(),
       // with no cause attached.
       RemoteException rex;
       if (ex instanceof SystemException) {
          rex = mapSystemException((SystemException) ex);
       } else if (ex instanceof  java.lang.Error) {
          rex = new java.rmi.ServerError("Error occurred in server thread", (Error) ex);
       } else if (ex instanceof java.rmi.RemoteException) {
          rex = new java.rmi.ServerException("RemoteException occurred in server thread", (Exception) ex);
       } else if (ex instanceof java.lang.RuntimeException) {
          throw (RuntimeException) ex;
       } else {
          rex = new java.rmi.UnexpectedException(ex.toString());
       }
       return rex;
    }
    
    /**
     * Check for copy by proxy semantics.
     */
    private boolean isCopyByProxy (org.omg.CORBA.ORB orb)
    {
        // True only for this library's ORB when it has a proxy servant invocation whose
        // typeMismatch flag is set; any other ORB yields false.
        boolean proxy = false;
        if (orb instanceof com.ibm.rmi.corba.ORB) {
            ServantObject x = ((com.ibm.rmi.corba.ORB)orb).getProxyServantInvoke();
            if (x != null)
                proxy = x.typeMismatch;
        }
        return proxy;
    }

    /**
     * This should also be honored...
     */
    public final java.lang.Object[] copyObjects(java.lang.Object[] objects, org.omg.CORBA.ORB orb) throws java.rmi.RemoteException {
      if (Trc.isLoggable(512L)) Trc.begin(512L,CLASS,"copyObjects:790");
         // A null array or null ORB fails immediately. Under copy-by-proxy the same array is
         // returned, so the caller works on the original objects; otherwise ProxyUtil makes the
         // copies.
         if(objects == null || orb == null) {
           throw new NullPointerException("Null reference encountered in copyObjects (1)");
         }
         java.lang.Object[] copies;
         if (!isCopyByProxy (orb))
             copies = ProxyUtil.copyObjects(objects, orb, null, null, null);
         else
             copies = objects;
         if (Trc.isLoggable(512L)) Trc.complete(512L,CLASS,"copyObjects:802");
       return copies;
    }


    public final java.lang.Object copyObject(java.lang.Object obj, org.omg.CORBA.ORB orb) throws java.rmi.RemoteException {
      if (Trc.isLoggable(512L))Trc.begin1(512L, obj == null?null:obj.getClass(),CLASS,"copyObject:826");

      // Only the ORB is checked here; a null obj is handed on to ProxyUtil or returned unchanged.
      if(orb == null) {
        throw new NullPointerException("Null reference encountered in copyObjects (2)");
      }
       java.lang.Object copy;
       if (!isCopyByProxy (orb))
           copy = ProxyUtil.copyObject(obj, orb, null, null);
       else
           copy = obj;
       if (Trc.isLoggable(512L)) Trc.complete(512L,CLASS,"copyObject:838");
      return copy;
    }
    
    
    // Tertiary methods.
    
    /**
     * Determines whether object should be passed by reference.
     */
    protected boolean passByReference(Object obj, org.omg.CORBA.ORB orb) {
      // Only this library's ORB can request no local copies; any other ORB answers false.
      if(orb instanceof com.ibm.rmi.corba.ORB) {
        return ((com.ibm.rmi.corba.ORB)orb).noLocalCopies();
      } else {
        return false;
      }
    }

    /**
     * Starts the KeepAlive thread.
     */
    protected void startKeepAliveThread() {
        // keepAlive is static, and within this class it is reached only under the class lock taken
        // by the count methods. The thread is created inside doPrivileged so its construction runs
        // with this code's permissions.
        if( keepAlive == null ) {
            keepAlive = (KeepAlive) AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        return new KeepAlive(); }
          });
            keepAlive.start();
        } else {
            // A second start request only records an ffdc; no second thread is created.
            Trc.ffdc("Keep alive thread already (unexpectedly) active",CLASS,"startKeepAliveThread:893");
        }
    }



    /**
     * Stops the KeepAlive thread.
     */
    protected void stopKeepAliveThread() {
        // After quit, the field is cleared so that the next time the count goes from zero to one a
        // new thread is created.
        if( keepAlive == null ){
            Trc.ffdc("No active keep alive thread found",CLASS,"stopKeepAliveThread:907");
        } else {
            // Ask the KeepAlive thread to stop itself.
            keepAlive.quit();
            keepAlive = null;
        }
    }

    
    // Exports that use this.
    
    /**
     * Last created delegate, used by the static doPassByReference.
     */
    private static UtilDelegateImpl utilDelegate = null;
    /**
     * Lets static callers reach the overridable passByReference through the last constructed
     * instance.
     */
    public static boolean doPassByReference(Object obj, org.omg.CORBA.ORB orb) {
      if(utilDelegate != null) {
        return utilDelegate.passByReference(obj, orb);
      } else {
        return false;
      }
    }

    
  // --- Diagnostics

    /**
     * Lists the currently exported servants.
     */
    public String getExportedServantsListing() {
        // The listing is the map's own toString output after a fixed prefix.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.print("Currently exported servants map:");
        pw.print(exportedServants.toString());
        return sw.toString();
    }

}
