package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.nio.Sink;
import com.ibm.jtc.orb.nio.CDROutputHandler;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.OctetSeqHelper;
import org.omg.IOP.TAG_JAVA_CODEBASE;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedComponentSeqHelper;

/**
 * The body of an IIOP profile, read from its encapsulation: byte order,
 * IIOP version, host, port, object key and, from IIOP 1.1 on, the tagged
 * components. A profile this ORB makes is IIOP 1.2; its body is written
 * from these parts once components are added to it.
 */
public class Profile extends com.ibm.CORBA.iiop.Profile {
    private final org.omg.CORBA.ORB orb;
    private final byte major;
    private final byte minor;
    private final String host;
    private final int port;
    private final ObjectKey objectKey;
    private final List<TaggedComponent> components = new ArrayList<>();
    private String codebase;
    private byte[] body;

    /**
     * Reads a profile body.
     * @param orb the ORB for the encapsulation's stream
     * @param body the profile_data of a TAG_INTERNET_IOP profile
     */
    public Profile(org.omg.CORBA.ORB orb, byte[] body) {
        this.orb = orb;
        this.body = body;
        // Reads only as many bytes as the body holds.
        CDRInputStream in = new CDRInputStream(orb, body, body.length);
        // An encapsulation starts with its byte order, which governs every later read.
        in.consumeEndian();
        major = in.read_octet();
        minor = in.read_octet();
        host = in.read_string();
        // The port travels as an unsigned short, so the mask keeps it positive. Wire value 0xFFFF
        // reads as short -1 and becomes 65535.
        port = in.read_ushort() & 0xFFFF;
        objectKey = new ObjectKey(OctetSeqHelper.read(in));
        // IIOP 1.0 bodies end after the object key; components exist only from 1.1 on.
        if (minor >= 1) {
            for (TaggedComponent component : TaggedComponentSeqHelper.read(in)) {
                components.add(component);
                // Only the first codebase component is decoded. Later ones are kept in the list
                // but do not change the codebase.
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

    /**
     * Makes the profile of a server's listen address: no object key.
     */
    public Profile(org.omg.CORBA.ORB orb, String host, int port) {
        this(orb, host, port, null);
    }

    /**
     * Makes an IIOP 1.2 profile without components.
     * @param key the object key, or null for none
     */
    public Profile(org.omg.CORBA.ORB orb, String host, int port, ObjectKey key) {
        this.orb = orb;
        this.major = 1;
        this.minor = 2;
        this.host = host;
        this.port = port;
        // A null key becomes an empty one, so getBody always has bytes to write.
        this.objectKey = key == null ? new ObjectKey(new byte[0]) : key;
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

    /**
     * Returns the level of the partner ORB packed as major (high 16 bits) and
     * minor (low 16 bits). Profiles carry no level, so this is 0: the level
     * comes with the partner version service context of a reply.
     */
    public int getPartnerVersion() {
        return 0;
    }

    /**
     * Returns the encoding version that goes with {@link #getPartnerVersion}.
     */
    public short getPartnerExtended() {
        return 0;
    }

    /**
     * Returns the first component with the tag, or null.
     */
    public synchronized TaggedComponent getComponent(int tag) {
        for (TaggedComponent component : components) {
            if (component.tag == tag) {
                return component;
            }
        }
        return null;
    }

    /**
     * Adds a tagged component, as an IOR interceptor does.
     */
    public synchronized void addComponent(TaggedComponent component) {
        components.add(component);
        // Drops the cached body so that the next getBody writes it again with the new component.
        body = null;
    }

    /**
     * Returns the profile_data: the body as read, or written from the parts.
     */
    public synchronized byte[] getBody() {
        if (body == null) {
            CDROutputHandler out = new CDROutputHandler(orb, new Sink());
            out.putEndian();
            out.write_octet(major);
            out.write_octet(minor);
            out.write_string(host);
            // Writes the low 16 bits, so 65535 goes out as 0xFFFF, the same bytes the reading
            // constructor turns back into 65535.
            out.write_ushort((short) port);
            byte[] key = objectKey.getBytes();
            OctetSeqHelper.write(out, key);
            if (minor >= 1) {
                TaggedComponentSeqHelper.write(out, components.toArray(new TaggedComponent[0]));
            }
            body = WsByteBufferUtils.asByteArray(out.toByteBuffer());
            // The stream's buffer is released only once the body has been taken from it.
            out.releaseBuffer();
        }
        return body;
    }
}
