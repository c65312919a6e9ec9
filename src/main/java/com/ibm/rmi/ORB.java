package com.ibm.rmi;

import com.ibm.CORBA.nio.Sink;
import com.ibm.jtc.orb.nio.CDROutputHandler;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.rmi.corba.AnyImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.util.Interop;

import java.applet.Applet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;

/**
 * Base of the broker's ORB: its settings, its life cycle, its streams, Anys
 * and TypeCodes, value factories and the reading of stringified object
 * references.
 *
 * <p>Settings are the properties given to ORB.init, then the system
 * properties; here com.ibm.CORBA.UseAlternativeRepIDEncoding and
 * com.ibm.CORBA.UseChannelFramework (both false by default). An ORB made by ORB.init() without arguments is the singleton:
 * it has only the system properties and cannot be shut down or destroyed.
 * Once shut down, every operation but destroy raises BAD_INV_ORDER; once
 * destroyed, every operation raises OBJECT_NOT_EXIST.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB {

    private static final int RUNNING = 0;
    private static final int SHUT_DOWN = 1;
    private static final int DESTROYED = 2;

    /**
     * Settings given to ORB.init, copied in by keep; they take precedence over system properties
     * of the same name.
     */
    private final Properties properties = new Properties();

    private final Map<String, ValueFactory> valueFactories =
            Collections.synchronizedMap(new HashMap<String, ValueFactory>());

    /**
     * Volatile so that checkAlive, which runs without the lock, sees the state that the
     * synchronized shutdown and destroy set.
     */
    private volatile int state = RUNNING;

    /**
     * Stays true unless set_parameters runs. ORB.init() without arguments never calls it, which is
     * how the singleton is told apart.
     */
    private boolean singleton = true;

    private Interop interop;

    private boolean useChannelFramework;

    private SubcontractRegistry subcontractRegistry;

    @Override
    protected void set_parameters(String[] args, Properties props) {
        keep(props);
    }

    @Override
    protected void set_parameters(Applet app, Properties props) {
        keep(props);
    }

    private void keep(Properties props) {
        // Any ORB given parameters, even a null Properties, is not the singleton and may be shut
        // down and destroyed.
        singleton = false;
        if (props != null) {
            for (String name : props.stringPropertyNames()) {
                properties.setProperty(name, props.getProperty(name));
            }
        }
        // Runs after the copy so that settings given to ORB.init override system properties.
        configure();
    }

    /**
     * Reads the settings; subclasses read theirs after calling this.
     */
    protected void configure() {
        interop = new Interop(booleanSetting("com.ibm.CORBA.UseAlternativeRepIDEncoding", false));
        useChannelFramework = booleanSetting("com.ibm.CORBA.UseChannelFramework", false);
    }

    /**
     * The setting of the given name: from the properties given to ORB.init,
     * else the system property, else null.
     */
    public String getProperty(String name) {
        String value = properties.getProperty(name);
        return value != null ? value : System.getProperty(name);
    }

    protected final boolean booleanSetting(String name, boolean dflt) {
        String value = getProperty(name);
        // Only "true", in any case and with surrounding blanks ignored, gives true. Any other
        // value, such as "yes", gives false rather than the default.
        return value == null ? dflt : Boolean.parseBoolean(value.trim());
    }

    /**
     * A whole number setting, decimal or 0x hex; a value that is not a
     * number fails the ORB's initialization.
     */
    protected final int intSetting(String name, int dflt) {
        String value = getProperty(name);
        if (value == null) {
            return dflt;
        }
        try {
            // Integer.decode also takes "#" hex and a leading 0 as octal, so "0x1F" is 31 and
            // "010" is 8, not 10. A value past the int range, such as "4294967296", fails like
            // text does.
            return Integer.decode(value.trim());
        } catch (NumberFormatException e) {
            INITIALIZE ex = new INITIALIZE("Bad value for " + name + ": " + value, 0,
                    CompletionStatus.COMPLETED_NO);
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * The interoperability features of a stream of this ORB.
     */
    public Interop getInterop(Object stream) {
        // Every stream of this ORB gets the same features, built once by configure.
        return interop;
    }

    public boolean useChannelFramework() {
        return useChannelFramework;
    }

    /**
     * The names of all settings that start with the given prefix, from the
     * properties given to ORB.init and the system properties.
     */
    protected final Set<String> settingNames(String prefix) {
        // A TreeSet keeps the names sorted, and a name found in both sources is listed once.
        Set<String> names = new TreeSet<String>();
        for (Properties props : new Properties[] { properties, System.getProperties() }) {
            for (String name : props.stringPropertyNames()) {
                if (name.startsWith(prefix)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * The registry handing out the delegates of this ORB's object references.
     */
    public synchronized SubcontractRegistry getSubcontractRegistry() {
        // Made on first use under the lock, so concurrent callers get the same registry.
        if (subcontractRegistry == null) {
            subcontractRegistry = createSubcontractRegistry();
        }
        return subcontractRegistry;
    }

    /**
     * Makes the subcontract registry of this ORB.
     */
    protected abstract SubcontractRegistry createSubcontractRegistry();

    /**
     * Raises OBJECT_NOT_EXIST once destroyed and BAD_INV_ORDER (OMG minor 4)
     * once shut down.
     */
    protected final void checkAlive() {
        // Reads the volatile state once so that both tests judge the same value.
        int s = state;
        if (s == DESTROYED) {
            throw destroyed();
        }
        if (s == SHUT_DOWN) {
            throw new BAD_INV_ORDER("ORB shut down", OMGVMCID.value | 4,
                    CompletionStatus.COMPLETED_NO);
        }
    }

    // life cycle ...............................................................

    /**
     * Ends the ORB; requests in progress are not waited for.
     */
    @Override
    public synchronized void shutdown(boolean wait_for_completion) {
        // The singleton check comes first, so the singleton gets NO_IMPLEMENT and never
        // BAD_INV_ORDER.
        checkNotSingleton("shutdown");
        // A second shutdown raises BAD_INV_ORDER, and shutting down a destroyed ORB raises
        // OBJECT_NOT_EXIST.
        checkAlive();
        state = SHUT_DOWN;
    }

    /**
     * Shuts the ORB down if it is still running, then destroys it.
     */
    @Override
    public synchronized void destroy() {
        checkNotSingleton("destroy");
        // Destroy is allowed on a shut-down ORB; only a second destroy fails.
        if (state == DESTROYED) {
            throw destroyed();
        }
        state = DESTROYED;
        // Drops the registry and the factories so that the destroyed ORB holds no delegates or
        // factories.
        subcontractRegistry = null;
        valueFactories.clear();
    }

    private static OBJECT_NOT_EXIST destroyed() {
        return new OBJECT_NOT_EXIST("ORB destroyed", 0, CompletionStatus.COMPLETED_NO);
    }

    private void checkNotSingleton(String operation) {
        if (singleton) {
            throw new NO_IMPLEMENT("The singleton ORB does not support " + operation, 0,
                    CompletionStatus.COMPLETED_NO);
        }
    }

    // streams and Anys .........................................................

    @Override
    public OutputStream create_output_stream() {
        checkAlive();
        return new CDROutputHandler(this, new Sink());
    }

    @Override
    public Any create_any() {
        checkAlive();
        return new AnyImpl(this);
    }

    // object references ........................................................

    /**
     * Reads a stringified IOR; a nil one gives null, any other an object
     * whose delegate the subcontract registry hands out.
     */
    @Override
    public org.omg.CORBA.Object string_to_object(String str) {
        checkAlive();
        IOR ior = new IOR(this, str);
        // A nil reference maps to null in Java, not to a stub.
        if (ior.is_nil()) {
            return null;
        }
        ObjectImpl stub = new _ObjectStub();
        stub._set_delegate(getSubcontractRegistry().getClientSubcontract(ior));
        return stub;
    }

    // value factories ..........................................................

    @Override
    public ValueFactory register_value_factory(String id, ValueFactory factory) {
        checkAlive();
        // Returns the factory this one replaces for the id, or null. The synchronized map keeps
        // concurrent registrations from corrupting it.
        return valueFactories.put(id, factory);
    }

    @Override
    public void unregister_value_factory(String id) {
        checkAlive();
        // Removing an id that has no factory does nothing.
        valueFactories.remove(id);
    }

    @Override
    public ValueFactory lookup_value_factory(String id) {
        checkAlive();
        // Null when no factory is registered for the id.
        return valueFactories.get(id);
    }

    // TypeCodes ................................................................

    @Override
    public TypeCode get_primitive_tc(TCKind tcKind) {
        checkAlive();
        return TypeCodeImpl.get_primitive_tc(tcKind);
    }

    @Override
    public TypeCode create_struct_tc(String id, String name, StructMember[] members) {
        checkAlive();
        return new TypeCodeImpl(this, TCKind._tk_struct, id, name, members);
    }

    @Override
    public TypeCode create_exception_tc(String id, String name, StructMember[] members) {
        checkAlive();
        return new TypeCodeImpl(this, TCKind._tk_except, id, name, members);
    }

    @Override
    public TypeCode create_union_tc(String id, String name, TypeCode discriminator_type,
            UnionMember[] members) {
        checkAlive();
        return new TypeCodeImpl(this, TCKind._tk_union, id, name, discriminator_type, members);
    }

    @Override
    public TypeCode create_enum_tc(String id, String name, String[] members) {
        checkAlive();
        return new TypeCodeImpl(this, TCKind._tk_enum, id, name, members);
    }

    @Override
    public TypeCode create_alias_tc(String id, String name, TypeCode original_type) {
        checkAlive();
        return new TypeCodeImpl(this, TCKind._tk_alias, id, name, original_type);
    }

    @Override
    public TypeCode create_interface_tc(String id, String name) {
        checkAlive();
        return new TypeCodeImpl(this, TCKind._tk_objref, id, name);
    }

    @Override
    public TypeCode create_native_tc(String id, String name) {
        checkAlive();
        return new TypeCodeImpl(this, TCKind._tk_native, id, name);
    }

    @Override
    public TypeCode create_abstract_interface_tc(String id, String name) {
        checkAlive();
        return new TypeCodeImpl(this, TCKind._tk_abstract_interface, id, name);
    }

    @Override
    public TypeCode create_string_tc(int bound) {
        checkAlive();
        return new TypeCodeImpl(this, TCKind._tk_string, bound);
    }

    @Override
    public TypeCode create_wstring_tc(int bound) {
        checkAlive();
        return new TypeCodeImpl(this, TCKind._tk_wstring, bound);
    }

    @Override
    public TypeCode create_fixed_tc(short digits, short scale) {
        checkAlive();
        return new TypeCodeImpl(this, TCKind._tk_fixed, digits, scale);
    }

    @Override
    public TypeCode create_sequence_tc(int bound, TypeCode element_type) {
        checkAlive();
        return new TypeCodeImpl(this, TCKind._tk_sequence, bound, element_type);
    }

    @Override
    public TypeCode create_array_tc(int length, TypeCode element_type) {
        checkAlive();
        return new TypeCodeImpl(this, TCKind._tk_array, length, element_type);
    }

    @Override
    public TypeCode create_recursive_tc(String id) {
        checkAlive();
        return new TypeCodeImpl(this, id);
    }

    @Override
    public TypeCode create_value_tc(String id, String name, short type_modifier,
            TypeCode concrete_base, ValueMember[] members) {
        checkAlive();
        return new TypeCodeImpl(this, TCKind._tk_value, id, name, type_modifier, concrete_base,
                members);
    }

    @Override
    public TypeCode create_value_box_tc(String id, String name, TypeCode boxed_type) {
        checkAlive();
        return new TypeCodeImpl(this, TCKind._tk_value_box, id, name, boxed_type);
    }

    /** Deprecated form replaced by create_recursive_tc; not supported. */
    @Override
    public TypeCode create_recursive_sequence_tc(int bound, int offset) {
        throw new NO_IMPLEMENT();
    }

    // deferred requests: not supported

    @Override
    public void send_multiple_requests_oneway(org.omg.CORBA.Request[] req) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public void send_multiple_requests_deferred(org.omg.CORBA.Request[] req) {
        throw new NO_IMPLEMENT();
    }

    @Override
    public boolean poll_next_response() {
        throw new NO_IMPLEMENT();
    }

    @Override
    public org.omg.CORBA.Request get_next_response() {
        throw new NO_IMPLEMENT();
    }
}
