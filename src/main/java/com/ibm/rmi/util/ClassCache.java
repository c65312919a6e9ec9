/*
 * Resolves class names against class loaders and remembers each outcome, including a failure, in a
 * map kept per loader. Loaders with a null value share nullCache, and every other loader gets its
 * own map from cacheCache. A lookup takes the entry that the loader's map returns. If that entry
 * is still unset, the lookup fills it under the entry's own lock with the result of Class.forName,
 * which does not run static initializers. The same outcome is then written up the parent-loader
 * chain, so later lookups through those parents need no load. The codebase overload skips the
 * cache and asks RMIClassLoader directly.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.jtc.orb.map.ObjectFactory;

import java.net.MalformedURLException;
import java.rmi.server.RMIClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Cache mapping class names and class loaders to the corresponding Class
 * objects. If there is no corresponding mapping in this cache, Class.forName
 * will be invoked using the given class name and class loader. The Class object
 * returned will be added to this cache to speed up future requests.
 * 
 * <p>Clear methods are not implemented.
 */
public final class ClassCache implements Cache {
  /**
   * The single shared instance. The static get methods delegate to it, so every caller shares one
   * set of per-loader maps.
   */
  private static final ClassCache INSTANCE = new ClassCache();

  /**
   * Sentinel stored in an entry when loading failed. A failed lookup is therefore remembered and
   * reported as null instead of being retried.
   */
  private static final Object MISS = CacheMiss.INSTANCE;

  private static final String CLASS = ClassCache.class.getName();

  private static final class CacheMiss {
    static final Object INSTANCE = new CacheMiss();
  }

  public static Class get(final String cName, final ClassLoader loader) {
    return INSTANCE.getClass(cName, loader);
  }

  public static Class get(final String cName, final String chain) {
    return INSTANCE.getClass(cName, chain);
  }

  private ClassCache() {
  }

  /**
   * Not supported.
   */
  public void clear() {
    throw new UnsupportedOperationException();
  }

  /**
   * @param keyObj array as Object, [ClassName,ClassLoader|codebase]
   */
  public Object get(final Object keyObj) {
    // key[0] is the class name. key[1] picks the overload: a String is a codebase, and anything
    // else, null included, is cast to ClassLoader; a null loader then uses nullCache.
    final Object[] key = (Object[])keyObj;
    if (key[1] instanceof String)
      return getClass((String)key[0], (String)key[1]);
    return getClass((String)key[0], (ClassLoader)key[1]);
  }

  /**
   * Of course, this only describes the <i>current</i> state of the cache.
   */
  public boolean isEmpty() {
    // Reports empty only when neither the null-loader map nor the map of per-loader maps holds
    // anything.
    return cacheCache.isEmpty() && nullCache.isEmpty();
  }

  final Class getClass(final String cName, final ClassLoader loader) {
    // Only a FutureEntry value is acted on. Locking on the entry lets one thread load a given name
    // for a given loader while other threads wait and reuse its result.
    Object cValue = getLoaderCache(loader).get(cName);
    if (cValue instanceof FutureEntry) {
      final FutureEntry future = (FutureEntry)cValue;
      synchronized (future) {
        if (null == (cValue = future.get())) {
          // future.get(value) stores the load outcome, and the value it returns (MISS or a Class)
          // is what the code below works with.
          cValue = future.get(loadClass(cName, loader));
          // Record the result in the caches of the parent loaders as well.
          if (null != loader)
            if (MISS == cValue)
              addMiss(cName, loader.getParent());
            else {
              // The defining loader may be an ancestor of the requesting loader. Example: C asks,
              // its parent is B, and B's parent A defines the class. addHit fills B, then A, and
              // stops at A; addMiss then marks A's parent and its ancestors as misses.
              final ClassLoader vLoader = ((Class)cValue).getClassLoader();
              if (vLoader != loader)
                addHit(cName, cValue, vLoader, loader.getParent());
              // A null defining loader is the bootstrap loader, which has no parent to mark.
              if (null != vLoader)
                addMiss(cName, vLoader.getParent());
            }
        }
      }
    }
    // MISS is turned into null for callers.
    return (Class)(MISS == cValue ? null : cValue);
  }

  final Class getClass(final String cName, final String chain) {
    // Not cached: each call loads through RMIClassLoader with the codebase string inside a
    // privileged block. Any of the three caught failures leaves cl null, so null is returned.
    return (Class)AccessController.doPrivileged(new PrivilegedAction() {
      Class cl = null;

      public Object run() {
        try {
          cl = RMIClassLoader.loadClass(codebase, className);
        } catch (MalformedURLException ex) {
          Trc.ffdc(ex, CLASS, "getClass:144");
        } catch (NullPointerException ex) {
          Trc.ffdc(ex, CLASS, "getClass:146");
        } catch (ClassNotFoundException ex) {
          // here meaning that the class cannot be loaded
          if (Trc.isLoggable(1024L))
            Trc.info(1024L, CLASS, "ClassNotFoundException in RMIClassLoader.loadClass");
        }
        return cl;
      }

      // These initializers run when the anonymous object is constructed, before doPrivileged calls
      // run, so codebase and className are set even though they appear after run.
      String codebase = chain;

      String className = cName;
    });
  }

  private Object loadClass(final String cName, final ClassLoader loader) {
    // Starts as MISS, so every caught failure below returns MISS. The false argument keeps class
    // initialization from running.
    Object cValue = MISS;
    try {
      cValue = Class.forName(cName, false, loader);
    } catch (ClassNotFoundException ignore) {
    } catch (NullPointerException wrap) {
      if (Trc.isLoggable(1024L))
        Trc.info(1024L, cName, "cannot be found", CLASS, "loadClass:173");
    } catch (LinkageError bad) {
      Trc.ffdc(bad.toString(), CLASS, "loadClass:177");
    }
    return cValue;
  }

  private Cache getLoaderCache(final ClassLoader loader) {
    // A null loader uses nullCache; any other loader gets its map from cacheCache, keyed by that
    // loader.
    return null == loader ? nullCache : (Cache)cacheCache.get(loader);
  }

  private void addMiss(final String cName, final ClassLoader loader) {
    // Walks upward from the given loader and marks each unset entry as MISS. It stops at the first
    // entry that is already set, or after handling the null loader's map.
    Object cValue = getLoaderCache(loader).get(cName);
    if (cValue instanceof FutureEntry) {
      final FutureEntry future = (FutureEntry)cValue;
      synchronized (future) {
        if (null == future.get()) {
          future.get(MISS);
          if (null != loader)
            addMiss(cName, loader.getParent());
        }
      }
    }
  }

  private void addHit(final String cName, final Object cValue, final ClassLoader lastLoader,
      final ClassLoader loader) {
    // Fills unset entries with the found Class from loader upward. It stops after lastLoader (the
    // defining loader), after a null loader, or at an entry that already holds a value.
    Object nextValue = getLoaderCache(loader).get(cName);
    if (nextValue instanceof FutureEntry) {
      final FutureEntry future = (FutureEntry)nextValue;
      synchronized (future) {
        if (null == future.get()) {
          future.get(cValue);
          if (lastLoader != loader && null != loader)
            addHit(cName, cValue, lastLoader, loader.getParent());
        }
      }
    }
  }

  private final Cache nullCache = PlainCacheFactory.INSTANCE.create();

  private final Cache cacheCache = CacheFactories.SOFT.create(MapFactories.WEAK,
      PlainCacheFactory.INSTANCE);

  private static final class PlainCacheFactory implements ObjectFactory {
    public static final PlainCacheFactory INSTANCE = new PlainCacheFactory();

    public final Cache create() {
      return CacheFactories.PLAIN.create(MapFactories.HASH);
    }
  }
}
