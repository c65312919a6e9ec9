package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ClientDelegate;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OMGVMCID;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.InvalidSlot;

/**
 * PICurrent: the slots the portable interceptors reserve, kept per thread.
 * Each thread has a stack of slot tables; the top one is the thread's
 * current, and each interceptor pass runs on an empty table pushed over it.
 * A thread also keeps, per client delegate, the target a workload manager
 * chose for it.
 */
public class CurrentImpl extends LocalObject implements Current {

    private final org.omg.CORBA.ORB orb;

    // -1 until the ORB's initialization is complete
    private int slotCount = -1;

    private final ThreadLocal<ArrayList<Any[]>> stacks =
            ThreadLocal.withInitial(ArrayList::new);

    /**
     * Keyed by identity, so two delegates that are equal but distinct keep separate targets.
     */
    private final ThreadLocal<Map<ClientDelegate, IOR>> targets =
            ThreadLocal.withInitial(IdentityHashMap::new);

    public CurrentImpl(org.omg.CORBA.ORB orb) {
        this.orb = orb;
    }

    void setSlotCount(int count) {
        slotCount = count;
    }

    /**
     * The value in a slot of this thread's current; an empty Any for a slot
     * not set. BAD_INV_ORDER (OMG minor 14) while the ORB initializes.
     */
    @Override
    public Any get_slot(int id) throws InvalidSlot {
        checkSlot(id);
        Any value = top()[id];
        // An unset slot yields a new empty Any each time, and the table is left unchanged.
        return value != null ? value : orb.create_any();
    }

    @Override
    public void set_slot(int id, Any data) throws InvalidSlot {
        checkSlot(id);
        // Writes to the top table only, so a value set during an interceptor pass is lost when
        // that scope is popped.
        top()[id] = data;
    }

    private void checkSlot(int id) throws InvalidSlot {
        if (slotCount < 0) {
            throw new BAD_INV_ORDER("PICurrent slots are not available during ORB initialization",
                    OMGVMCID.value | 14, CompletionStatus.COMPLETED_NO);
        }
        if (id < 0 || id >= slotCount) {
            throw new InvalidSlot("No slot " + id);
        }
    }

    private Any[] top() {
        ArrayList<Any[]> stack = stacks.get();
        if (stack.isEmpty()) {
            // The thread's base scope is created on first use.
            stack.add(empty());
        }
        return stack.get(stack.size() - 1);
    }

    /**
     * Starts a scope with all slots empty.
     */
    void push() {
        stacks.get().add(empty());
    }

    /**
     * Ends the scope started by the matching push.
     */
    void pop() {
        ArrayList<Any[]> stack = stacks.get();
        // Must pair with push; on an empty stack this throws IndexOutOfBoundsException.
        stack.remove(stack.size() - 1);
    }

    /**
     * A copy of this thread's current slots.
     */
    Any[] peek() {
        // A shallow copy: the array is new, but the Any objects are shared.
        return top().clone();
    }

    /**
     * A slot table with every slot empty.
     */
    Any[] empty() {
        // Before initialization slotCount is -1, which gives a zero-length table.
        return new Any[Math.max(slotCount, 0)];
    }

    /**
     * Makes a copy of the given slots this thread's current; null empties it.
     */
    void set(Any[] slots) {
        ArrayList<Any[]> stack = stacks.get();
        // Copied so later changes to the caller's array do not reach this thread's current.
        Any[] table = slots == null ? empty() : slots.clone();
        if (stack.isEmpty()) {
            stack.add(table);
        } else {
            // Replaces the top scope rather than pushing a new one, so the depth does not change.
            stack.set(stack.size() - 1, table);
        }
    }

    /**
     * The number of scopes on this thread's stack.
     */
    int depth() {
        return stacks.get().size();
    }

    /**
     * The target this thread is to use for a delegate, or null.
     */
    public IOR getIOR(ClientDelegate delegate) {
        return targets.get().get(delegate);
    }

    public void setIOR(ClientDelegate delegate, IOR ior) {
        targets.get().put(delegate, ior);
    }
}
