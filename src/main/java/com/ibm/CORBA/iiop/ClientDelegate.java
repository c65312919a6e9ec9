/*
 * Client-side CORBA delegate that runs a call directly on a servant in the same ORB when one is
 * registered for the object key, and falls back to the inherited remote path otherwise. is_local
 * looks the servant up through the subcontract registry. servant_preinvoke then reserves the
 * servant by raising its request count, runs local interceptors and may wrap it in a dynamic
 * proxy. servant_postinvoke undoes each step. Every non-null result of servant_preinvoke must be
 * handed back to servant_postinvoke so the count reaches zero and an unexported tie can be
 * detached. The delegate itself is the InvocationHandler of those proxies.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.rmi.corba.GetInterface;
import com.ibm.rmi.corba.IsA;
import com.ibm.rmi.corba.NonExistent;
import com.ibm.rmi.corba.ProxyStub;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.pi.LocalRequest;
import com.ibm.rmi.util.ProxyUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.PortableInterceptor.ForwardRequest;

public class ClientDelegate extends com.ibm.rmi.corba.ClientDelegate implements InvocationHandler {
  /**
   * Wrapper around the servant found for this object's key, or null when none is registered or
   * after unexport; its request count tracks local calls in flight.
   */
  private ServantObjectImpl localServant;
  /**
   * Set only when the registering subcontract is a ServerDelegate; its presence makes
   * getLocalServant and returnLocalServant run the server pre- and post-invoke hooks.
   */
  private ServerDelegate serverDelegate;
  /**
   * Set by unexport and cleared by setServant; while true, is_local retries the servant lookup on
   * every call.
   */
  private boolean disconnected;
  /**
   * Source of the server subcontract for an object key; lookupServant needs it, so setOrb must run
   * before the first local check.
   */
  private SubcontractRegistry registry;
  /**
   * Kept only for a headless (client callback) reference; getCallbackIOR builds a full reference
   * from its type id and object key.
   */
  private IOR headlessIOR = null;
  private boolean clientCallback = false;
  /**
   * Proxy instances keyed by stub class, so one proxy is built per stub type and reused across
   * calls.
   */
  private Cache proxyCache = CacheFactories.SOFT.create(MapFactories.WEAK);

  public void setOrb(com.ibm.rmi.corba.ORB orb, com.ibm.rmi.IOR ior) {
    // A headless reference is kept aside instead of unmarshalled, so it has no profile to marshal
    // until getCallbackIOR adds a host and port.
    this.clientCallback = ior.isHeadless();

    if (this.clientCallback)
      setHeadlessIOR(ior);
    else {
      unmarshal(ior);
    }
    // The cast selects the single-argument overload below, which only fills the registry when it
    // is still null; the assignment after it replaces it unconditionally.
    setOrb((ORB) orb);
    this.registry = orb.getSubcontractRegistry();
  }

  public void setOrb(com.ibm.rmi.corba.ORB orb, com.ibm.rmi.IOR ior, Object servant, ServerSubcontract subcontract) {
    setOrb(orb, ior);
    setServant(servant, subcontract);
  }

  public final synchronized void unexport() {
    if (Trc.isLoggable(1024L)) {
      Trc.begin(1024L, Trc.clz(this), "unexport:239");
    }
    // With calls still in flight the tie keeps this delegate; decrementRequestCounter swaps in the
    // disconnected delegate once the last of them finishes, because localServant is null from here
    // on.
    if ((this.localServant != null) && (this.localServant.requestCount() == 0))
      ((ObjectImpl) this.localServant.tie)._set_delegate(this.orb.getDisconnectedDelegate());
    this.disconnected = true;
    this.localServant = null;
    if (Trc.isLoggable(1024L)) {
      Trc.complete(1024L, Trc.clz(this), "unexport:257");
    }
  }

  public boolean isClientCallback() {
    return this.clientCallback;
  }

  public IOR getCallbackIOR(String host, int port) {
    IOR callbackIOR = null;
    if (Trc.isLoggable(512L)) {
      Trc.begin1(512L, "host=" + host + ",port=" + port, Trc.clz(this), "getCallbackIOR:295");
    }
    if (this.headlessIOR != null) {
      // For example, host "h" and port 900 yield a reference with the headless type id and object
      // key, reachable at h:900; without a headless reference the result is null.
      callbackIOR = new com.ibm.rmi.IOR(this.orb, this.headlessIOR.getTypeId(), host, port, this.headlessIOR.getProfile().getObjectKeyObject());
    }

    if (Trc.isLoggable(512L)) {
      Trc.complete(512L, callbackIOR == null ? null : callbackIOR.stringify(), Trc.clz(this), "getCallbackIOR:304");
    }
    return callbackIOR;
  }

  public void setHeadlessIOR(IOR headlessIOR) {
    // Dropping any previously unmarshalled reference keeps marshal() from still returning an old
    // target once the delegate is headless.
    if (this.marshal() != null) {
      unmarshal((IOR) null);
    }
    this.headlessIOR = headlessIOR;
  }

  public final org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
    if (Trc.isLoggable(512L)) {
      Trc.begin1(512L, self == null ? null : self.getClass(), Trc.clz(this), "get_interface_def:341");
    }
    if (is_local(self)) {
      ServantObject servantObject = (ServantObject) servant_preinvoke(self, "_interface", Object.class);
      // A null servant object means the local path was refused (no servant, or a forward), so the
      // whole call is retried and is_local is evaluated again.
      if (servantObject == null) {
        if (Trc.isLoggable(512L)) {
          Trc.complete(512L, Trc.clz(this), "get_interface_def:351");
        }
        return get_interface_def(self);
      }
      try {
        SpecialMethod specialMethod = SpecialMethod.GETINTERFACE;
        if (Trc.isLoggable(512L)) {
          Trc.complete(512L, Trc.clz(this), "get_interface_def:358");
        }
        return ((GetInterface) specialMethod).execute(servantObject.tie);
      } finally {
        servant_postinvoke(self, servantObject);
      }
    }
    return super.get_interface_def(self);
  }

  public final boolean is_a(org.omg.CORBA.Object self, String repositoryId) {
    boolean matches;
    if (Trc.isLoggable(1024L)) {
      Trc.begin1(1024L, repositoryId, self == null ? null : self.getClass(), Trc.clz(this), "is_a:387");
    }
    // The local repository id check needs no servant and no remote call, so a match answers at
    // once.
    if (is_a_byRepid(self, repositoryId)) {
      if (Trc.isLoggable(1024L)) {
        Trc.complete(1024L, "true", Trc.clz(this), "is_a:396");
      }
      return true;
    }
    if (is_local(self)) {
      // Local case: the servant's own is_a implementation is asked through the special method,
      // bracketed by pre- and post-invoke so the request count stays balanced.
      ServantObject servantObject = (ServantObject) servant_preinvoke(self, "_is_a", Object.class);
      if (servantObject == null) {
        matches = is_a(self, repositoryId);
        if (Trc.isLoggable(1024L)) {
          Trc.complete(1024L, String.valueOf(matches), Trc.clz(this), "is_a:409");
        }
        return matches;
      }
      try {
        SpecialMethod specialMethod = SpecialMethod.ISA;
        matches = ((IsA) specialMethod).execute(servantObject.tie, repositoryId);
        if (Trc.isLoggable(1024L)) {
          Trc.complete(1024L, String.valueOf(matches), Trc.clz(this), "is_a:417");
        }
        return matches;
      } finally {
        servant_postinvoke(self, servantObject);
      }
    }
    // Only reached for a remote object; the server is asked.
    matches = is_a_byServer(self, repositoryId);
    if (Trc.isLoggable(1024L)) {
      Trc.complete(1024L, String.valueOf(matches), Trc.clz(this), "is_a:430");
    }
    return matches;
  }

  public final boolean non_existent(org.omg.CORBA.Object self) {
    if (Trc.isLoggable(512L)) {
      Trc.begin1(512L, self == null ? null : self.getClass(), Trc.clz(this), "non_existent:449");
    }
    if (is_local(self)) {
      ServantObject servantObject = null;
      try {
        servantObject = (ServantObject) servant_preinvoke(self, "_non_existent", Object.class);
        if (servantObject == null) {
          // Same retry as in get_interface_def when no servant object could be reserved.
          boolean nonExistent = non_existent(self);
          if (Trc.isLoggable(512L)) {
            Trc.complete(512L, String.valueOf(nonExistent), Trc.clz(this), "non_existent:462");
          }
          return nonExistent;
        }
        try {
          SpecialMethod specialMethod = SpecialMethod.NONEXISTENT;
          boolean nonExistent = ((NonExistent) specialMethod).execute(servantObject.tie);
          if (Trc.isLoggable(512L)) {
            Trc.complete(512L, String.valueOf(nonExistent), Trc.clz(this), "non_existent:470");
          }
          return nonExistent;
        } finally {
          servant_postinvoke(self, servantObject);
        }
      } catch (SystemException e) {
        // Both OBJECT_NOT_EXIST and OBJ_ADAPTER from the local path are reported as a non-existent
        // object instead of an exception; any other system exception is logged and rethrown.
        if ((e instanceof OBJECT_NOT_EXIST)) {
          if (Trc.isLoggable(1024L)) {
            Trc.warn(e.toString(), Trc.clz(this), "non_existent:481");
          }
          return true;
        }
        if ((e instanceof OBJ_ADAPTER)) {
          if (Trc.isLoggable(1024L)) {
            Trc.warn(e.toString(), Trc.clz(this), "non_existent:486");
          }
          return true;
        }
        Trc.ffdc(e, Trc.clz(this), "non_existent:491");
        throw e;
      }
    }
    return super.non_existent(self);
  }

  public synchronized boolean is_local(org.omg.CORBA.Object self) {
    if (Trc.isLoggable(1024L)) {
      Trc.begin1(1024L, self == null ? null : self.getClass(), Trc.clz(this), "is_local:522");
    }
    if (this.disconnected) {
      // A reconnect is attempted first: if the registry now holds a servant for the key,
      // setServant clears the disconnected flag and the object becomes local again.
      lookupServant(this.ior);
    }
    boolean isLocal = (this.localServant != null) && (!this.disconnected);
    if (Trc.isLoggable(1024L)) {
      Trc.complete(1024L, String.valueOf(isLocal), Trc.clz(this), "is_local:530");
    }
    return isLocal;
  }

  public final synchronized int incrementRequestCounter() {
    // -1 signals no usable servant; getServantObject turns it into a null servant object so the
    // caller falls back.
    if ((this.disconnected) || (this.localServant == null)) {
      return -1;
    }
    return this.localServant.incrementRequestCounter();
  }

  public final synchronized void decrementRequestCounter(ServantObjectImpl servantObject) {
    // The tie is detached only when no calls remain and the servant has since been unexported or
    // replaced, so an active servant keeps its delegate.
    if ((servantObject.decrementRequestCounter() == 0) && (servantDisconnected(servantObject)) && (servantObject.tie != null))
      ((ObjectImpl) servantObject.tie)._set_delegate(this.orb.getDisconnectedDelegate());
  }

  private boolean servantDisconnected(ServantObjectImpl servantObject) {
    // True when this delegate no longer points at the same servant the wrapper was made for, e.g.
    // after unexport or after a forward re-pointed localServant.
    return (this.disconnected) || (this.localServant == null) || (servantObject == null) || (servantObject.servant != this.localServant.servant);
  }

  private void lookupServant(IOR ior) {
    ObjectKey objectKey = ((com.ibm.rmi.Profile) ior.getProfile()).getObjectKeyObject();
    // No subcontract means the key is not served in this ORB, and localServant is left unchanged.
    ServerSubcontract subcontract = this.registry.getServerSubcontract(objectKey);
    if (subcontract != null)
      setServant(subcontract.getServant(objectKey), subcontract);
  }

  public org.omg.CORBA.portable.ServantObject servant_preinvoke(org.omg.CORBA.Object self, String operation, Class expectedType) {
    if (Trc.isLoggable(1024L)) {
      Trc.begin2(1024L, operation, expectedType, Trc.clz(this), "servant_preinvoke:631");
    }
    if (!runLocal(self, operation)) {
      if (Trc.isLoggable(1024L)) {
        Trc.complete(1024L, Trc.clz(this), "servant_preinvoke:638");
      }
      return null;
    }
    // Reserves the servant by raising its request count; from here on any failure must pass
    // through servant_postinvoke to release it.
    ServantObject servantObject = getServantObject();
    if (servantObject == null) {
      if (Trc.isLoggable(1024L)) {
        Trc.complete(1024L, Trc.clz(this), "servant_preinvoke:649");
      }
      return null;
    }
    // The proxy servant held by the ORB is saved so that nested local calls can restore the outer
    // one in servant_postinvoke.
    servantObject.previousProxy = this.orb.getProxyServantInvoke();
    LocalRequest localRequest = null;
    com.ibm.rmi.pi.InterceptorManager interceptorManager = this.orb.getInterceptorManager();
    // A LocalRequest is built only when local interceptors exist, which avoids the per-call cost
    // otherwise.
    if ((interceptorManager.haveLocalClientInterceptors()) || (interceptorManager.haveLocalServerInterceptors())) {
      localRequest = new LocalRequest((ORB) this.orb, marshal(), operation, this, self);
      servantObject.localRequest = localRequest;
    }
    try {
      if (localRequest != null) {
        localRequest.runRequestInterceptors1();
      }
      Object servant = getLocalServant(servantObject, operation);
      servantObject.servant = servant;
      servantObject.byProxy = false;
      Class servantClass = servant.getClass();
      // When the servant does not implement the stub's expected type, a proxy built from the
      // stub's interfaces stands in; without a proxy that mismatch fails with BAD_PARAM.
      if (needProxyServant(self, servantClass, expectedType)) {
        Object proxy = createProxyServant(self);
        boolean typeMismatch = !expectedType.isAssignableFrom(servantClass);
        if (proxy != null) {
          servantObject.servant = proxy;
          servantObject.typeMismatch = typeMismatch;
          servantObject.byProxy = true;
        } else if (typeMismatch) {
          throw new BAD_PARAM("Servant is not of the expected type.", 1229124126, CompletionStatus.COMPLETED_NO);
        }
      }

      if (localRequest != null) {
        localRequest.runRequestInterceptors2();
      }
      // Publishes this servant object so that invoke(proxy, method, args) can find the real
      // servant for the current call.
      if ((servantObject.byProxy) || (servantObject.previousProxy != null)) {
        this.orb.setProxyServantInvoke(servantObject);
      }
      if (Trc.isLoggable(1024L)) {
        Trc.complete(1024L, Trc.clz(this), "servant_preinvoke:722");
      }
      return servantObject;
    } catch (Throwable t) {
      if ((t instanceof ThreadDeath)) {
        throw ((ThreadDeath) t);
      }
      if (!(t instanceof ForwardRequest)) {
        Trc.ffdc(t.toString(), t, Trc.clz(this), "servant_preinvoke:733");
      }
      if (null != localRequest) {
        localRequest.setException(t);
      }
      // Releases the request count and restores the previous proxy servant before the exception
      // leaves.
      servant_postinvoke(self, servantObject);
      if ((t instanceof ForwardRequest)) {
        if (Trc.isLoggable(1024L)) {
          Trc.warn(t.toString(), Trc.clz(this), "servant_preinvoke:751");
        }
        // A forward from a request interceptor is not an error: null sends the caller back to
        // retry, and servant_postinvoke has already re-pointed the servant at the forward target.
        return null;
      }if ((t instanceof RuntimeException)) {
        throw ((RuntimeException) t);
      }
      if ((t instanceof Error)) {
        throw ((Error) t);
      }
      // Checked throwables other than a forward are wrapped in UNKNOWN with COMPLETED_NO, since
      // the operation never started.
      throw new UNKNOWN("Unexpected preinvoke exception while executing operation: " + operation + ", class: " + expectedType + ". Caught " + "exception: " + t.getMessage(), 1229127301, CompletionStatus.COMPLETED_NO);
    }
  }

  public void servant_postinvoke(org.omg.CORBA.Object self, org.omg.CORBA.portable.ServantObject servant) {
    if (Trc.isLoggable(1024L)) {
      Trc.begin1(1024L, self == null ? null : self.getClass(), Trc.clz(this), "servant_postinvoke:801");
    }
    ServantObject servantObject = (ServantObject) servant;
    if ((servantObject.byProxy) || (servantObject.previousProxy != null)) {
      // Restores the proxy servant that was active before this call, which may be null for an
      // outermost call.
      this.orb.setProxyServantInvoke(servantObject.previousProxy);
    }
    returnLocalServant(servantObject);
    if (servantObject.localRequest != null) {
      LocalRequest localRequest = (LocalRequest) servantObject.localRequest;
      try {
        localRequest.runResponseInterceptors();
      } catch (ForwardRequest e) {
        if (Trc.isLoggable(1024L)) {
          Trc.warn(e.toString(), Trc.clz(this), "servant_postinvoke:822");
        }
        // A forward raised by a response interceptor redirects later calls: locatedIOR is replaced
        // and the servant at the new key, if any, becomes localServant.
        this.locatedIOR = this.orb.objectToIOR(e.forward);
        lookupServant(this.locatedIOR);
      }
    }
    if (Trc.isLoggable(1024L)) {
      Trc.complete(1024L, Trc.clz(this), "servant_postinvoke:830");
    }
  }

  public final void setServant(Object servant, ServerSubcontract subcontract) {
    // A null servant unbinds the delegate but leaves the disconnected flag as it was.
    if (servant != null) {
      this.localServant = ((ServantObjectImpl) createLocalServantObject(servant));
      this.disconnected = false;
      if ((subcontract instanceof ServerDelegate))
        this.serverDelegate = ((ServerDelegate) subcontract);
    } else {
      this.localServant = null;
      this.serverDelegate = null;
    }
  }

  protected final ServantObject createLocalServantObject(Object servant) {
    ServantObjectImpl servantObject = new ServantObjectImpl((ORB) this.orb);
    // For a Tie, the CORBA object and the implementation differ: tie receives the Tie's object and
    // servant receives its target; otherwise both are the same object.
    if ((servant instanceof Tie)) {
      servantObject.tie = ((Tie) servant).thisObject();
      servantObject.servant = ((Tie) servant).getTarget();
    } else {
      servantObject.tie = servant;
      servantObject.servant = servant;
    }
    return ((ServantObject) servantObject);
  }

  /**
   * Returns the tie side, whereas getTarget returns the implementation; both give null when
   * unexported or unbound.
   */
  public synchronized Object getCorbaServant() {
    if ((this.disconnected) || (this.localServant == null))
      return null;
    return this.localServant.tie;
  }

  public final ServantObjectImpl getServant() {
    return this.localServant;
  }

  public Object getTarget() {
    if ((this.disconnected) || (this.localServant == null)) {
      return null;
    }
    return this.localServant.servant;
  }

  // A proxy is needed when the servant does not match the expected type or a security manager is installed
  private boolean needProxyServant(Object self, Class servantClass, Class expectedType) {
    // A ProxyStub caller needs no further proxy.
    if (self instanceof ProxyStub) {
      return false;
    }
    if (!expectedType.isAssignableFrom(servantClass)) {
      return true;
    }
    return System.getSecurityManager() != null;
  }
  private Object createProxyServant(org.omg.CORBA.Object self) {
    Class stubClass = self.getClass();
    Object proxy = this.proxyCache.get(stubClass);

    // When the cache returns a FutureEntry, its value is filled once under the entry's lock so
    // concurrent callers for the same stub class share one proxy.
    if ((proxy instanceof Cache.FutureEntry)) {
      Cache.FutureEntry entry = (Cache.FutureEntry) proxy;
      synchronized (entry) {
        proxy = entry.get();

        if (proxy == null) {
          Class[] interfaces = stubClass.getInterfaces();
          try {
            // This delegate is the handler, so the proxy holds no servant itself; each call
            // reaches the servant that servant_preinvoke published on the ORB.
            proxy = entry.get(Proxy.newProxyInstance(stubClass.getClassLoader(), interfaces, this));
          } catch (Exception e) {
            // A failed proxy build leaves proxy null; servant_preinvoke then uses the raw servant
            // or throws BAD_PARAM on a type mismatch.
            Trc.ffdc(e, Trc.clz(this), "createProxyServant:974");
          }
        }
      }
    }

    if ((proxy != null) && (Trc.isLoggable(512L))) {
      Trc.info(512L, "Using proxy with interfaces", proxy.getClass().getInterfaces(), Trc.clz(this), "createProxyServant:983");
    }

    return proxy;
  }

  protected boolean runLocal(org.omg.CORBA.Object self, String operation) {
    // Returns true here, so every call that passes is_local is tried locally; being protected and
    // non-final, it can be overridden to keep chosen operations remote.
    return true;
  }

  protected ServantObject getServantObject() {
    if (incrementRequestCounter() < 0) {
      return null;
    }
    // The new wrapper shares the counted local servant object, so returnLocalServant can reach it
    // through getLocalServantObject to decrement.
    return (ServantObject) new ServantObjectImpl((ORB) this.orb, this.localServant);
  }

  protected Object getLocalServant(ServantObject servantObject, String operation) {
    // The preinvoked flag records that doPreinvoke ran, so doPostinvoke is called exactly for
    // those calls and with the cookie it returned.
    if (this.serverDelegate != null) {
      ((ServantObjectImpl) servantObject).preinvoked = true;
      ((ServantObjectImpl) servantObject).cookie = this.serverDelegate.doPreinvoke(this.localServant.tie, operation);
    }
    return this.localServant.servant;
  }

  protected void returnLocalServant(ServantObject servantObject) {
    ServantObjectImpl servantObjectImpl = (ServantObjectImpl) servantObject;
    // Decrements the counter of the shared local servant object, not of the per-call wrapper.
    decrementRequestCounter((ServantObjectImpl) servantObjectImpl.getLocalServantObject());
    if (servantObjectImpl.preinvoked)
      this.serverDelegate.doPostinvoke(null, null, null, servantObjectImpl.cookie, null);
  }

  public final Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable {
    ServantObject servantObject = this.orb.getProxyServantInvoke();
    if (Trc.isLoggable(512L)) {
      Trc.info(512L, String.valueOf(method), String.valueOf(servantObject.typeMismatch), Trc.clz(this), "invoke:1075");
    }
    // Without a type mismatch the method is called on the servant with privilege; with one, the
    // proxy is passed so that invokeWithClassLoaders can handle the differing types.
    if (!servantObject.typeMismatch) {
      return ProxyUtil.invokeWithPrivilege(this.orb, method, args, ((ServantObject) servantObject.getLocalServantObject()).servant);
    }
    return ProxyUtil.invokeWithClassLoaders(this.orb, method, args, ((ServantObject) servantObject.getLocalServantObject()).servant, proxy);
  }

  /**
   * These overrides pass straight through to the inherited remote invocation and request paths.
   */
  public ClientResponse invoke(ClientRequest request)
    throws RemarshalException {
    return super.invoke(request);
  }

  public InputStream invoke(org.omg.CORBA.Object self, OutputStream output)
    throws ApplicationException, RemarshalException {
    return super.invoke(self, output);
  }

  public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
    return super.request(self, operation, responseExpected);
  }

  public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String operation) {
    return super.request(self, operation);
  }

  public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean oneWay) {
    return super.createRequest(self, operation, oneWay);
  }

  public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean oneWay, org.omg.CORBA.Request request) {
    return super.createRequest(self, operation, oneWay, request);
  }

  public void setOrb(ORB orb) {
    super.setOrb(orb);
    if (this.registry == null)
      this.registry = orb.getSubcontractRegistry();
  }

  public void unmarshal(IOR ior) {
    super.unmarshal(ior);
  }
}
