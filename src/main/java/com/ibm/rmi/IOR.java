package com.ibm.rmi;

import com.ibm.CORBA.nio.Sink;
import com.ibm.jtc.orb.nio.CDROutputHandler;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.SystemException;
import org.omg.IOP.IORHelper;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedProfile;

/**
 * An object reference as GIOP defines it: a type id and a sequence of tagged
 * profiles. The profiles are kept as read, so a reference is written back
 * unchanged; the first IIOP profile is also read into a {@link Profile}. A
 * reference without profiles is the null reference.
 */
public class IOR extends com.ibm.CORBA.iiop.IOR {

    /**
     * The null reference: an empty type id and no profiles.
     */
    public static final IOR NULL = new IOR((ORB) null);

    private static final String PREFIX = "IOR:";

    private final ORB orb;
    /**
     * These defaults make a new IOR the null reference. profileIndex -1 means there is no IIOP
     * profile.
     */
    private String typeId = "";
    private TaggedProfile[] profiles = new TaggedProfile[0];
    private Profile profile;
    private int profileIndex = -1;

    /**
     * Creates a null reference, to be filled by {@link #read}.
     */
    public IOR(ORB orb) {
        this.orb = orb;
    }

    /**
     * Makes a reference with one IIOP 1.2 profile for the given address and
     * object key.
     */
    public IOR(ORB orb, String typeId, String host, int port, com.ibm.CORBA.iiop.ObjectKey key) {
        this(orb, typeId, new Profile(orb, host, port, key));
    }

    /**
     * Makes a reference whose only profile is the given IIOP profile; the
     * profile is written as it stands when the reference is.
     */
    public IOR(ORB orb, String typeId, Profile profile) {
        this(orb);
        this.typeId = typeId;
        this.profile = profile;
        // The profile data is left null because write always puts profile.getBody() at
        // profileIndex.
        this.profiles = new TaggedProfile[] {new TaggedProfile(TAG_INTERNET_IOP.value, null)};
        this.profileIndex = 0;
    }

    /**
     * Reads a stringified reference: "IOR:" followed by the hex digits of a
     * CDR encapsulation of the reference.
     * @throws BAD_PARAM if the string is not a well-formed stringified IOR
     */
    public IOR(ORB orb, String ior) {
        this(orb);
        if (!ior.startsWith(PREFIX)) {
            throw new BAD_PARAM("Not a stringified IOR: " + ior,
                                OMGVMCID.value | 7,
                                CompletionStatus.COMPLETED_NO);
        }
        try {
            // parseHex accepts either case. An odd number of digits or a non-hex character throws
            // IllegalArgumentException.
            byte[] bytes = HexFormat.of().parseHex(ior, PREFIX.length(), ior.length());
            CDRInputStream in = new CDRInputStream(orb, bytes, bytes.length);
            // The first byte of an encapsulation gives its byte order and is read before the
            // reference.
            in.consumeEndian();
            read(in);
        } catch (IllegalArgumentException | SystemException e) {
            BAD_PARAM bad = new BAD_PARAM("Malformed stringified IOR: " + ior,
                                          OMGVMCID.value | 9,
                                          CompletionStatus.COMPLETED_NO);
            bad.initCause(e);
            throw bad;
        }
    }

    /**
     * Reads the type id and the profiles from a CDR stream.
     */
    public void read(CDRReader in) {
        org.omg.IOP.IOR ior = IORHelper.read(in);
        typeId = ior.type_id;
        profiles = ior.profiles;
        // Reset so that rereading a reference without an IIOP profile keeps nothing from the
        // earlier read.
        profile = null;
        profileIndex = -1;
        // Only the first IIOP profile is parsed. Later ones are written back exactly as read.
        for (int i = 0; i < profiles.length; i++) {
            if (profiles[i].tag == TAG_INTERNET_IOP.value) {
                profile = new Profile(orb, profiles[i].profile_data);
                profileIndex = i;
                break;
            }
        }
    }

    @Override
    public void write(CDRWriter out) {
        TaggedProfile[] written = profiles;
        if (profile != null) {
            // the IIOP profile may have gained components from IOR interceptors
            written = profiles.clone();
            written[profileIndex] = new TaggedProfile(TAG_INTERNET_IOP.value, profile.getBody());
        }
        IORHelper.write(out, new org.omg.IOP.IOR(typeId, written));
    }

    /**
     * Tells whether this is the null reference.
     */
    public boolean is_nil() {
        // A reference is the null reference because it has no profiles, whatever its type id.
        return profiles.length == 0;
    }

    /**
     * Tells whether the reference has no address to send requests to: its
     * IIOP profile names no host.
     */
    public boolean isHeadless() {
        // A reference with no IIOP profile is never headless.
        return profile != null && profile.getHost().isEmpty();
    }

    @Override
    public boolean isBootstrap() {
        return profile != null
            && Arrays.equals(profile.getObjectKeyObject().getBytes(), "INIT".getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public String getTypeId() {
        return typeId;
    }

    @Override
    public Profile getProfile() {
        return profile;
    }

    @Override
    public String getCodebase() {
        return profile == null ? null : profile.getCodebase();
    }

    /**
     * Two references are equivalent when their IIOP profiles name the same
     * host, port and object key; references without an IIOP profile when
     * their strings are equal.
     */
    @Override
    public boolean isEquivalent(com.ibm.CORBA.iiop.IOR other) {
        com.ibm.CORBA.iiop.Profile that = other.getProfile();
        if (profile == null || that == null) {
            // True when neither reference has an IIOP profile and their strings match; false when
            // only one has a profile.
            return profile == that && stringify().equals(other.stringify());
        }
        // The type id plays no part in the comparison.
        return profile.getPort() == that.getPort()
            && profile.getHost().equals(that.getHost())
            && profile.getObjectKeyObject().equals(that.getObjectKeyObject());
    }

    @Override
    public String stringify() {
        CDROutputHandler out = new CDROutputHandler(orb, new Sink());
        // The byte order flag goes first, so the string holds a full encapsulation that the string
        // constructor can read back.
        out.putEndian();
        write(out);
        // The bytes are copied out before the buffers are released.
        byte[] bytes = WsByteBufferUtils.asByteArray(out.toByteBuffer());
        out.releaseBuffer();
        // HexFormat.of() writes lower-case digits; the string constructor accepts either case.
        return PREFIX + HexFormat.of().formatHex(bytes);
    }
}
