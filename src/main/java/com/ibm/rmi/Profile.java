package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.iiop.CDRInputStream;

import org.omg.CORBA.OctetSeqHelper;
import org.omg.IOP.TAG_JAVA_CODEBASE;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedComponentSeqHelper;

/**
 * The body of an IIOP profile, read from its encapsulation: byte order,
 * IIOP version, host, port, object key and, from IIOP 1.1 on, the tagged
 * components.
 */
public class Profile extends com.ibm.CORBA.iiop.Profile {
    private final String host;
    private final int port;
    private final ObjectKey objectKey;
    private String codebase;

    /**
     * Reads a profile body.
     * @param orb the ORB for the encapsulation's stream
     * @param body the profile_data of a TAG_INTERNET_IOP profile
     */
    public Profile(org.omg.CORBA.ORB orb, byte[] body) {
        CDRInputStream in = new CDRInputStream(orb, body, body.length);
        in.consumeEndian();
        in.read_octet();
        byte minor = in.read_octet();
        host = in.read_string();
        port = in.read_ushort() & 0xFFFF;
        objectKey = new ObjectKey(OctetSeqHelper.read(in));
        if (minor >= 1) {
            for (TaggedComponent component : TaggedComponentSeqHelper.read(in)) {
                if (component.tag == TAG_JAVA_CODEBASE.value && codebase == null) {
                    // the component is an encapsulation holding the codebase string
                    byte[] data = component.component_data;
                    CDRInputStream encap = new CDRInputStream(orb, data, data.length);
                    encap.consumeEndian();
                    codebase = encap.read_string();
                }
            }
        }
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public ObjectKey getObjectKeyObject() {
        return objectKey;
    }

    /**
     * Returns the codebase of the TAG_JAVA_CODEBASE component, or null.
     */
    public String getCodebase() {
        return codebase;
    }
}
