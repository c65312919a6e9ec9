package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

/**
 * A service context of a GIOP request or reply header: a context id and
 * its data, usually an encapsulation.
 */
public class ServiceContext {
    private final int id;
    private final byte[] data;

    public ServiceContext(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public byte[] getContextData() {
        return data;
    }

    /**
     * Returns the first service context of the list with the id, null if there is none.
     */
    public static ServiceContext find(List<ServiceContext> list, int id) {
        // Only the first match counts, so a later context with the same id is never returned.
        for (ServiceContext sc : list) {
            if (sc.id == id) {
                return sc;
            }
        }
        return null;
    }

    /**
     * Reads an IOP ServiceContextList.
     */
    public static List<ServiceContext> read(CDRReader in) {
        int count = in.read_ulong();
        // read_ulong returns the unsigned count as an int, so a count of 2^31 or more is negative
        // here and is rejected rather than read as zero contexts.
        if (count < 0) {
            throw new MARSHAL("Bad service context count " + count, 0, CompletionStatus.COMPLETED_NO);
        }
        List<ServiceContext> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int id = in.read_ulong();
            // A data length of 2^31 or more also reads as negative, and then the array allocation
            // throws NegativeArraySizeException.
            byte[] data = new byte[in.read_ulong()];
            in.read_octet_array(data, 0, data.length);
            list.add(new ServiceContext(id, data));
        }
        return list;
    }

    /**
     * Writes an IOP ServiceContextList.
     */
    public static void write(CDRWriter out, List<ServiceContext> list) {
        // Each context is written as its id, its data length, then its data octets, in the order
        // read expects.
        out.write_ulong(list.size());
        for (ServiceContext sc : list) {
            out.write_ulong(sc.id);
            out.write_ulong(sc.data.length);
            out.write_octet_array(sc.data, 0, sc.data.length);
        }
    }

    @Override
    public String toString() {
        return "ServiceContext[id=0x" + Integer.toHexString(id) + ", " + data.length + " bytes]";
    }
}
