package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ObjectKey;

/**
 * The ORB with the IIOP settings its streams read: com.ibm.CORBA.FragmentSize
 * (1024), com.ibm.CORBA.WCharDefault (a code set id, 0 for none),
 * com.ibm.CORBA.CodebaseURLEnabled (true), com.ibm.CORBA.AlwaysUseOMG4796
 * (false) and com.ibm.CORBA.AllowGIOP10WideCharacters (false).
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB {

    private int fragmentSize;

    private int wcharDefault;

    private boolean codebaseURLEnabled;

    private boolean alwaysUseOMG4796;

    private boolean allowGIOP10WideCharacters;

    @Override
    protected void configure() {
        super.configure();
        fragmentSize = intSetting("com.ibm.CORBA.FragmentSize", 1024);
        wcharDefault = intSetting("com.ibm.CORBA.WCharDefault", 0);
        codebaseURLEnabled = booleanSetting("com.ibm.CORBA.CodebaseURLEnabled", true);
        alwaysUseOMG4796 = booleanSetting("com.ibm.CORBA.AlwaysUseOMG4796", false);
        allowGIOP10WideCharacters =
                booleanSetting("com.ibm.CORBA.AllowGIOP10WideCharacters", false);
    }

    /**
     * Size of a GIOP 1.2 fragment in bytes; 0 or less means no fragments.
     */
    public int getFragmentSize() {
        return fragmentSize;
    }

    /**
     * The wchar code set used when the partner named none; 0 means none set.
     */
    public int getWCharDefault() {
        return wcharDefault;
    }

    /**
     * Whether values are written with the codebase URL of their class.
     */
    public boolean getCodebaseURLEnabled() {
        return codebaseURLEnabled;
    }

    /**
     * Whether TypeCodes repeated in anys are written as indirections whatever
     * the partner's level.
     */
    public boolean getAlwaysUseOMG4796() {
        return alwaysUseOMG4796;
    }

    /**
     * Whether wchar and wstring are read from GIOP 1.0 messages.
     */
    public boolean getAllowGIOP10WideCharacters() {
        return allowGIOP10WideCharacters;
    }

    /**
     * The object of this process that an IOR refers to, or null. Objects are
     * not served in this process yet, so there is none.
     */
    public org.omg.CORBA.Object lookupLocalObject(Class stubClass, Class idlClass,
            com.ibm.rmi.IOR ior, ObjectKey key) {
        return null;
    }
}
