package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.util.MethodNames;
import com.ibm.rmi.util.ProxyUtil;
import com.ibm.rmi.util.RepositoryId;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * This class is an IIOP dynamic stub and is used to marshal arguments
 * for calls to non-Java or co-located servants. An instance of
 * ProxyStub is linked to a ClientDelegate that performs the invocations.
 */
public class ProxyStub extends Stub implements InvocationHandler {

    private static final String CLASS = ProxyStub.class.getName();

    private static final long serialVersionUID = -8706313479903292541L;

    /**
     * Returns a new DynamicStub backed by a ProxyStub and proxied by dynamic proxy.
     *
     * @param remoteInterface the RMI interface for this stub.
     * @param loader class loader for dynamic proxy.
     * @param delegate for the ClientDelegate or co-located ServantDelegate.
     * @return a DynamicStub implementing remoteInterface.
     */
    public static DynamicStub createProxyStub(Class remoteInterface, ClassLoader loader, Delegate delegate) {
        Object proxyStub = null;
        Class[] interfaces;
        // Remote is added to the proxy's interfaces only when remoteInterface does not already
        // extend it, so every stub is both a Remote and a CORBA object either way.
        if (Remote.class.isAssignableFrom(remoteInterface)) {
            interfaces = new Class[] {
                remoteInterface,
                org.omg.CORBA.Object.class,
                DynamicStub.class
            };
        } else {
            interfaces = new Class[] {
                remoteInterface,
                Remote.class,
                org.omg.CORBA.Object.class,
                DynamicStub.class
            };
        }
        // The ProxyStub is the invocation handler, so every call on the returned proxy goes
        // through invoke below.
        return (DynamicStub) Proxy.newProxyInstance(loader, interfaces,
                                                    new ProxyStub(remoteInterface, delegate));
    }

    /**
     * Transient because MethodNames is not serialized with the stub; readObject rebuilds it from
     * rmiInterface.
     */
    private transient MethodNames nameMapper;
    private Class rmiInterface;
    private String repId;

    /**
     * Public constructor for ProxyStub.
     * @param remoteInterface the remote interface for the a remote object.
     * @param delegate for the ClientDelegate or co-located ServantDelegate.
     */
    public ProxyStub(Class remoteInterface, Delegate delegate) {
        rmiInterface = remoteInterface;
        // The one repository id is fixed at construction and is the only entry that _ids returns.
        repId = RepositoryId.createForJavaType(remoteInterface);
        nameMapper = MethodNames.createMapper(remoteInterface);
        _set_delegate(delegate);
    }

    /**
     * Return RMI-IIOP RepositoryId.
     * <p>
     * @return StringIDL formatted RepositoryId.
     */
    @Override
    public String[] _ids() {
        return new String[] { repId };
    }

    /**
     * InvocationHandler.invoke implementation that performs remote invocation
     * after mapping call stack method to IDL operation name.
     *
     * @param proxy the dynamic proxy.
     * @param m callstack method to invoke.
     * @param args arguments to pass to method call.
     * @return result of method invocation.
     * @throws Throwable rmiInterface exceptions and RemoteExceptions.
     */
    public Object invoke(Object proxy, Method m, Object[] args)
        throws Throwable
    {
        Class methodClass = m.getDeclaringClass();

        // Object and CORBA.Object methods run on this stub itself rather than remotely, so calls
        // like equals, hashCode and _is_a use the Stub behavior.
        if ((methodClass == Object.class) ||
            (methodClass == org.omg.CORBA.Object.class)) {

            return m.invoke(this, args);

        } else if (methodClass == DynamicStub.class) {

            // DynamicStub methods act on this handler, not the proxy, so the handler object itself
            // is returned.
            return this;

        } else {

            return invokeRMI(proxy, m, args);

        }
    }

    /**
     * Called if method is not Object or CORBA.Object. Performs either a
     * remote invocation if Util.isLocal(this) is false, or a local
     * co-located call if Util.isLocal(this) is true.
     */
    private Object invokeRMI(Object proxy, Method m, Object[] args)
        throws Exception
    {
        // The Java method is mapped to its IDL operation name before either path, because both the
        // servant lookup and the request use that name.
        String operationName = nameMapper.mapMethod(m);
        if (Util.isLocal(this)) { // co-located
            ServantObject so = _servant_preinvoke(operationName, rmiInterface);
            // A null ServantObject means the servant cannot be called locally now; the call is
            // retried, and Util.isLocal is checked again.
            if (so == null) {
                return invokeRMI(proxy, m, args);
            }
            try {
                org.omg.CORBA.ORB orb = _orb();
                // When the servant class implements the declaring interface, the method can be
                // called on it directly; otherwise invokeWithClassLoaders is used.
                if (m.getDeclaringClass().isAssignableFrom(so.servant.getClass())) {

                    // Local invocation of method on tied servant implementation.

                    try {
                        // Copy arguments before invocation.
                        args = ProxyUtil.copyObjects(args, orb, null, null, null);

                        Object result =
                            ProxyUtil.invokeWithPrivilege(orb, m, args, so.servant);

                        // Copy result before returning to client.
                        return ProxyUtil.copyObject(result, orb, null, null);

                    } catch (Throwable t) {

                        if (Trc.isLoggable(512L))
                            Trc.info(512L,
                                     t.toString(),
                                     CLASS,
                                     "invokeRMI:237");//$NON-NLS-1$
                        // Copy exception before throwing to client.
                        t = (Throwable)ProxyUtil.copyObject(t, orb, null, null);
                        // Declared exceptions other than RemoteExceptions are thrown as they
                        // are, as in the branch below.
                        if (!(t instanceof RemoteException))
                            for (Class declared : m.getExceptionTypes())
                                if (declared.isAssignableFrom(t.getClass()))
                                    throw (Exception) t;
                        throw Util.wrapException(t);
                    }

                } else { // Interface on servant.

                    try {
                        // Use class loaders to detect if exception is in RMI
                        // interface.
                        return ProxyUtil
                            .invokeWithClassLoaders(orb, 
                                                    m, 
                                                    args, 
                                                    so.servant, 
                                                    proxy);

                    } catch (Throwable t) {

                        if (Trc.isLoggable(512L))
                            Trc.info(512L,
                                     t.toString(),
                                     CLASS,
                                     "invokeRMI:248");//$NON-NLS-1$

                        Class exceptionClass = t.getClass();
                        // RemoteExceptions are wrapped by Util.wrapException; other exceptions
                        // pass through unchanged only when the method's throws clause declares a
                        // supertype of them.
                        if (RemoteException.class
                            .isAssignableFrom(exceptionClass)) {

                            throw Util.wrapException(t);

                        } else {

                            Class[] rmiExceptions = m.getExceptionTypes();
                            for (int i = 0; i < rmiExceptions.length; i++) {
                                if (rmiExceptions[i]
                                    .isAssignableFrom(exceptionClass)) {
                                    throw (Exception) t;
                                }
                            }

                            // Anything not declared by the method is wrapped rather than thrown as
                            // is.
                            throw Util.wrapException(t);
                        }
                    }
                }
            } finally {
                // Always paired with the successful _servant_preinvoke above, even when the call
                // throws.
                _servant_postinvoke(so);
            }

        } else { // Foreign remote call.
            try {
                // Create an output stream and marshal arguments based on
                // Java reflection types.

                Class[] argumentTypes = m.getParameterTypes();
                Class returnType = m.getReturnType();
                InputStream in = null;

                try {
                    OutputStream out = 
                        (OutputStream) _request(operationName, true);

                    // A method with no parameters can get null args from the proxy, so marshalling
                    // is skipped then.
                    if (args != null) {
                        marshalParameters(out, argumentTypes, args);
                    }

                    in = (InputStream) _invoke(out);

                    Object result = null;
                    // Void methods read nothing from the reply and return null.
                    if (returnType != Void.TYPE) {
                        result = unmarshalReply(in, returnType);
                    }

                    return result;

                } catch (ApplicationException e) {

                    in = (InputStream) e.getInputStream();

                    //
                    // RMI Interface
                    //
                    String exceptionId = in.read_string();
                    String exceptionClassName =
                       RepositoryId.get(exceptionId).getClassName();
                    // An exception id whose Java class name ends in "Ex" is matched against the
                    // method's declared exceptions both as the name with "Ex" removed and as that
                    // name plus "Exception". For example, "FooEx" is checked as "Foo" and
                    // "FooException".
                    if (exceptionClassName.endsWith("Ex")) { //$NON-NLS-1$
                        // chop off Ex
                        exceptionClassName =
                            exceptionClassName.substring(
                                         0,
                                         exceptionClassName.length() - 2);
                        String exceptionClassAltName =
                            exceptionClassName + "Exception"; //$NON-NLS-1$

                        Class[] exceptions = m.getExceptionTypes();
                        for (int i = 0; i < exceptions.length; i++) {
                            if (exceptions[i].getName().equals(
                                    exceptionClassName)
                                ||
                                exceptions[i].getName().equals(
                                    exceptionClassAltName)) {
                                // The exception body is read as a value of the matching declared
                                // type and thrown as a checked exception.
                                throw (Exception) in.read_value(exceptions[i]);
                            }
                        }
                    }
                    if (Trc.isLoggable(512L))
                        Trc.info(512L,
                                 e.toString(),
                                 exceptionId, 
                                 CLASS,
                                 "invokeRMI:203");//$NON-NLS-1$
                    // Any exception id that fits no declared exception is reported as
                    // UnexpectedException, with the id as its message.
                    throw new UnexpectedException(exceptionId);

                } catch (RemarshalException e) {
                    //
                    // Re-try this if possible.
                    //
                    return invokeRMI(proxy, m, args);

                } finally {
                    // Also reached when in is still null, which happens if _request or _invoke
                    // failed before a reply arrived.
                    _releaseReply(in);
                }
            } catch (SystemException s) {
                // CORBA system exceptions are turned into their RMI equivalents for the caller.
                throw Util.mapSystemException(s);

            }
        }
    }

    /**
     * ORB marshal calls to appropriate Java calls based on the 
     * Java reflection types.
     *
     * @param out on which to marshal parameters.
     * @param argm in the RMI profile.
     * @param args Object array containing arguments.
     */
    private void marshalParameters(OutputStream out /* IIOP */,
                                   Class[] argm,
                                   Object[] args)
    {

        // Assumes args and argm have the same length and order, as given by the Method's parameter
        // types.
        for (int i = 0; i < args.length; i++) {
            Class argType = argm[i];
            Object arg = args[i];

            // The primitive branches unbox without a null check. In CORBA terms, int goes out as
            // long, long as longlong and char as wchar.
            if (argType.isPrimitive()) {

                if (argType == Boolean.TYPE) {
                    out.write_boolean(((Boolean) arg)
                        .booleanValue());

                } else if (argType == Byte.TYPE) {
                    out.write_octet(((Byte) arg).byteValue());

                } else if (argType == Short.TYPE) {
                    out.write_short(((Short) arg).shortValue());

                } else if (argType == Integer.TYPE) {
                    out.write_long(((Integer) arg).intValue());

                } else if (argType == Long.TYPE) {
                    out.write_longlong(((Long) arg).longValue());

                } else if (argType == Character.TYPE) {
                    out.write_wchar(((Character) arg).charValue());

                } else if (argType == Float.TYPE) {
                    out.write_float(((Float) arg).floatValue());

                } else if (argType == Double.TYPE) {
                    out.write_double(((Double) arg).doubleValue());
                }

            } else {

                // Arrays are always sent as value types, with no ObjectStreamClass lookup.
                if (argType.isArray()) {
                    out.write_value((Serializable) arg, argType);

                } else {

                    // Streams that do not report a partner version use PartnerVersion.UNKNOWN, so
                    // the value, abstract interface and other checks still have a version to test.
                    PartnerVersion partner = 
                        (out instanceof PartnerVersion
                            ? (PartnerVersion) out
                            : PartnerVersion.UNKNOWN);

                    ObjectStreamClass osc =
                        ObjectStreamClass
                            .lookup(argType,
                                    partner.getPartnerMajor(),
                                    partner.getPartnerMinor());

                    // The order of these checks sets the encoding. A type that counts as both a
                    // value type and something else is always sent as a value.
                    if (osc.isValueType(partner)) {
                        out.write_value((Serializable) arg, argType);

                    } else if (osc.isRemoteInterface()) {
                        Util.writeRemoteObject(out, arg);

                    } else if (osc.isAbstractInterface(partner)) {
                        Util.writeAbstractObject(out, arg);

                    } else if (osc.isAny()) {
                        Util.writeAny(out, arg);

                    } else {

                        MARSHAL mcp =
                            new MARSHAL("Proxy stub unable to marshal " + argType,
                                        1229125865,
                                        CompletionStatus.COMPLETED_NO);
                        throw mcp;
                    }
                }
            }
        }
    }

    /**
     * ORB unmarshals a return value from a remote invocation.
     *
     * @param in to unmarshal return value.
     * @param returnType class to unmarshal.
     * @return Object unmarshaled from in.
     */
    private Object unmarshalReply(InputStream in /* IIOP */,
                                  Class returnType)
    {
        Object result = null;

        // The read order and CORBA types here must mirror marshalParameters, so both sides agree
        // on the wire format.
        if (returnType.isPrimitive()) {

            if (returnType == Boolean.TYPE) {
                result = new Boolean(in.read_boolean());

            } else if (returnType == Byte.TYPE) {
                result = new Byte(in.read_octet());

            } else if (returnType == Short.TYPE) {
                result = new Short(in.read_short());

            } else if (returnType == Integer.TYPE) {
                result = new Integer(in.read_long());

            } else if (returnType == Long.TYPE) {
                result = new Long(in.read_longlong());

            } else if (returnType == Character.TYPE) {
                result = new Character(in.read_wchar());

            } else if (returnType == Float.TYPE) {
                result = new Float(in.read_float());

            } else if (returnType == Double.TYPE) {
                result = new Double(in.read_double());
            }

        } else {

            if (returnType.isArray()) {
                result = in.read_value(returnType);

            } else {
                PartnerVersion partner = 
                    (in instanceof PartnerVersion
                         ? (PartnerVersion) in
                         : PartnerVersion.UNKNOWN);
                ObjectStreamClass osc =
                    ObjectStreamClass.lookup(returnType,
                                             partner.getPartnerMajor(),
                                             partner.getPartnerMinor());

                if (osc.isValueType(partner)) {
                    result = in.read_value(returnType);

                } else if (osc.isRemoteInterface()) {
                    result = in.read_Object(returnType);

                } else if (osc.isAbstractInterface(partner)) {
                    result = in.read_abstract_interface(returnType);

                } else if (osc.isAny()) {
                    result = Util.readAny(in);

                } else {
                    MARSHAL mcp =
                        new MARSHAL("Proxy stub unable to unmarshal " + returnType,
                                    1229125866,
                                    CompletionStatus.COMPLETED_NO);
                    throw mcp;
                }
            }
        }
        return result;
    }

    private void readObject(ObjectInputStream aStream) 
        throws IOException, ClassNotFoundException
    {
        aStream.defaultReadObject();
        // Rebuilds the transient mapper after deserialization; without it invokeRMI would fail on
        // a null nameMapper.
        nameMapper = MethodNames.createMapper(rmiInterface);
    }

}
