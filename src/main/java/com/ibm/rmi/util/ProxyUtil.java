/*
 * Reproduces values across class-loader boundaries for a local RMI-IIOP call. copyObjects and
 * copyObject move arguments, results and exceptions into a target loader. System exceptions are
 * rebuilt, and remote objects are connected or given stubs loaded in that loader. Some values are
 * shared by reference, and the rest are serialized through an ObjectCopier. invokeWithClassLoaders
 * ties these together: it resolves the method in the service's loader, copies arguments in and
 * invokes. It then copies the return value, any Streamable out-values and any thrown Throwable
 * back into the client's loader. invokeWithPrivilege only makes a method accessible and calls it.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.UtilDelegateImpl;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.ObjectCopier;
import com.ibm.rmi.iiop.ObjectCopierFactory;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA.portable.UnknownException;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * <p>This is the central place for all work needed to be performed on arguments
 * and return values to prepare for RMI-IIOP "by value" semantics and EJB
 * "by reference" semantics.
 */
public final class ProxyUtil
{
    private static final String CLASS =
        com.ibm.rmi.util.ProxyUtil.class.getName();

    /**
     * Parameter list used to find the (String) constructor of each SystemException subclass when
     * cloning it.
     */
    private static final Class[] STRING_ARG_SPEC = { String.class };

    /**
     * Built once inside a privileged block and handed to every ObjectCopier this class creates.
     */
    private static final LoaderRetriever loaderRetriever =
        AccessController
            .doPrivileged(LoaderRetrieverFactory.ACCESS_ACTION)
                .create(com.ibm.rmi.util.ProxyUtil.class);

    /**
     * Copy (collaborator) arguments using object serialization if necessary.
     *
     * @param orb org.omg.CORBA.ORB
     * @param objects the objects on which the object serialization is performed
     * @return Object[] the copy of objects created by object serialization
     * @exception java.rmi.RemoteException
     */
    public static Object[] copyObjects(Object[] objects, // arguments
                                       ORB orb,
                                       ClassLoader loader,
                                       Class[] types, // argType
                                       Object[] arguments // caller's arguments
    ) throws java.rmi.RemoteException
    {
        if (Trc.isLoggable(1024L))
            Trc.begin(1024L, CLASS, "copyObjects:112");

        // A null array is returned as is.
        if (null == objects) return objects;

        // Make a shallow clone of the 'objects' array of type Object[] rather
        // than its original type Byte[] etc. before it is passed to
        // ObjectCopierFactory.

        if (Object.class != objects.getClass().getComponentType())
        {
            // Later steps store values of other types, such as stubs, back into slots, and a typed
            // array like Byte[] would throw ArrayStoreException. This copy leaves the caller's
            // typed array untouched. When the component type is already Object, the caller's own
            // array is updated in place and returned.
            Object[] saved = objects;
            objects = new java.lang.Object[saved.length];
            System.arraycopy(saved, 0, objects, 0, objects.length);
        }

        // Strings are passed by reference here; they are only written to the
        // copier stream after all other objects.
        boolean hasStrings = false;
        // Created lazily, when the first element needs serialization. Arrays holding only nulls,
        // exceptions, remote objects, CORBA objects and strings never build one.
        ObjectCopier copier = null;
        OutputStream outStream = null;

        try
        {
            for (int i = 0; i < objects.length; i++)
            {
                Object obj = objects[i];

                // If types is null, pass in null for the class parameter.
                Class cls =
                    (types != null && i < types.length) ? types[i] : null;

                if (null != obj)
                {
                    // obj == null cannot be copied anyway.
                    if (obj instanceof UnknownException)
                    {
                        // Rebuilt around the same original exception, which is not itself copied.
                        objects[i] =
                            new UnknownException(((UnknownException)obj).originalEx);
                        continue;
                    }
                    if (obj instanceof SystemException)
                    {
                        // SystemException always needs to be cloned
                        try
                        {
                            SystemException oldSysEx = (SystemException)obj;
                            // Relies on the subclass having a public (String) constructor. The
                            // minor code, completion status and cause are carried over, and the
                            // cause is shared, not copied.
                            SystemException newSysEx =
                                (SystemException)oldSysEx
                                    .getClass()
                                    .getConstructor(STRING_ARG_SPEC)
                                    .newInstance(oldSysEx.getMessage());
                            newSysEx.minor = oldSysEx.minor;
                            newSysEx.completed = oldSysEx.completed;
                            newSysEx.initCause(oldSysEx.getCause());
                            objects[i] = newSysEx;
                        }
                        catch(Exception ex)
                        {
                            // This UnexpectedException is a checked Exception, so the outer catch
                            // below catches it and the caller receives a MarshalException.
                            Trc.ffdc(ex, CLASS, "copyObjects:159");
                            // We should never get here
                            throw new java.rmi.UnexpectedException(objects.toString());
                        }
                        continue;
                    }
                    if (obj instanceof java.rmi.Remote)
                    {
                        // The connected result replaces the element, using the declared type for
                        // element i.
                        objects[i] =
                            Utility.autoConnect(obj, orb, loader, cls, true);
                        continue;
                    }

                    if (obj instanceof String)
                    {
                        // Strings stay in the array by reference. The flag only causes them to be
                        // written to the copier stream after every other value, and only if a
                        // stream was created.
                        hasStrings = true;
                        continue;
                    }
                    if (obj instanceof org.omg.CORBA.Object)
                    {
                        if (null != loader)
                            // Only copied when a target loader is given
                            objects[i] = copyCORBAObject(obj, orb, loader, cls);
                        continue;
                    }

                    // With no target loader, the element is passed by reference if the ORB allows
                    // it; otherwise it falls through to serialization.
                    if (loader == null)
                    {
                        // Without a target loader, pass by reference if the
                        // ORB allows it.
                        if (doPassByReference(obj, orb)) continue;
                    }

                    if (null == copier)
                    {
                        // The copier receives the working array and the caller's arguments along
                        // with the target loader.
                        copier = 
                            ObjectCopierFactory.create(orb, 
                                                       loader, 
                                                       loaderRetriever, 
                                                       objects, 
                                                       arguments);
                        outStream = copier.getOutputStream();
                    }

                    // Non-Serializable elements are treated as Streamable: hasNonNullValue reads
                    // their public value field, and only a set value is written. An element
                    // without that field, or one that is not Streamable, throws, and the outer
                    // catch turns that into a MarshalException.
                    if (obj instanceof Serializable)
                        outStream.write_value((Serializable)obj);
                    else if (hasNonNullValue(obj))
                        ((Streamable)obj)._write(outStream);
                }
            }

            // If no copier was created, nothing was serialized, and the array is returned with
            // only its in-place replacements.
            if (null != outStream)
            {
                if (hasStrings)
                    for (int i = 0; i < objects.length; i++)
                        if (objects[i] instanceof String)
                            outStream.write_value((String)objects[i]);

                // The stream is closed before waitForCompletion is called.
                outStream.close();

                copier.waitForCompletion();
            }
            return objects;
        }
        catch (SystemException e)
        {
            // CORBA system exceptions become RemoteExceptions through Util.mapSystemException. Any
            // other failure becomes a MarshalException with a NotSerializableException cause.
            Trc.ffdc(e, CLASS, "copyObjects:207");
            throw Util.mapSystemException(e);
        }
        catch (Exception e)
        {
            Trc.ffdc(e, CLASS, "copyObjects:210");
            throw new java.rmi.MarshalException
                ("Exception occurred in server thread",
                 new java.io.NotSerializableException());
        }
    }

    /**
     * This is the same as copyObjects() except that it works for a single
     * object.
     */
    public static Object copyObject(Object object, ORB orb,
                                    ClassLoader loader, // callee's classloader
                                    Class cls // callee's class
    ) throws java.rmi.RemoteException
    {
        if (Trc.isLoggable(1024L))
            Trc.begin(1024L, CLASS, "copyObject:229");

        if (null == object) return object;

        // Do not copy immutable objects
        Class objectClass = object.getClass();
        // Exact class checks. These wrapper types and String are final, so no subclass can slip
        // past, and they are shared even when a target loader is given.
        if (String.class == objectClass
            || Boolean.class == objectClass
            || Byte.class == objectClass
            || Character.class == objectClass
            || Short.class == objectClass
            || Integer.class == objectClass
            || Long.class == objectClass
            || Float.class == objectClass
            || Double.class == objectClass)
        return object; 

        if (object instanceof UnknownException)
            return new UnknownException(((UnknownException)object).originalEx);
        if (object instanceof SystemException)
        {
            // SystemException always needs to be cloned
            try
            {
                SystemException oldSysEx = (SystemException)object;
                SystemException newSysEx =
                    (SystemException)oldSysEx.getClass().getConstructor(
                        STRING_ARG_SPEC).newInstance(oldSysEx.getMessage());
                newSysEx.minor = oldSysEx.minor;
                newSysEx.completed = oldSysEx.completed;
                newSysEx.initCause(oldSysEx.getCause());
                return newSysEx;
            }
            catch(Exception ex)
            {
                // Exception cloning here sits outside the try below, so a failure reaches the
                // caller as this UnexpectedException rather than as a MarshalException.
                Trc.ffdc(ex, CLASS, "copyObject:265");
                // We should never get here
                throw new java.rmi.UnexpectedException(object.toString());
            }
        }

        try {
        // Remote objects are connected through autoConnect even when there is no target loader.
        if (object instanceof java.rmi.Remote)
            return Utility.autoConnect(object, orb, loader, cls, true);

        if (object instanceof org.omg.CORBA.Object)
        {
            if (null != loader)
                // Only copied when a target loader is given
                object = copyCORBAObject(object, orb, loader, cls);
            return object;
        }

        // Without a target loader, pass by reference if the ORB allows it
        if (loader == null && doPassByReference(object, orb)) return object;

        // Reached by objects that are neither Remote nor CORBA objects, where either a target
        // loader was given or pass by reference was refused.
        Class objClass = object.getClass();
        Class objComponentType = objClass.getComponentType();

        if (objComponentType != null)
        {
            // Primitive arrays need no loader, so a clone is a full copy.
            if (objComponentType.isPrimitive())
            {
                // If the object is a primitive array, clone the array.
                if (boolean.class == objComponentType)
                    return ((boolean[])object).clone();
                if (byte.class == objComponentType)
                    return ((byte[])object).clone();
                if (char.class == objComponentType)
                    return ((char[])object).clone();
                if (short.class == objComponentType)
                    return ((short[])object).clone();
                if (int.class == objComponentType)
                    return ((int[])object).clone();
                if (long.class == objComponentType)
                    return ((long[])object).clone();
                if (float.class == objComponentType)
                    return ((float[])object).clone();
                if (double.class == objComponentType)
                    return ((double[])object).clone();
            }

            // A shallow clone suffices because the elements are immutable. Example: a String[] of
            // two names returns a new array holding the same two String objects. The check is on
            // the exact component type, so an Object[] holding Strings is serialized instead.
            if (String.class == objComponentType
                    || Boolean.class == objComponentType
                    || Byte.class == objComponentType
                    || Character.class == objComponentType
                    || Short.class == objComponentType
                    || Integer.class == objComponentType
                    || Long.class == objComponentType
                    || Float.class == objComponentType
                    || Double.class == objComponentType)
                {
                    // If the object is a Boolean, String or
                    // Numeric wrapper array, clone the array.
                return ((Object[])object).clone();
                }
        }

        // We only reach this point if the parameter is not a primitive or String 
        // array and not remotable

        ObjectCopier copier = null;
        OutputStream outStream = null;
        Object value = null;

        // Serializable values are written through the copier, and getCopy below yields the copy.
        if (object instanceof Serializable) {
            copier = ObjectCopierFactory.create(orb, loader, loaderRetriever);
            outStream = copier.getOutputStream();
            outStream.write_value((Serializable)object);
        } else {
            // A value that is neither Serializable nor Streamable throws ClassCastException here,
            // which becomes a MarshalException.
            Streamable streamableObj = (Streamable)object;

            // The class is reloaded by name in the target loader so the copy's class matches the
            // callee's. Without a loader the original class is used, and newInstance needs an
            // accessible no-argument constructor.
            Class sClass = streamableObj.getClass();
            
            // Ensure the streamable implementation class is loaded by correct
            // class loader
            if (null != loader)
                sClass = Class.forName(sClass.getName(), false, loader);

            // Prepare for copy ...
            value = sClass.newInstance();

            // ... but do not bother if the Streamable value
            // object has no data -- copy is already as it will ever be.
            if (hasNonNullValue(streamableObj))
            {
                // Now go ahead and copy.
                copier =
                    ObjectCopierFactory.create(orb, loader, loaderRetriever, value);
                // The empty instance made above is handed to the copier together with the data
                // written from the original.
                outStream = copier.getOutputStream();
                streamableObj._write(outStream);
            }
        }

        // outStream is null only for a Streamable whose value field is null. In that case the
        // freshly made empty instance is returned as the copy.
        if (null != outStream)
        {
            outStream.close();

            value = copier.getCopy();
        }
        return value;
	} catch (SystemException e) {
            Trc.ffdc(e, CLASS, "copyObject:363");
            throw Util.mapSystemException(e);
	} catch (Exception e) {
            Trc.ffdc(e, CLASS, "copyObject:366");
            throw new java.rmi.MarshalException
                ("Exception occurred in server thread",
                 new java.io.NotSerializableException());
	}
    }

    /*
     * Assumption this method will only be invoked on Streamable
     * value objects.
     */
    private static boolean hasNonNullValue(final Object obj)
    throws Exception
    {
        // Reflection runs under doPrivileged, and getField sees public fields only, inherited ones
        // included. A missing field reaches the caller wrapped in PrivilegedActionException, which
        // both copy methods turn into a MarshalException.
        return (null != AccessController.doPrivileged(new PrivilegedExceptionAction()
        {
            public Object run()
            throws Exception
            {
                // Throws NoSuchFieldException if there is no public "value" field.
                return obj.getClass().getField("value").get(obj);
            }
        }));
    }

    private static boolean doPassByReference(Object object, ORB orb)
    {
        // Pass-by-reference parameter or return value.
        return UtilDelegateImpl.doPassByReference(object, orb);
    }

    /**
     * Makes an equivalent stub in the target loader for a CORBA object without a local
     * implementation. A DynamicStub only tries loadProxyStub with false. Other objects try, in
     * order: loadProxyStub with true if Remote, the same class name in the loader, a stub name
     * derived from cls's repository id, and loadProxyStub with false if Remote.
     */
    private static Object copyStubObject(Object object, ClassLoader loader, Class cls)
    throws Exception
    {
        Object result = null;
        if (object instanceof DynamicStub)
        {
            org.omg.CORBA.portable.ObjectImpl impl =
                ((DynamicStub)object).getStub();
            if ((result = Utility.loadProxyStub(impl, cls, loader, false)) != null)
            {
                return result;
            }
        }
        else
        {
            ObjectImpl impl = (ObjectImpl)object;
            if (object instanceof java.rmi.Remote)
                if ((result = Utility.loadProxyStub(impl, cls, loader, true)) != null)
                    return result;

            try{
                // typical case
                result =
                    Class.forName(object.getClass().getName(), false, loader).newInstance();
            }
            catch(ClassNotFoundException cnfeOne){
                // Build the stub name from the repository id of the class.
                try{
                    // Reached when the object's own class is absent from the target loader. A
                    // second ClassNotFoundException is ignored, so the remaining attempt still
                    // runs.
                    result =
                        Class.forName(Utility.stubNameFromRepID
                            (RepositoryId.createForAnyType(cls)),
                            false,
                            loader).newInstance();
                } catch (ClassNotFoundException e) {
                    // DO NOTHING
                }
            }

            if (result != null)
            {
                // The new stub is given the original's delegate, so both refer to the same object.
                // If the delegate is disconnected, BAD_OPERATION is logged and the stub is
                // returned without one.
                ObjectImpl jdkStub = (ObjectImpl)result;
                try
                {
                    org.omg.CORBA.portable.Delegate del =
                        ((org.omg.CORBA.portable.ObjectImpl)object)._get_delegate();
                    Utility.checkNotDisconnectedDelegate
                        ("ProxyUtil.copyStubObject", del);
                    jdkStub._set_delegate(del);
                    return jdkStub;
                }
                catch (org.omg.CORBA.BAD_OPERATION e) {
                    if (Trc.isLoggable(1024L))
                        Trc.warn(e, CLASS, "copyStubObject:450");
                    // DO NOTHING
                }
                return jdkStub;
            }

            if (object instanceof java.rmi.Remote)
                if ((result = Utility.loadProxyStub(impl, cls, loader, false)) != null)
                    return result;

        }
        // Reached by a DynamicStub with no proxy stub, and by other objects when every attempt
        // yields nothing.
        throw new ClassNotFoundException("Can't create copy stub for " + cls);
    }

    /**
     * Locally implemented objects (InvokeHandler, DynamicImplementation or Servant) are connected
     * to the ORB first if their delegate is disconnected, then given a stub loaded in the target
     * loader. Anything else is already a stub and goes to copyStubObject.
     */
    private static Object copyCORBAObject(Object object, ORB orb,
                                          ClassLoader loader, Class cls)
        throws Exception
    {
        // There is an implementation present locally for the
        // object being copied.
        boolean serviceClient =
            (object instanceof org.omg.CORBA.portable.InvokeHandler) ||
            (object instanceof org.omg.CORBA.DynamicImplementation) ||
            (object instanceof org.omg.PortableServer.Servant);

        // Otherwise copy the stub.
        if (!serviceClient)
            return copyStubObject(object, loader, cls);

        // Connect the object to the ORB if its delegate is not available.
        try
        {
            Utility.checkNotDisconnectedDelegate
                       ("ProxyUtil.copyCORBAObject",
                        ((org.omg.CORBA.portable.ObjectImpl)object)._get_delegate());
        }
        catch (org.omg.CORBA.BAD_OPERATION e)
        {
            if (Trc.isLoggable(512L))
                Trc.info(512L, e, CLASS, "copyCORBAObject:487");
            // This package's own ORB class is connected through internalConnect; any other ORB
            // uses the standard connect.
            if (orb instanceof com.ibm.rmi.corba.ORB)
                ((com.ibm.rmi.corba.ORB)orb)
                    .internalConnect((org.omg.CORBA.Object)object);
            else
                orb.connect((org.omg.CORBA.Object)object);
        }

        org.omg.CORBA.Object objInst = null;
        objInst =
            Utility.loadStub(object, cls, loader, null, true);

        // A missing stub surfaces as ClassNotFoundException, which the copy methods turn into a
        // MarshalException.
        if (objInst == null)
            throw new ClassNotFoundException
                ("Can't load stub for " + object.getClass().getName());
        return objInst;
    }

    public static Object invokeWithPrivilege(final ORB orb,
                                             final Method method,
                                             final Object fArgs[],
                                             final Object targetObject)
      throws Throwable
    {
      // Read before the call so the log line reflects the original state. setAccessible(true)
      // stays in effect on this Method object afterwards.
      final boolean isAccessible = method.isAccessible();
      if (!isAccessible && Trc.isLoggable(512L))
        Trc.info(512L, method.getDeclaringClass().getName() + "." +
                 method.getName() + " is not accessible", CLASS,  "invokeWithPrivilege:526");
      try
      {
        return AccessController.doPrivileged(new PrivilegedExceptionAction()
        {
          public Object run()
          throws Exception
          {
            if (!isAccessible)
              method.setAccessible(true);
            return method.invoke(targetObject, fArgs);
          }
        });
      }
      catch (PrivilegedActionException e)
      {
        // Unwraps both layers so the caller sees the exception the invoked method threw. Unchecked
        // exceptions from run pass straight through doPrivileged.
        Throwable t = e.getException();
        if (t instanceof InvocationTargetException)
          t = ((InvocationTargetException)t).getTargetException();
        throw t;
      }
    }

    public static Object invokeWithClassLoaders(final ORB orb,
                                                final Method method,
                                                final Object[] arguments,
                                                Object service,
                                                Object client)
      throws Throwable
    {
    	
        // The actual objects' loaders set the direction: arguments go into the service's loader,
        // and results come back into the client's.
        ClassLoader clientClassLoader = client.getClass().getClassLoader();
        ClassLoader serviceClassLoader = service.getClass().getClassLoader();

        try
        {
            boolean hasStreamables = false;
            
            final String name = method.getName();
            Class[] parameterTypes = method.getParameterTypes();
            Class returnType = method.getReturnType();
            final Class parms[] =
                (parameterTypes != null)
                    ? new Class[parameterTypes.length]
                    : null;

            if (parameterTypes != null)
                for (int i = 0; i < parameterTypes.length; i++) {
                    // Only one array level is unwrapped. Example: int[] is kept as int[]. Foo[] is
                    // reloaded under its array name in the service loader, which Class.forName
                    // accepts. int[][] has component int[], which is not primitive, so it is
                    // looked up by name too.
                    Class elemType = 
                        parameterTypes[i].isArray()
                            ? parameterTypes[i].getComponentType()
                            : parameterTypes[i];
                    
                    parms[i] =
                        elemType.isPrimitive()
                            ? parameterTypes[i]
                            : Class.forName(parameterTypes[i].getName(), false, serviceClassLoader);
                    
                    // Uses the client-side element type, so arrays of Streamable holders also
                    // count.
                    if (Streamable.class.isAssignableFrom(elemType)) { 
                        hasStreamables = true;
                    }
                } 
            
            // Find method in the right classloader.
            
            final Method fMethod = (Method)AccessController.doPrivileged(
                new PrivilegedExceptionAction()
                {
                    public Object run()
                        throws Exception
                    {
                        // getMethod finds only public methods, declared or inherited, whose
                        // parameters match the reloaded types exactly.
                        Method m = service.getClass().getMethod(name, parms);
                        m.setAccessible(true);
                        return m;
                    }
                });

            // Copy(!) arguments into correct classloader for service method
            Object[] argsIn = arguments;  // "in" args for method.invoke()
            // copyObjects updates and returns the array it is given when its component type is
            // Object. argsIn then receives the service-side values while arguments keeps the
            // client's originals. Those service-side Streamables, possibly changed by the call,
            // are the ones copied back.
            if (hasStreamables) { 
                // Keep a separate array so the server side Streamable values
                // can be copied back to the client afterwards.
                argsIn = new Object[arguments.length];
                System.arraycopy(arguments, 0, argsIn, 0, arguments.length);
            } 
            
            // Copy into server/callee ClassLoader context.  Need parameters info in case
            // Streamable arguments need to use the types.
            final Object fArgs[] = copyObjects(argsIn, orb, serviceClassLoader, parms, null);

            // Invoke the method.

            Object returnValue = null;
            try
            {
                returnValue =
                    AccessController.doPrivileged(new PrivilegedExceptionAction()
                    {
                        public Object run()
                            throws Exception
                        {
                            return fMethod.invoke(service, fArgs);
                        }
                    });
            }
            catch (PrivilegedActionException e)
            {
                Throwable t = e.getException();
                if (t instanceof InvocationTargetException)
                    t = ((InvocationTargetException)t).getTargetException();
                throw t;
            }

            if (hasStreamables)
            {
                // Now need to copy *out* params and return value.
                // Only Streamable arguments are copied back; the others are null.
                Object[] copyOutAndReturnArgs = new Object[arguments.length + 1];
                // Example: with arguments (a, h), where h is Streamable, the array becomes [null,
                // h2, ret], h2 being h's service-side copy. copyObjects skips the null, and the
                // return value, past the end of parameterTypes, gets a null type. Only slot 1 then
                // replaces arguments[1], and slot 2 is returned.
                for (int i = 0; i < arguments.length; i++) 
                    copyOutAndReturnArgs[i] = 
                        (arguments[i] instanceof Streamable) ? argsIn[i] : null;
                
                copyOutAndReturnArgs[arguments.length] = returnValue;
                
                Object[] copyOutAndReturnArgsCopy = 
                    copyObjects(copyOutAndReturnArgs, orb, 
                                clientClassLoader, 
                                parameterTypes, arguments);
                
                for (int i = 0; i < arguments.length; i++) { 
                    
                    // Copy back the Streamable arguments.
                    if ( null !=  copyOutAndReturnArgsCopy[i] ) 
                        arguments[i] = copyOutAndReturnArgsCopy[i];
                }
                
                return copyOutAndReturnArgsCopy[arguments.length];

            } else {
                // Without Streamables only the return value is copied, using the declared return
                // type.
                return copyObject(returnValue, orb, clientClassLoader, returnType);
            }
        }
        catch (Throwable t)
        {
            // Any Throwable from the lookup, the copying or the call itself is copied into the
            // client's loader before being rethrown. If that copy fails, copyObject's
            // RemoteException is thrown instead.
            throw (Throwable)copyObject(t, orb, clientClassLoader, null);
        }
    }
}
