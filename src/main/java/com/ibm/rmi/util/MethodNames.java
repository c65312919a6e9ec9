package com.ibm.rmi.util;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The IDL operation names of the methods of a remote interface, as the Java
 * to IDL mapping gives them: property accessors become _get_/_set_ of the
 * attribute, names colliding by case get the positions of their upper case
 * letters, overloaded names get their parameter types, and identifiers are
 * made legal IDL (illegal characters, leading underscores, IDL keywords).
 */
public final class MethodNames {

    /**
     * Names are looked up lower case, so a keyword in any case is escaped.
     */
    private static final Set<String> IDL_KEYWORDS = new HashSet<String>();

    static {
        String[] keywords = {
            "abstract", "any", "attribute", "boolean", "case", "char", "const", "context",
            "custom", "default", "double", "enum", "exception", "factory", "false", "fixed",
            "float", "in", "inout", "interface", "long", "module", "native", "object", "octet",
            "oneway", "out", "private", "public", "raises", "readonly", "sequence", "short",
            "string", "struct", "supports", "switch", "true", "truncatable", "typedef",
            "unsigned", "union", "valuebase", "valuetype", "void", "wchar", "wstring"
        };
        for (String k : keywords)
            IDL_KEYWORDS.add(k);
    }

    /** IDL names by Java signature (name and parameter types). */
    private final Map<String, String> names = new HashMap<String, String>();

    private MethodNames(Class remoteInterface) {
        // one entry per signature; methods inherited through two interfaces appear once
        Map<String, Method> methods = new LinkedHashMap<String, Method>();
        // getMethods includes methods inherited from superinterfaces. The first method of each
        // signature is kept, in the order getMethods gives.
        for (Method m : remoteInterface.getMethods()) {
            if (!methods.containsKey(signature(m)))
                methods.put(signature(m), m);
        }

        // Getters are found first, since a setter counts as a property only when a getter of that
        // property exists.
        Map<Method, String> properties = new HashMap<Method, String>();
        for (Method m : methods.values()) {
            String property = getterProperty(m);
            if (property != null)
                properties.put(m, property);
        }
        for (Method m : methods.values()) {
            if (isSetterCandidate(m)) {
                // setFoo gives property foo.
                String property = decapitalize(m.getName().substring(3));
                for (Map.Entry<Method, String> getter : properties.entrySet()) {
                    // The setter's parameter type must equal the getter's return type exactly:
                    // setX(long) beside int getX() stays an operation.
                    if (getter.getValue().equals(property)
                        && getter.getKey().getReturnType() == m.getParameterTypes()[0]) {
                        properties.put(m, property);
                        break;
                    }
                }
            }
        }

        // the names of the scope: operations by Java name, attributes by property name
        Map<String, Integer> operationCount = new HashMap<String, Integer>();
        // A count above 1 marks an overloaded Java name.
        for (Method m : methods.values()) {
            if (!properties.containsKey(m))
                operationCount.merge(m.getName(), 1, Integer::sum);
        }
        // The scope against which case collisions are found.
        Set<String> scope = new HashSet<String>(operationCount.keySet());
        scope.addAll(properties.values());

        for (Method m : methods.values()) {
            String property = properties.get(m);
            if (property != null) {
                String attribute = mangleIdentifier(caseCollision(property, scope));
                // A property that is also an operation name gets "__": getFoo() beside foo() gives
                // _get_foo__.
                if (operationCount.containsKey(property))
                    attribute += "__";
                String prefix = m.getParameterTypes().length == 0 ? "_get_" : "_set_";
                names.put(signature(m), prefix + attribute);
            } else {
                String name = mangleIdentifier(caseCollision(m.getName(), scope));
                // Overloads append "__" and the parameter types joined by "__": foo(int) gives
                // foo__long, foo(String) gives foo__CORBA_WStringValue, and foo() gives foo__.
                if (operationCount.get(m.getName()) > 1) {
                    StringBuilder overloaded = new StringBuilder(name).append("__");
                    Class[] params = m.getParameterTypes();
                    for (int i = 0; i < params.length; i++) {
                        if (i > 0)
                            overloaded.append("__");
                        overloaded.append(typeName(params[i]));
                    }
                    name = overloaded.toString();
                }
                names.put(signature(m), name);
            }
        }
    }

    public static MethodNames createMapper(Class remoteInterface) {
        return new MethodNames(remoteInterface);
    }

    /**
     * The IDL operation name of a method of the interface; for a method the
     * interface does not have, the identifier mapping of its Java name.
     */
    public String mapMethod(Method m) {
        String name = names.get(signature(m));
        // A method not in the interface gets only the identifier mapping, with no property,
        // collision or overload handling.
        return name != null ? name : mangleIdentifier(m.getName());
    }

    private static String signature(Method m) {
        // For example foo(int, String) gives "foo(int,java.lang.String,", with a trailing comma.
        StringBuilder sig = new StringBuilder(m.getName()).append('(');
        for (Class p : m.getParameterTypes())
            sig.append(p.getName()).append(',');
        return sig.toString();
    }

    /** The property of a getter (getX() or boolean isX()), or null. */
    private static String getterProperty(Method m) {
        String name = m.getName();
        // A getter takes no parameters and declares only RemoteException and its subclasses;
        // declaring no exceptions also qualifies.
        if (m.getParameterTypes().length != 0 || !throwsOnlyRemoteExceptions(m))
            return null;
        // "get" alone, or a void get method, is not a getter.
        if (name.startsWith("get") && name.length() > 3 && m.getReturnType() != Void.TYPE)
            return decapitalize(name.substring(3));
        // Only a primitive boolean return makes isX a getter; Boolean does not.
        if (name.startsWith("is") && name.length() > 2 && m.getReturnType() == Boolean.TYPE)
            return decapitalize(name.substring(2));
        return null;
    }

    private static boolean isSetterCandidate(Method m) {
        String name = m.getName();
        return name.startsWith("set") && name.length() > 3
            && m.getParameterTypes().length == 1 && m.getReturnType() == Void.TYPE
            && throwsOnlyRemoteExceptions(m);
    }

    private static boolean throwsOnlyRemoteExceptions(Method m) {
        for (Class ex : m.getExceptionTypes()) {
            if (!RemoteException.class.isAssignableFrom(ex))
                return false;
        }
        return true;
    }

    /** The bean property name: the first letter lower case unless the first two are upper case. */
    private static String decapitalize(String name) {
        // "URL" stays "URL", "Foo" gives "foo", "X" gives "x".
        if (name.length() > 1 && Character.isUpperCase(name.charAt(0))
            && Character.isUpperCase(name.charAt(1)))
            return name;
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * A name that equals another name of the scope but for case gets "_" and
     * the positions of its upper case letters, separated by "_".
     */
    private static String caseCollision(String name, Set<String> scope) {
        // With "foo" and "Foo" both in scope, "Foo" gives "Foo_0" and "foo" gives "foo_". "fOO"
        // gives "fOO_1_2". The result does not depend on which colliding name is found first.
        for (String other : scope) {
            if (!other.equals(name) && other.equalsIgnoreCase(name)) {
                StringBuilder sb = new StringBuilder(name).append('_');
                boolean first = true;
                for (int i = 0; i < name.length(); i++) {
                    if (Character.isUpperCase(name.charAt(i))) {
                        if (!first)
                            sb.append('_');
                        sb.append(i);
                        first = false;
                    }
                }
                return sb.toString();
            }
        }
        return name;
    }

    /**
     * A Java identifier as an IDL identifier: characters not allowed in IDL
     * become U and four hex digits, a leading underscore becomes J_, and an
     * IDL keyword gets a leading underscore.
     */
    private static String mangleIdentifier(String name) {
        String result = legalIdentifier(name);
        // "Case" gives "_Case", as its lower case form is a keyword.
        if (IDL_KEYWORDS.contains(result.toLowerCase()))
            return "_" + result;
        return result;
    }

    /**
     * The identifier without the keyword escape: a scoped type name in an
     * overloaded name carries the identifier itself, not the escape.
     */
    private static String legalIdentifier(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_')
                sb.append(c);
            else
                sb.append('U').append(String.format("%04X", (int) c));
        }
        String result = sb.toString();
        // "_foo" gives "J_foo". The check runs after escaping, so an escaped first character
        // starts with U instead.
        return result.startsWith("_") ? "J" + result : result;
    }

    /** The IDL type of a parameter, scoped with "_", as it appears in an overloaded name. */
    private static String typeName(Class type) {
        if (type.isArray()) {
            // int[][] gives org_omg_boxedRMI_seq2_long, and String[] gives
            // org_omg_boxedRMI_CORBA_seq1_WStringValue.
            int dims = 0;
            Class element = type;
            while (element.isArray()) {
                element = element.getComponentType();
                dims++;
            }
            if (element.isPrimitive())
                return "org_omg_boxedRMI_seq" + dims + "_" + typeName(element);
            String module = scopedModule(element);
            // An element with an empty module adds no extra "_".
            return "org_omg_boxedRMI_" + (module.length() > 0 ? module + "_" : "")
                + "seq" + dims + "_" + simpleName(element);
        }
        if (type == Boolean.TYPE) return "boolean";
        if (type == Character.TYPE) return "wchar";
        if (type == Byte.TYPE) return "octet";
        if (type == Short.TYPE) return "short";
        // Java int is IDL long, and Java long is IDL long long, with the space as "_".
        if (type == Integer.TYPE) return "long";
        if (type == Long.TYPE) return "long_long";
        if (type == Float.TYPE) return "float";
        if (type == Double.TYPE) return "double";
        String module = scopedModule(type);
        String simple = simpleName(type);
        return module.length() > 0 ? module + "_" + simple : simple;
    }

    /** The IDL module of a class, scoped with "_". */
    private static String scopedModule(Class type) {
        if (type == String.class) return "CORBA";
        if (type == Class.class) return "javax_rmi_CORBA";
        if (type == org.omg.CORBA.Object.class || type == org.omg.CORBA.Any.class
            || type == org.omg.CORBA.TypeCode.class)
            return "";
        String module = packageModule(type);
        // IDL entities that are neither object references nor values are boxed: a.b.Foo gives
        // org_omg_boxedIDL_a_b_Foo.
        if (org.omg.CORBA.portable.IDLEntity.class.isAssignableFrom(type)
            && !org.omg.CORBA.Object.class.isAssignableFrom(type)
            && !org.omg.CORBA.portable.ValueBase.class.isAssignableFrom(type))
            return "org_omg_boxedIDL" + (module.length() > 0 ? "_" + module : "");
        return module;
    }

    /** The IDL name of a class within its module. */
    private static String simpleName(Class type) {
        if (type == String.class) return "WStringValue";
        if (type == Class.class) return "ClassDesc";
        if (type == org.omg.CORBA.Object.class) return "Object";
        if (type == org.omg.CORBA.Any.class) return "any";
        if (type == org.omg.CORBA.TypeCode.class) return "TypeCode";
        String name = type.getName();
        // With no '.', lastIndexOf gives -1 and the whole name is kept.
        name = name.substring(name.lastIndexOf('.') + 1);
        // nested classes: Outer$Inner is Outer__Inner
        String[] parts = name.split("\\$", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                sb.append("__");
            sb.append(legalIdentifier(parts[i]));
        }
        return sb.toString();
    }

    private static String packageModule(Class type) {
        String name = type.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0)
            return "";
        StringBuilder sb = new StringBuilder();
        // "a.b.Foo" gives module "a_b".
        for (String part : name.substring(0, dot).split("\\.")) {
            if (sb.length() > 0)
                sb.append('_');
            sb.append(legalIdentifier(part));
        }
        return sb.toString();
    }
}
