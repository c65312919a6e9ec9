package com.ibm.rmi.util;

/**
 * Version rules for the partner of a stream. A partner level is a major and a
 * minor short: the major is the release of this broker written as hex digits
 * (0x0140 is release 1.4.0, 0x0600 release 6.0.0), the minor the fix level
 * within it. Packed into one int (as sent in the partner version service
 * context and kept by profiles) the major is the high 16 bits and the minor
 * the low 16 bits. A major of 0 is a partner that sent no level: a broker of
 * another make, or no partner at all. Such a partner gets the standard
 * behaviour; the older levels of this broker get the old forms they expect.
 */
public final class PartnerVersionUtil {

    /** The level of this broker. */
    private static final short ORB_MAJOR = 0x0600;
    private static final short ORB_MINOR = 0;

    /** Release levels at which the encodings changed. */
    private static final short ORB11 = 0x0110;
    private static final short ORB12 = 0x0120;
    private static final short ORB13 = 0x0130;
    private static final short ORB14 = 0x0140;
    private static final short ORB50 = 0x0500;

    private PartnerVersionUtil() {
    }

    public static short getORB_MAJOR() {
        return ORB_MAJOR;
    }

    public static short getORB_MINOR() {
        return ORB_MINOR;
    }

    /** The major level of release 1.1, given to a partner that sent level 0. */
    public static short getORB11() {
        return ORB11;
    }

    /** The major level in the high 16 bits of a packed partner version. */
    public static short unpackMajor(int version) {
        // The unsigned shift keeps the sign out: 0x01400003 gives major 0x0140.
        return (short) (version >>> 16);
    }

    /** The minor level in the low 16 bits of a packed partner version. */
    public static short unpackMinor(int version) {
        // 0x01400003 gives minor 3. A minor above 0x7FFF comes out negative; below masks it back
        // to unsigned.
        return (short) (version & 0xFFFF);
    }

    /** True for release 1.4 or later. */
    public static boolean isORB14OrGreater(short major, short minor) {
        // A partner that sent no level (major 0) is below 1.4 here.
        return !below(major, minor, ORB14);
    }

    /**
     * True when a partner that sent no wchar code set can only handle UCS-2:
     * levels before 1.2 sent no code set service context.
     */
    public static boolean noWCharCodeset(short major, short minor) {
        return olderRelease(major, minor, ORB12);
    }

    /**
     * True for levels before 1.2, which describe a Java char field of a value
     * as tk_char; every other partner is given tk_wchar.
     */
    public static boolean useWChar(short major, short minor) {
        return olderRelease(major, minor, ORB12);
    }

    /** True for levels before 1.3, which compute serial version UIDs the old way. */
    public static boolean useOldSUID(short major, short minor) {
        return olderRelease(major, minor, ORB13);
    }

    /**
     * True for levels before 1.3, whose repository ids carry hashes computed
     * the old way.
     */
    public static boolean useOldRepID(short major, short minor) {
        return olderRelease(major, minor, ORB13);
    }

    /** True for levels before 1.3, which write a null in an any as a null value type. */
    public static boolean useOldNullTC(short major, short minor) {
        return olderRelease(major, minor, ORB13);
    }

    /** True for levels before 1.4, which count chunk nesting depths the old way. */
    public static boolean useOldNestingDepths(short major, short minor) {
        return olderRelease(major, minor, ORB14);
    }

    /**
     * True for levels before 1.4, which read stack trace elements as plain
     * values and so must not get indirections to them.
     */
    public static boolean needOldThrowable(short major, short minor) {
        return olderRelease(major, minor, ORB14);
    }

    /**
     * True for levels from 1.4 on, which read custom marshaled values in
     * stream format 2. A partner that sent no level gets format 1 unless the
     * connection says otherwise.
     */
    public static boolean useStreamFormat2(short major, short minor) {
        // Major 0 is excluded outright: a partner that sent no level never gets format 2 from this
        // check.
        return major != 0 && !below(major, minor, ORB14);
    }

    /**
     * True for levels from 5.0 on, which accept an indirection to a TypeCode
     * written earlier in the stream in place of a repeated top-level TypeCode
     * of an any.
     */
    public static boolean isOptimisedTCVersion(short major, short minor) {
        return major != 0 && !below(major, minor, ORB50);
    }

    /** A level of this broker (major not 0) before the given release. */
    private static boolean olderRelease(short major, short minor, short release) {
        // Major 0 is never older, so a partner that sent no level gets the current behaviour.
        return major != 0 && below(major, minor, release);
    }

    /** Compares the packed levels as unsigned values. */
    private static boolean below(short major, short minor, short release) {
        // Major 0x0140 and minor 2 give 0x01400002.
        long level = ((major & 0xFFFFL) << 16) | (minor & 0xFFFFL);
        // A release is compared with minor 0, so every fix level of a release counts as that
        // release. Comparing unsigned ranks a major such as 0x8000 above every release.
        return level < ((release & 0xFFFFL) << 16);
    }
}
