package com.ibm.rmi.pi;

import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.poa.POAImpl;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.Policy;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.ObjectReferenceFactory;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;

/**
 * What the IOR interceptors see of a reference being made: they add tagged
 * components to its IIOP profile. Objects are connected to this ORB without
 * an object adapter, so there are no policies, adapter manager or
 * templates.
 */
public class IORInfoImpl extends org.omg.CORBA.LocalObject implements IORInfo {

    private final Profile profile;
    /**
     * The interception point currently running. It starts at 0, and both add methods accept only
     * STATE_ESTABLISH_COMPONENTS; any other state is BAD_INV_ORDER (OMG minor 14).
     */
    private int state;

    public IORInfoImpl(ORB orb, Profile profile, Object handler, POAImpl poa) {
        this.profile = profile;
    }

    void setState(int state) {
        this.state = state;
    }

    /**
     * No policies: INV_POLICY (OMG minor 2).
     */
    @Override
    public Policy get_effective_policy(int type) {
        throw new INV_POLICY("No policy of type " + type, OMGVMCID.value | 2,
                CompletionStatus.COMPLETED_NO);
    }

    /**
     * Adds a component to the IIOP profile; only in establish_components.
     */
    @Override
    public void add_ior_component(TaggedComponent component) {
        RequestInfos.checkState(state, "add_ior_component", InterceptorManager.STATE_ESTABLISH_COMPONENTS);
        // The reference has a single IIOP profile, so this has the same effect as
        // add_ior_component_to_profile with TAG_INTERNET_IOP.
        profile.addComponent(component);
    }

    /**
     * Adds a component to the profile with this tag; the reference has only
     * an IIOP profile, another tag is BAD_PARAM (OMG minor 29).
     */
    @Override
    public void add_ior_component_to_profile(TaggedComponent component, int profileId) {
        RequestInfos.checkState(state, "add_ior_component_to_profile",
                InterceptorManager.STATE_ESTABLISH_COMPONENTS);
        // The state is checked before the tag, so a call outside establish_components is
        // BAD_INV_ORDER whatever the profile id.
        if (profileId != TAG_INTERNET_IOP.value) {
            throw new BAD_PARAM("No profile with tag " + profileId, OMGVMCID.value | 29,
                    CompletionStatus.COMPLETED_NO);
        }
        profile.addComponent(component);
    }

    @Override
    public int manager_id() {
        throw noAdapter();
    }

    @Override
    public short state() {
        throw noAdapter();
    }

    @Override
    public ObjectReferenceTemplate adapter_template() {
        throw noAdapter();
    }

    @Override
    public ObjectReferenceFactory current_factory() {
        throw noAdapter();
    }

    @Override
    public void current_factory(ObjectReferenceFactory factory) {
        throw noAdapter();
    }

    /**
     * Every adapter attribute fails with this exception. Its minor code is 0, not an OMG minor
     * code.
     */
    private static NO_IMPLEMENT noAdapter() {
        return new NO_IMPLEMENT("No object adapter", 0, CompletionStatus.COMPLETED_NO);
    }
}
