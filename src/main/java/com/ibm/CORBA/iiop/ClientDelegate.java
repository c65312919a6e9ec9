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

/**
 * Client-side delegate that runs a call in-process against a colocated servant when one is
 * registered, and otherwise defers to the remote path of the superclass. It also serves as the
 * InvocationHandler for the dynamic proxies that wrap local servants.
 */
public class ClientDelegate extends com.ibm.rmi.corba.ClientDelegate implements InvocationHandler {
  private ServantObjectImpl localServant;
  private ServerDelegate serverDelegate;
  private boolean disconnected;
  private SubcontractRegistry registry;
  private IOR headlessIOR = null;
  private boolean clientCallback = false;
  /**
   * Holds one proxy per stub class. The cache is soft and has weak keys, so entries can be
   * reclaimed under memory pressure or once the stub class is unloaded.
   */
  private Cache proxyCache = CacheFactories.SOFT.create(MapFactories.WEAK);

  public void setOrb(com.ibm.rmi.corba.ORB orb, com.ibm.rmi.IOR ior) {
    // A headless IOR has no usable address, so it is kept apart and used later to build callback
    // IORs instead of being unmarshalled as a target.
    this.clientCallback = ior.isHeadless();

    if (this.clientCallback)
      setHeadlessIOR(ior);
    else {
      unmarshal(ior);
    }
    setOrb((ORB) orb);
    this.registry = orb.getSubcontractRegistry();
  }

  public void setOrb(com.ibm.rmi.corba.ORB orb, com.ibm.rmi.IOR ior, Object paramObject, ServerSubcontract paramServerSubcontract) {
    setOrb(orb, ior);
    setServant(paramObject, paramServerSubcontract);
  }

  public final synchronized void unexport() {
    if (Trc.isLoggable(1024L)) {
      Trc.begin(1024L, Trc.clz(this), "unexport:239");
    }
    // If calls are still in flight, the tie keeps its delegate. decrementRequestCounter swaps in
    // the disconnected delegate when the last of those calls returns.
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

  /**
   * Returns null unless a headless IOR was set. The new IOR keeps the type id and object key of
   * the headless one but points at the given host and port.
   */
  public IOR getCallbackIOR(String paramString, int paramInt) {
    IOR localIOR = null;
    if (Trc.isLoggable(512L)) {
      Trc.begin1(512L, "host=" + paramString + ",port=" + paramInt, Trc.clz(this), "getCallbackIOR:295");
    }
    if (this.headlessIOR != null) {
      localIOR = new com.ibm.rmi.IOR(this.orb, this.headlessIOR.getTypeId(), paramString, paramInt, this.headlessIOR.getProfile().getObjectKeyObject());
    }

    if (Trc.isLoggable(512L)) {
      Trc.complete(512L, localIOR == null ? null : localIOR.stringify(), Trc.clz(this), "getCallbackIOR:304");
    }
    return localIOR;
  }

  public void setHeadlessIOR(IOR paramIOR) {
    // Clears any previously unmarshalled IOR so that this delegate is never treated as both
    // headless and addressed.
    if (this.marshal() != null) {
      unmarshal((IOR) null);
    }
    this.headlessIOR = paramIOR;
  }

  public final org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object paramObject) {
    if (Trc.isLoggable(512L)) {
      Trc.begin1(512L, paramObject == null ? null : paramObject.getClass(), Trc.clz(this), "get_interface_def:341");
    }
    if (is_local(paramObject)) {
      ServantObject localServantObjectImpl = (ServantObject) servant_preinvoke(paramObject, "_interface", Object.class);
      // A null result means the local path declined the call. The method then calls itself again,
      // and that call only ends once is_local turns false or a later preinvoke succeeds.
      if (localServantObjectImpl == null) {
        if (Trc.isLoggable(512L)) {
          Trc.complete(512L, Trc.clz(this), "get_interface_def:351");
        }
        return get_interface_def(paramObject);
      }
      try {
        SpecialMethod localSpecialMethod = SpecialMethod.GETINTERFACE;
        if (Trc.isLoggable(512L)) {
          Trc.complete(512L, Trc.clz(this), "get_interface_def:358");
        }
        // The return happens inside the try, so the finally always runs servant_postinvoke and
        // releases the request count taken by servant_preinvoke.
        return ((GetInterface) localSpecialMethod).execute(localServantObjectImpl.tie);
      } finally {
        servant_postinvoke(paramObject, localServantObjectImpl);
      }
    }
    return super.get_interface_def(paramObject);
  }

  public final boolean is_a(org.omg.CORBA.Object paramObject, String paramString) {
    boolean bool;
    if (Trc.isLoggable(1024L)) {
      Trc.begin1(1024L, paramString, paramObject == null ? null : paramObject.getClass(), Trc.clz(this), "is_a:387");
    }
    // The repository-id check is tried first because it needs neither a servant nor a remote call.
    if (is_a_byRepid(paramObject, paramString)) {
      if (Trc.isLoggable(1024L)) {
        Trc.complete(1024L, "true", Trc.clz(this), "is_a:396");
      }
      return true;
    }
    if (is_local(paramObject)) {
      ServantObject localServantObjectImpl = (ServantObject) servant_preinvoke(paramObject, "_is_a", Object.class);
      if (localServantObjectImpl == null) {
        bool = is_a(paramObject, paramString);
        if (Trc.isLoggable(1024L)) {
          Trc.complete(1024L, String.valueOf(bool), Trc.clz(this), "is_a:409");
        }
        return bool;
      }
      try {
        SpecialMethod localSpecialMethod = SpecialMethod.ISA;
        bool = ((IsA) localSpecialMethod).execute(localServantObjectImpl.tie, paramString);
        if (Trc.isLoggable(1024L)) {
          Trc.complete(1024L, String.valueOf(bool), Trc.clz(this), "is_a:417");
        }
        return bool;
      } finally {
        servant_postinvoke(paramObject, localServantObjectImpl);
      }
    }
    bool = is_a_byServer(paramObject, paramString);
    if (Trc.isLoggable(1024L)) {
      Trc.complete(1024L, String.valueOf(bool), Trc.clz(this), "is_a:430");
    }
    return bool;
  }

  public final boolean non_existent(org.omg.CORBA.Object paramObject) {
    if (Trc.isLoggable(512L)) {
      Trc.begin1(512L, paramObject == null ? null : paramObject.getClass(), Trc.clz(this), "non_existent:449");
    }
    // Every exception from the local path lands in the catch below, including those thrown by
    // postinvoke in the finally.
    if (is_local(paramObject)) {
      ServantObject localServantObjectImpl = null;
      try {
        localServantObjectImpl = (ServantObject) servant_preinvoke(paramObject, "_non_existent", Object.class);
        if (localServantObjectImpl == null) {
          boolean bool1 = non_existent(paramObject);
          if (Trc.isLoggable(512L)) {
            Trc.complete(512L, String.valueOf(bool1), Trc.clz(this), "non_existent:462");
          }
          return bool1;
        }
        try {
          SpecialMethod localSpecialMethod = SpecialMethod.NONEXISTENT;
          boolean bool2 = ((NonExistent) localSpecialMethod).execute(localServantObjectImpl.tie);
          if (Trc.isLoggable(512L)) {
            Trc.complete(512L, String.valueOf(bool2), Trc.clz(this), "non_existent:470");
          }
          return bool2;
        } finally {
          servant_postinvoke(paramObject, localServantObjectImpl);
        }
      } catch (SystemException localSystemException) {
        // OBJECT_NOT_EXIST and OBJ_ADAPTER mean the object is gone, so they are answered with
        // true. Any other system exception is rethrown.
        if ((localSystemException instanceof OBJECT_NOT_EXIST)) {
          if (Trc.isLoggable(1024L)) {
            Trc.warn(localSystemException.toString(), Trc.clz(this), "non_existent:481");
          }
          return true;
        }
        if ((localSystemException instanceof OBJ_ADAPTER)) {
          if (Trc.isLoggable(1024L)) {
            Trc.warn(localSystemException.toString(), Trc.clz(this), "non_existent:486");
          }
          return true;
        }
        Trc.ffdc(localSystemException, Trc.clz(this), "non_existent:491");
        throw localSystemException;
      }
    }
    return super.non_existent(paramObject);
  }

  public synchronized boolean is_local(org.omg.CORBA.Object paramObject) {
    if (Trc.isLoggable(1024L)) {
      Trc.begin1(1024L, paramObject == null ? null : paramObject.getClass(), Trc.clz(this), "is_local:522");
    }
    // After an unexport the delegate looks in the subcontract registry again, so a servant
    // exported again under the same key becomes local once more.
    if (this.disconnected) {
      lookupServant(this.ior);
    }
    boolean bool = (this.localServant != null) && (!this.disconnected);
    if (Trc.isLoggable(1024L)) {
      Trc.complete(1024L, String.valueOf(bool), Trc.clz(this), "is_local:530");
    }
    return bool;
  }

  public final synchronized int incrementRequestCounter() {
    // A result of -1 means no servant is available. getServantObject reads this as "go remote".
    if ((this.disconnected) || (this.localServant == null)) {
      return -1;
    }
    return this.localServant.incrementRequestCounter();
  }

  public final synchronized void decrementRequestCounter(ServantObjectImpl paramServantObjectImpl) {
    // The tie is cut over to the disconnected delegate only when all three hold: this call was the
    // last in flight, the servant is no longer the current one, and a tie exists.
    if ((paramServantObjectImpl.decrementRequestCounter() == 0) && (servantDisconnected(paramServantObjectImpl)) && (paramServantObjectImpl.tie != null))
      ((ObjectImpl) paramServantObjectImpl.tie)._set_delegate(this.orb.getDisconnectedDelegate());
  }

  private boolean servantDisconnected(ServantObjectImpl paramServantObjectImpl) {
    // A servant counts as stale once the delegate is disconnected or has no servant, or when the
    // current servant is a different object, for example after a re-export.
    return (this.disconnected) || (this.localServant == null) || (paramServantObjectImpl == null) || (paramServantObjectImpl.servant != ((ServantObjectImpl) this.localServant).servant);
  }

  private void lookupServant(IOR paramIOR) {
    ObjectKey localObjectKey = ((com.ibm.rmi.Profile) paramIOR.getProfile()).getObjectKeyObject();
    ServerSubcontract localServerSubcontract = this.registry.getServerSubcontract(localObjectKey);
    // If no subcontract is registered for the key, the current servant state is left unchanged.
    if (localServerSubcontract != null)
      setServant(localServerSubcontract.getServant(localObjectKey), localServerSubcontract);
  }

  /**
   * Returns null whenever the call has to go remote. A non-null result must be paired with
   * servant_postinvoke, and failures below run that postinvoke themselves before leaving.
   */
  public org.omg.CORBA.portable.ServantObject servant_preinvoke(org.omg.CORBA.Object paramObject, String paramString, Class paramClass) {
    if (Trc.isLoggable(1024L)) {
      Trc.begin2(1024L, paramString, paramClass, Trc.clz(this), "servant_preinvoke:631");
    }
    if (!runLocal(paramObject, paramString)) {
      if (Trc.isLoggable(1024L)) {
        Trc.complete(1024L, Trc.clz(this), "servant_preinvoke:638");
      }
      return null;
    }
    ServantObject localServantObject = getServantObject();
    if (localServantObject == null) {
      if (Trc.isLoggable(1024L)) {
        Trc.complete(1024L, Trc.clz(this), "servant_preinvoke:649");
      }
      return null;
    }
    // The proxy context of the caller is saved here so that nested local calls can restore it in
    // postinvoke.
    localServantObject.previousProxy = this.orb.getProxyServantInvoke();
    LocalRequest localLocalRequest = null;
    com.ibm.rmi.pi.InterceptorManager localInterceptorManager = (com.ibm.rmi.pi.InterceptorManager) this.orb.getInterceptorManager();
    // A LocalRequest is built only when local interceptors exist, which keeps the common path free
    // of allocations.
    if ((localInterceptorManager.haveLocalClientInterceptors()) || (localInterceptorManager.haveLocalServerInterceptors())) {
      localLocalRequest = new LocalRequest((ORB) this.orb, marshal(), paramString, this, paramObject);
      localServantObject.localRequest = localLocalRequest;
    }
    try {
      if (localLocalRequest != null) {
        localLocalRequest.runRequestInterceptors1();
      }
      Object localObject1 = getLocalServant(localServantObject, paramString);
      localServantObject.servant = localObject1;
      localServantObject.byProxy = false;
      Class localClass = localObject1.getClass();
      // When a proxy cannot be built, the call still proceeds with the raw servant if its type
      // fits. It fails with BAD_PARAM only on a type mismatch.
      if (needProxyServant(paramObject, localClass, paramClass)) {
        Object localObject2 = createProxyServant(paramObject);
        boolean bool = !paramClass.isAssignableFrom(localClass);
        if (localObject2 != null) {
          localServantObject.servant = localObject2;
          localServantObject.typeMismatch = bool;
          localServantObject.byProxy = true;
        } else if (bool) {
          throw new BAD_PARAM("Servant is not of the expected type.", 1229124126, CompletionStatus.COMPLETED_NO);
        }
      }

      if (localLocalRequest != null) {
        localLocalRequest.runRequestInterceptors2();
      }
      // The proxy context is set only when a proxy is involved now or was before. This keeps the
      // invoke() handler able to find its ServantObject.
      if ((localServantObject.byProxy) || (localServantObject.previousProxy != null)) {
        this.orb.setProxyServantInvoke(localServantObject);
      }
      if (Trc.isLoggable(1024L)) {
        Trc.complete(1024L, Trc.clz(this), "servant_preinvoke:722");
      }
      return localServantObject;
    } catch (Throwable localThrowable) {
      // ThreadDeath is rethrown before any logging or cleanup.
      if ((localThrowable instanceof ThreadDeath)) {
        throw ((ThreadDeath) localThrowable);
      }
      if (!(localThrowable instanceof ForwardRequest)) {
        Trc.ffdc(localThrowable.toString(), localThrowable, Trc.clz(this), "servant_preinvoke:733");
      }
      if (null != localLocalRequest) {
        localLocalRequest.setException(localThrowable);
      }
      servant_postinvoke(paramObject, localServantObject);
      // A ForwardRequest from the request interceptors turns into null, which sends the call down
      // the remote path.
      if ((localThrowable instanceof ForwardRequest)) {
        if (Trc.isLoggable(1024L)) {
          Trc.warn(localThrowable.toString(), Trc.clz(this), "servant_preinvoke:751");
        }
        return null;
      }if ((localThrowable instanceof RuntimeException)) {
        throw ((RuntimeException) localThrowable);
      }
      if ((localThrowable instanceof Error)) {
        throw ((Error) localThrowable);
      }
      throw new UNKNOWN("Unexpected preinvoke exception while executing operation: " + paramString + ", class: " + paramClass + ". Caught " + "exception: " + localThrowable.getMessage(), 1229127301, CompletionStatus.COMPLETED_NO);
    }
  }

  public void servant_postinvoke(org.omg.CORBA.Object paramObject, org.omg.CORBA.portable.ServantObject paramServantObject) {
    if (Trc.isLoggable(1024L)) {
      Trc.begin1(1024L, paramObject == null ? null : paramObject.getClass(), Trc.clz(this), "servant_postinvoke:801");
    }
    ServantObject localServantObject = (ServantObject) paramServantObject;
    // Restores the context saved in preinvoke, even when that saved context is null.
    if ((localServantObject.byProxy) || (localServantObject.previousProxy != null)) {
      this.orb.setProxyServantInvoke(localServantObject.previousProxy);
    }
    returnLocalServant(localServantObject);
    if (localServantObject.localRequest != null) {
      LocalRequest localLocalRequest = (LocalRequest) localServantObject.localRequest;
      try {
        localLocalRequest.runResponseInterceptors();
      } catch (ForwardRequest localForwardRequest) {
        if (Trc.isLoggable(1024L)) {
          Trc.warn(localForwardRequest.toString(), Trc.clz(this), "servant_postinvoke:822");
        }
        // A forward raised by response interceptors retargets later calls. lookupServant may then
        // bind a local servant for the new IOR.
        this.locatedIOR = this.orb.objectToIOR(localForwardRequest.forward);
        lookupServant(this.locatedIOR);
      }
    }
    if (Trc.isLoggable(1024L)) {
      Trc.complete(1024L, Trc.clz(this), "servant_postinvoke:830");
    }
  }

  public final void setServant(Object paramObject, ServerSubcontract paramServerSubcontract) {
    if (paramObject != null) {
      // A new servant also clears the disconnected flag. The server delegate is kept only when the
      // subcontract is a ServerDelegate, and otherwise the previous one remains.
      this.localServant = ((ServantObjectImpl) createLocalServantObject(paramObject));
      this.disconnected = false;
      if ((paramServerSubcontract instanceof ServerDelegate))
        this.serverDelegate = ((ServerDelegate) paramServerSubcontract);
    } else {
      this.localServant = null;
      this.serverDelegate = null;
    }
  }

  protected final ServantObject createLocalServantObject(Object paramObject) {
    ServantObjectImpl localServantObjectImpl = new ServantObjectImpl((ORB) this.orb);
    // For an RMI-IIOP Tie, the CORBA object and the real target are different objects. For a plain
    // servant, both slots hold the same object.
    if ((paramObject instanceof Tie)) {
      localServantObjectImpl.tie = ((Tie) paramObject).thisObject();
      localServantObjectImpl.servant = ((Tie) paramObject).getTarget();
    } else {
      localServantObjectImpl.tie = paramObject;
      localServantObjectImpl.servant = paramObject;
    }
    return ((ServantObject) localServantObjectImpl);
  }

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
    return ((ServantObjectImpl) this.localServant).servant;
  }

  // A proxy is needed when the servant does not match the expected type or a security manager is installed
  private boolean needProxyServant(Object paramObject, Class paramClass1, Class paramClass2) {
    if (paramObject instanceof ProxyStub) {
      return false;
    }
    if (!paramClass2.isAssignableFrom(paramClass1)) {
      return true;
    }
    return System.getSecurityManager() != null;
  }
  private Object createProxyServant(org.omg.CORBA.Object paramObject) {
    Object localObject1 = null;

    Class localClass = paramObject.getClass();
    Object localObject2 = this.proxyCache.get(localClass);

    // A FutureEntry means no proxy is stored yet for this class. Locking on the entry ensures that
    // only one thread builds the proxy while the others wait and then reuse it.
    if ((localObject2 instanceof Cache.FutureEntry)) {
      Cache.FutureEntry localFutureEntry = (Cache.FutureEntry) localObject2;
      synchronized (localFutureEntry) {
        localObject2 = localFutureEntry.get();

        if (localObject2 == null) {
          Class[] arrayOfClass = localClass.getInterfaces();
          try {
            // The proxy implements all the interfaces of the stub class and is defined in the
            // stub's class loader. A failure is logged and gives null.
            localObject2 = localFutureEntry.get(Proxy.newProxyInstance(localClass.getClassLoader(), arrayOfClass, this));
          } catch (Exception localException) {
            Trc.ffdc(localException, Trc.clz(this), "createProxyServant:974");
          }
        }
      }
    }

    if ((localObject2 != null) && (Trc.isLoggable(512L))) {
      Trc.info(512L, "Using proxy with interfaces", localObject2.getClass().getInterfaces(), Trc.clz(this), "createProxyServant:983");
    }

    return localObject2;
  }

  protected boolean runLocal(org.omg.CORBA.Object paramObject, String paramString) {
    return true;
  }

  protected ServantObject getServantObject() {
    // Each successful call reserves one slot in the request count. returnLocalServant gives it
    // back through decrementRequestCounter.
    if (incrementRequestCounter() < 0) {
      return null;
    }
    return (ServantObject) new ServantObjectImpl((ORB) this.orb, this.localServant);
  }

  protected Object getLocalServant(ServantObject paramServantObject, String paramString) {
    // The server delegate's preinvoke cookie is recorded here so that returnLocalServant can pass
    // it to doPostinvoke.
    if (this.serverDelegate != null) {
      ((ServantObjectImpl) paramServantObject).preinvoked = true;
      ((ServantObjectImpl) paramServantObject).cookie = this.serverDelegate.doPreinvoke(this.localServant.tie, paramString);
    }
    return ((ServantObjectImpl) this.localServant).servant;
  }

  protected void returnLocalServant(ServantObject paramServantObject) {
    ServantObjectImpl localServantObjectImpl = (ServantObjectImpl) paramServantObject;
    decrementRequestCounter((ServantObjectImpl) localServantObjectImpl.getLocalServantObject());
    if (localServantObjectImpl.preinvoked)
      this.serverDelegate.doPostinvoke(null, null, null, localServantObjectImpl.cookie, null);
  }

  public final Object invoke(Object paramObject, Method paramMethod, Object[] paramArrayOf)
    throws Throwable {
    // This relies on servant_preinvoke having already installed the ServantObject for the current
    // call.
    ServantObject localServantObject = this.orb.getProxyServantInvoke();
    if (Trc.isLoggable(512L)) {
      Trc.info(512L, String.valueOf(paramMethod), String.valueOf(localServantObject.typeMismatch), Trc.clz(this), "invoke:1075");
    }
    // When the types match, the call goes straight to the servant with privilege. When they
    // differ, the call is mapped across class loaders using the proxy.
    if (!localServantObject.typeMismatch) {
      return ProxyUtil.invokeWithPrivilege(this.orb, paramMethod, paramArrayOf, ((ServantObject) localServantObject.getLocalServantObject()).servant);
    }
    return ProxyUtil.invokeWithClassLoaders(this.orb, paramMethod, paramArrayOf, ((ServantObject) localServantObject.getLocalServantObject()).servant, paramObject);
  }

  public ClientResponse invoke(ClientRequest paramClientRequest)
    throws RemarshalException {
    return super.invoke(paramClientRequest);
  }

  public InputStream invoke(org.omg.CORBA.Object paramObject, OutputStream paramOutputStream)
    throws ApplicationException, RemarshalException {
    return super.invoke(paramObject, paramOutputStream);
  }

  public OutputStream request(org.omg.CORBA.Object paramObject, String paramString, boolean paramBoolean) {
    return super.request(paramObject, paramString, paramBoolean);
  }

  public org.omg.CORBA.Request request(org.omg.CORBA.Object paramObject, String paramString) {
    return super.request(paramObject, paramString);
  }

  public ClientRequest createRequest(org.omg.CORBA.Object paramObject, String paramString, boolean paramBoolean) {
    return super.createRequest(paramObject, paramString, paramBoolean);
  }

  public ClientRequest createRequest(org.omg.CORBA.Object paramObject, String paramString, boolean paramBoolean, org.omg.CORBA.Request paramRequest) {
    return super.createRequest(paramObject, paramString, paramBoolean, paramRequest);
  }

  public void setOrb(ORB paramORB) {
    super.setOrb(paramORB);
    // The registry is set only if it is still null, so an earlier value from the other setOrb is
    // kept.
    if (this.registry == null)
      this.registry = paramORB.getSubcontractRegistry();
  }

  public void unmarshal(IOR paramIOR) {
    super.unmarshal(paramIOR);
  }
}
