/*
 * Keeps a context's properties as name-to-Any entries in insertion order, with each child linked
 * to the context that created it. set_one_value and set_values store entries under this context's
 * lock, and delete_values removes every name matching a pattern, here only. get_values finds the
 * starting scope by name up the parent chain, then gathers matching entries from that scope
 * upward, or from that scope alone when CTX_RESTRICT_SCOPE is set, keeping the nearest entry for
 * each name, and returns them as a new NVList.
 */
package com.ibm.rmi.corba;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CTX_RESTRICT_SCOPE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;

/**
 * A context of named string properties for dynamic requests. Lookups go
 * up to the parent contexts unless the scope is restricted; a pattern may
 * end in '*' to match every name with that prefix.
 */
public class ContextImpl extends Context {
    private final org.omg.CORBA.ORB orb;
    private final String name;
    private final Context parent;
    /**
     * Insertion order is the order get_values lists entries; putting an existing name replaces its
     * value and keeps its position.
     */
    private final Map<String, Any> values = new LinkedHashMap<String, Any>();

    public ContextImpl(org.omg.CORBA.ORB orb) {
        // A root context has an empty name and no parent; other contexts come only from
        // create_child.
        this(orb, "", null);
    }

    private ContextImpl(org.omg.CORBA.ORB orb, String name, Context parent) {
        this.orb = orb;
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String context_name() {
        return name;
    }

    @Override
    public Context parent() {
        return parent;
    }

    @Override
    public Context create_child(String child_ctx_name) {
        return new ContextImpl(orb, child_ctx_name, this);
    }

    @Override
    public synchronized void set_one_value(String propname, Any propvalue) {
        values.put(propname, propvalue);
    }

    @Override
    public void set_values(NVList values) {
        try {
            // Indexes stay below count, so Bounds is not expected and becomes INTERNAL; entries
            // stored before a failure remain set.
            for (int i = 0; i < values.count(); i++) {
                NamedValue nv = values.item(i);
                set_one_value(nv.name(), nv.value());
            }
        } catch (Bounds e) {
            throw new INTERNAL(e.toString());
        }
    }

    @Override
    public synchronized void delete_values(String propname) {
        // Every matching name is removed, so a pattern ending in '*' can delete many; BAD_PARAM
        // only if none matched.
        boolean found = false;
        for (Iterator<String> i = values.keySet().iterator(); i.hasNext();) {
            if (matches(propname, i.next())) {
                i.remove();
                found = true;
            }
        }
        if (!found) {
            throw new BAD_PARAM("No context property " + propname, 0, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * The properties matching the pattern, found from the scope named by
     * start_scope (this context if empty) upward; a name found nearer wins.
     */
    @Override
    public NVList get_values(String start_scope, int op_flags, String pattern) {
        Context scope = this;
        if (start_scope != null && start_scope.length() > 0) {
            // Searches this context, then its ancestors, by name; a null or empty start_scope
            // begins here.
            while (scope != null && !start_scope.equals(scope.context_name())) {
                scope = scope.parent();
            }
            if (scope == null) {
                throw new BAD_PARAM("No context scope " + start_scope, 0, CompletionStatus.COMPLETED_NO);
            }
        }
        Map<String, Any> found = new LinkedHashMap<String, Any>();
        for (; scope != null; scope = scope.parent()) {
            ((ContextImpl) scope).collect(pattern, found);
            // With restricted scope only the starting scope is searched.
            if ((op_flags & CTX_RESTRICT_SCOPE.value) != 0) {
                break;
            }
        }
        NVList list = new NVListImpl(orb, found.size());
        for (Map.Entry<String, Any> e : found.entrySet()) {
            list.add_value(e.getKey(), e.getValue(), 0);
        }
        return list;
    }

    private synchronized void collect(String pattern, Map<String, Any> found) {
        for (Map.Entry<String, Any> e : values.entrySet()) {
            // Scopes are visited from nearest upward, so a name already found hides the same name
            // in an ancestor.
            if (matches(pattern, e.getKey()) && !found.containsKey(e.getKey())) {
                found.put(e.getKey(), e.getValue());
            }
        }
    }

    private static boolean matches(String pattern, String name) {
        // A trailing '*' matches by prefix: "sys*" matches "system", and "*" alone matches every
        // name.
        if (pattern.endsWith("*")) {
            return name.startsWith(pattern.substring(0, pattern.length() - 1));
        }
        return name.equals(pattern);
    }
}
