package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * Holds version information
 */
public class Version {

    private static final String CLASS = Version.class.getName();
    /**
     * Base name for the ORB.
     */
    public static final String PROJECT_NAME = "IBM Java ORB";

    /**
     * Build level for this ORB.
     */
    public static final String BUILD = getBuildId();

    /**
     * ORB release and build string for this ORB.
     */
    public static final String FULL = PROJECT_NAME + " build " + BUILD;

    /** Full IBM CFW version string */
    public static final String CFW_VERSION = "IBM CFW level " + com.ibm.ws.channel.framework.Version.versionString;

    /** Partner version: ORB major version in hex, then the minor version */
    public static final String PARTNER_VERSION = Integer.toHexString(getVersionMajor()) + "." + getVersionMinor();

    /** MAIN version of the ORB is FULL + PARTNER_VERSION */
    public static final String MAIN = FULL + " version " + PARTNER_VERSION;

    /** SDK full versioning string */
    private static final String sdkFullVersion = (String)
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    // java.fullversion may span several lines separated by \n or \r\n
                    String version = System.getProperty("java.fullversion");
                    // If java.fullversion is unset, null is kept and later logged as is.
                    if (version != null) {
                        // Replace \n or \r\n with system dependent newline char
                        version = version.replaceAll("\r?\n", Utility.LINE_SEP);
                    }
                    return version;
                }
            });

    /** SDK version */
    private static final String sdkVersion = (String) AccessController
            .doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return System.getProperty("java.version");
                }
            });

    /** Parsed JVM version: 'major[.minor[.revision[.release]]]' */
    private static final int sdkMajor, sdkMinor, sdkRev, sdkRel;

    // Parse JVM version string (e.g. "1.4.2" or "1.5.0-rc3")
    static {
        final String format = "'major[.minor[.revision[.release]]]'";
        // Separators may be any run of non-digits and anything after the last number is ignored,
        // so "1.5.0-rc3" gives 1, 5, 0, 3 and "1.4.2" gives 1, 4, 2, 0.
        final String regex = "(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+))?)?)?.*";
        final Pattern pattern = Pattern.compile(regex);
        // This runs after the sdkVersion initializer only because that field is declared above
        // this block; moving it below would leave sdkVersion null here.
        final Matcher matcher = pattern.matcher(sdkVersion);

        // A failure here happens during class initialization, so the first use of Version fails
        // with ExceptionInInitializerError.
        if (!matcher.matches())
            throw new IllegalStateException("Unable to parse java.version: '" + sdkVersion
                    + "' - expected format: " + format);

        // Group 1 always exists on a match. Missing parts default to 0, so "1.4" compares equal to
        // 1.4.0.
        sdkMajor = Integer.parseInt(matcher.group(1));
        sdkMinor = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
        sdkRev = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
        sdkRel = matcher.group(4) == null ? 0 : Integer.parseInt(matcher.group(4));
    }

    /**
     * Returns the build level of the ORB. The value returned by this method is
     * suitable for printing out in error messages and diagnostic output.
     * 
     * @return the build level (or id) of the ORB.
     */
    private static String getBuildId() {
        return "orb60-20120615.00";
    }

    /**
     * @return the string 'IBM Java ORB build <build>' for the ORB.
     */
    public static String asString() {
        return FULL;
    }

    /**
     * Returns the "build" level of the ORB (ORB version).
     * 
     * @return the build level (or id) of the ORB.
     */
    public static String getBuildLevel() {
        return BUILD;
    }

    public static short getVersionMajor() {
        return PartnerVersionUtil.getORB_MAJOR();
    }

    public static short getVersionMinor() {
        return PartnerVersionUtil.getORB_MINOR();
    }

    /**
     * Compare the parsed 'java.version' with the given version.
     * 
     * @return 'true' when SDK version is lower than the version given as
     *         arguments. False otherwise.
     */
    public static boolean sdkVersionLowerThan(int major, int minor, int revision) {
        // The release part is not compared. Equal versions make both this and sdkVersionHigherThan
        // return false.
        return sdkMajor < major || (sdkMajor == major && (sdkMinor < minor || (sdkMinor == minor && sdkRev < revision)));
    }

    /**
     * Compare the parsed 'java.version' with the given version.
     * 
     * @return 'true' when SDK version is higher than the version given as
     *         arguments. False otherwise.
     */
    public static boolean sdkVersionHigherThan(int major, int minor, int revision) {
        return sdkMajor > major || (sdkMajor == major && (sdkMinor > minor || (sdkMinor == minor && sdkRev > revision)));
    }

    /**
     * Log ORB, CFW and SDK version strings in the trace.
     */
    public static void logVersions() {
        // The check skips building the trace strings when level 1024 is not logged.
        if (Trc.isLoggable(1024L)) {
            Trc.info(1024L, FULL, CLASS, "logVersions:174");
            Trc.info(1024L, CFW_VERSION, CLASS, "logVersions:175");
            Trc.info(1024L, sdkFullVersion, CLASS, "logVersions:177");
            Trc.info(1024L, "SDK major=", Trc.str(sdkMajor),
                    ", minor=", Trc.str(sdkMinor),
                    ", revision=", Trc.str(sdkRev),
                    ", release=", Trc.str(sdkRel),
                    CLASS, "logVersions:181");
        }
    }

    /**
     * Check that the ORB level and the SDK level are compatible: an ORB of
     * level 1.4 or greater needs an SDK of at least 1.4, an older ORB needs
     * an SDK older than 1.4.
     */
    public static void checkVersions() {
        String orbSdkVersion = "";

        short orbMajor = getVersionMajor();
        short orbMinor = getVersionMinor();
        try {
            String message = "Cannot use ORB '" + BUILD + "' with JDK '" + sdkVersion + "'";
            // The 1.4 boundary is inclusive: an SDK reporting 1.4.0 is not lower than 1.4.0, so it
            // is accepted by a 1.4 or later ORB and rejected by an older one.
            if (PartnerVersionUtil.isORB14OrGreater(orbMajor, orbMinor)) {
                if (sdkVersionLowerThan(1, 4, 0)) {
                    // The message goes to stderr before throwing, so it is seen even when tracing
                    // is off.
                    System.err.println(message);
                    throw new IllegalStateException(message);
                }
            } else if (!sdkVersionLowerThan(1, 4, 0)) {
                System.err.println(message);
                throw new IllegalStateException(message);
            }
            // Reached only when the ORB and SDK levels agree.
            return;
        } catch (IllegalStateException e) {
            Trc.ffdc(e, CLASS, "checkVersions:212");
            throw new INITIALIZE(e.toString(), 1229124869, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Prints the MAIN version string to standard out.
     */
    public static void main(String[] arg) {
        System.out.println(MAIN);
    }

}
