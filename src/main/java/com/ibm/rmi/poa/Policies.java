/*
 * Builds the policy set of a POA from a caller's Policy array. Supplied policies are stored by
 * policy type and checked by POAPolicyChecker, and each of the seven standard types left unset
 * gets a default. The constructor then reads each of the seven values once into an int field. The
 * boolean predicates compare those ints with the policy value constants, so later queries need no
 * map lookup or cast, while getPolicy still returns the stored Policy objects.
 */
package com.ibm.rmi.poa;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.ORB;

import java.util.HashMap;
import java.util.Iterator;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdAssignmentPolicy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicy;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicy;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LifespanPolicy;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.RequestProcessingPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.ServantRetentionPolicy;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ThreadPolicy;
import org.omg.PortableServer.ThreadPolicyValue;

/**
 * Holds the set of POA policies of an object, keyed by policy type.
 */
public final class Policies {
    private static final String CLASS = Policies.class.getName();

    /**
     * Each field holds the int code of its policy's value, taken through value().value() in the
     * constructor; none changes after construction.
     */
    private final int thread;
    private final int lifespan;
    private final int idUniqueness;
    private final int idAssignment;
    private final int servantRetention;
    private final int requestProcessing;
    private final int implicitActivation;

    // Hash of POAPolicy objects
    private final HashMap policies = new HashMap();

    // Copies input Policies into a hashmap.
    // Will throw InvalidPolicy if there are any
    // duplicate policies.
     Policies(Policy[] _policies, ORB orb) throws InvalidPolicy
    {
        // A null array means nothing was supplied, so only defaults are used. Validation runs on
        // the original array, after addPolicies has already rejected duplicates.
        if (_policies != null){
            addPolicies(_policies,orb);
            POAPolicyChecker.validate(_policies);
        }

        // Add defaults where policies not specified
        addDefaultPolicies();

        // These casts rely on addDefaultPolicies having put an entry under each key from 16 to 22;
        // without that, getPolicy could return null and the chain would throw
        // NullPointerException. Example: with no supplied policies, thread gets the code of
        // ORB_CTRL_MODEL, so isOrbControlledThreads is true and isSingleThreaded is false.
        thread = ((ThreadPolicy)(getPolicy(16))).value().value();
        lifespan = ((LifespanPolicy)(getPolicy(17))).value().value();
        idUniqueness = ((IdUniquenessPolicy)(getPolicy(18))).value().value();
        idAssignment = ((IdAssignmentPolicy)(getPolicy(19))).value().value();
        servantRetention = ((ServantRetentionPolicy)(getPolicy(21))).value().value();
        requestProcessing = ((RequestProcessingPolicy)(getPolicy(22))).value().value();
        implicitActivation = ((ImplicitActivationPolicy)(getPolicy(20))).value().value();
    }



    /**
     * Stores the result of copy() for each supplied policy, under its type. Null entries are
     * skipped, and a second policy of a type already stored throws InvalidPolicy carrying its
     * array index. A policy whose type has no factory in the ORB is logged and left out, so it is
     * neither stored nor seen by later duplicate checks.
     */
    private void addPolicies(Policy[] _policies, ORB orb) throws InvalidPolicy
    {
        for (short i = 0; i < _policies.length; i++)
        {
            Policy policy = _policies[i];

            // just ignore null policies
            if( policy == null )
                continue;

            // Keys are boxed Integers, and getPolicy and addDefaultPolicies build the same kind of
            // key, so lookups match by value.
            Integer intType = new Integer( policy.policy_type() );

            if( policies.containsKey(intType) )
                throw new InvalidPolicy("Duplicate policy at index ", i);

            // See if PolicyFactory exists in ORB
            if (orb.get_policy_factory(policy.policy_type()) != null)
                policies.put( intType, policy.copy() );
            else
                Trc.ffdc("Ignoring Policy " + policy + " - PolicyFactory for PolicyType does not exist in ORB: " + policy.policy_type(),
                         CLASS,"addPolicies:123");
        }
    }

    /**
     * Gives each of the seven types that is still missing a default: ORB-controlled threads,
     * transient lifespan, unique and system-assigned ids, retained servants, active object map
     * only, and no implicit activation. Each put happens only when the key is absent, so a
     * supplied policy is never overwritten.
     */
    private void addDefaultPolicies()
    {

        Integer key;

        // THREAD POLICY // 
        key = new Integer( 16 );

        if( !policies.containsKey(key) )
        {
            ThreadPolicyImpl p = new ThreadPolicyImpl(ThreadPolicyValue.ORB_CTRL_MODEL);
            policies.put(key,p);
        }

        // LIFESPAN POLICY // 
        key = new Integer( 17 );

        if( !policies.containsKey(key) )
        {
            LifespanPolicyImpl p = new LifespanPolicyImpl(LifespanPolicyValue.TRANSIENT);
            policies.put(key,p);
        }

        // IDUNIQUENESS POLICY // 
        key = new Integer( 18 );

        if( !policies.containsKey(key) )
        {
            IdUniquenessPolicyImpl p = new IdUniquenessPolicyImpl(IdUniquenessPolicyValue.UNIQUE_ID);
            policies.put(key,p);
        }

        // ID ASSIGNMENT POLICY // 
        key = new Integer( 19 );

        if( !policies.containsKey(key) )
        {
            IdAssignmentPolicyImpl p = new IdAssignmentPolicyImpl(IdAssignmentPolicyValue.SYSTEM_ID);
            policies.put(key,p);
        }

        // SERVANT RETENTION POLICY // 
        key = new Integer( 21 );

        if( !policies.containsKey(key) )
        {
            ServantRetentionPolicyImpl p = new ServantRetentionPolicyImpl(ServantRetentionPolicyValue.RETAIN);
            policies.put(key,p);
        }

        // REQUEST PROCESSING POLICY // 
        key = new Integer( 22 );

        if( !policies.containsKey(key) )
        {
            RequestProcessingPolicyImpl p = 
                new RequestProcessingPolicyImpl(RequestProcessingPolicyValue.USE_ACTIVE_OBJECT_MAP_ONLY);
            policies.put(key,p);
        }

        // IMPLICIT ACTIVATION POLICY // 
        key = new Integer( 20 );

        if( !policies.containsKey(key) )
        {
            ImplicitActivationPolicyImpl p = 
                new ImplicitActivationPolicyImpl(ImplicitActivationPolicyValue.NO_IMPLICIT_ACTIVATION);
            policies.put(key,p);
        }
    }


    /**
     * Returns null for any type that is not one of the seven defaulted types and was not supplied
     * with a factory known to the ORB.
     */
    public Policy getPolicy(int policyType){
        Integer intType = new Integer(policyType);
        return (Policy)policies.get(intType);
    }

    /**
     * Lists the stored policies in HashMap iteration order with a comma after each one, so two
     * entries give "Policies[a,b,]".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Policies[");

        Iterator iter = policies.values().iterator();
        while (iter.hasNext()) {
            Policy policy = (Policy)iter.next();
            sb.append(policy.toString());
            sb.append(",");
        }


        sb.append("]");

        return sb.toString();
    }



    /**
     * The predicates for one policy test the same int against different constants, so at most one
     * of them is true.
     */
    public final boolean isOrbControlledThreads()
    {
        return thread == ThreadPolicyValue._ORB_CTRL_MODEL;
    }

    public final boolean isSingleThreaded()
    {
        return thread == ThreadPolicyValue._SINGLE_THREAD_MODEL;
    }

    public final boolean isTransient()
    {
        return lifespan == LifespanPolicyValue._TRANSIENT;
    }

    public final boolean isPersistent()
    {
        return lifespan == LifespanPolicyValue._PERSISTENT;
    }

    public final boolean isUniqueIds()
    {
        return idUniqueness == IdUniquenessPolicyValue._UNIQUE_ID;
    }

    public final boolean isMultipleIds()
    {
        return idUniqueness == IdUniquenessPolicyValue._MULTIPLE_ID;
    }

    public final boolean isUserAssignedIds()
    {
        return idAssignment == IdAssignmentPolicyValue._USER_ID;
    }

    public final boolean isSystemAssignedIds()
    {
        return idAssignment == IdAssignmentPolicyValue._SYSTEM_ID;
    }

    public final boolean retainServants()
    {
        return servantRetention == ServantRetentionPolicyValue._RETAIN;
    }

    /**
     * Request processing has three values, so a false result here does not mean a default servant
     * is used; check useDefaultServant and useServantManager separately.
     */
    public final boolean useActiveMapOnly()
    {
        return requestProcessing == RequestProcessingPolicyValue._USE_ACTIVE_OBJECT_MAP_ONLY;
    }

    public final boolean useDefaultServant()
    {
        return requestProcessing == RequestProcessingPolicyValue._USE_DEFAULT_SERVANT;
    }

    public final boolean useServantManager()
    {
        return requestProcessing == RequestProcessingPolicyValue._USE_SERVANT_MANAGER;
    }

    public final boolean isImplicitlyActivated()
    {
        return implicitActivation == ImplicitActivationPolicyValue._IMPLICIT_ACTIVATION;
    }
}
