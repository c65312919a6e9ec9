package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Profile;

import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The client side delegate of a stub: it holds the object's reference and
 * its ORB and answers the operations that need no remote call. The remote
 * operations are left to subclasses.
 */
public abstract class ClientSubcontract extends com.ibm.CORBA.iiop.Delegate {
    private IOR ior;
    private com.ibm.CORBA.iiop.ORB orb;

    /**
     * Returns the reference this delegate stands for.
     */
    public IOR marshal() {
        return ior;
    }

    /**
     * Sets the reference this delegate stands for.
     */
    public void unmarshal(IOR ior) {
        this.ior = ior;
    }

    /**
     * Sets the ORB of the reference.
     */
    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    /**
     * Tells whether this delegate stands for a callback object, whose
     * reference is made for each connection by {@link #getCallbackIOR}.
     */
    public abstract boolean isClientCallback();

    /**
     * Returns the reference of a callback object for the given local
     * address, or null when this delegate is not a callback.
     */
    public IOR getCallbackIOR(String host, int port) {
        return null;
    }

    /**
     * Returns null: the object of a remote reference has no servant in this process.
     */
    @Override
    public Object getCorbaServant() {
        return null;
    }

    @Override
    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        return orb;
    }

    @Override
    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        // A reference holds no resources, so a duplicate is the same object, matching release,
        // which does nothing.
        return self;
    }

    @Override
    public void release(org.omg.CORBA.Object self) {
        // references hold no resources
    }

    /**
     * Two objects are equivalent when the references of their delegates are.
     */
    @Override
    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object that) {
        if (that == null) {
            return false;
        }
        // A dynamic stub is unwrapped to the stub it wraps, because only that stub carries the
        // delegate to compare.
        if (that instanceof DynamicStub) {
            that = ((DynamicStub) that).getStub();
        }
        Delegate other = ((ObjectImpl) that)._get_delegate();
        // The same delegate means the same reference, so no reference comparison is needed.
        if (other == this) {
            return true;
        }
        return other instanceof ClientSubcontract
            && marshal().isEquivalent(((ClientSubcontract) other).marshal());
    }

    /**
     * Hashes what {@link #is_equivalent} compares, into 0..maximum.
     */
    @Override
    public int hash(org.omg.CORBA.Object self, int maximum) {
        Profile profile = marshal().getProfile();
        // Host, port and object key form the hash when a profile exists; otherwise the stringified
        // reference is hashed.
        int hash = profile == null
            ? marshal().stringify().hashCode()
            : (profile.getHost().hashCode() * 31 + profile.getPort()) * 31 + profile.getObjectKeyObject().hashCode();
        // Masking the sign bit and treating a negative maximum as 0 keeps the result in
        // 0..maximum; with maximum 9 it is hash % 10.
        return (hash & Integer.MAX_VALUE) % (Math.max(maximum, 0) + 1);
    }

    @Override
    public String get_codebase(org.omg.CORBA.Object self) {
        return marshal() == null ? null : marshal().getCodebase();
    }

    /**
     * Returns the stringified reference.
     */
    @Override
    public String toString() {
        return marshal() == null ? super.toString() : marshal().stringify();
    }
}
