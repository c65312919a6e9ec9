/*
 * Drives the broker's ORB through its lifecycle and settings: shutdown then destroy, destroy
 * alone, the singleton, the version main, where settings come from, and two wire rules they
 * switch. Tests that would fix JVM-wide state run in a child JVM through runJava, which builds a
 * class path from the code sources of four classes and returns the child's trimmed output. The
 * rest build ORBs with Orbs.ours and compare exceptions, minor codes or stream sizes.
 */
package com.ibm.CORBA.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.CDRWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Starting and ending the broker's ORB as an application does, its version
 * line, and the rules its settings drive.
 */
class OrbStartTest {

    /**
     * Runs a main class in a new JVM on the class path of this test, the broker and the CORBA
     * API; gives what it printed.
     */
    static String runJava(String... args) throws Exception {
        StringBuilder classPath = new StringBuilder();
        // The code source of each class gives one class path entry, so the child sees the tests,
        // the broker, the channel framework and the CORBA API.
        for (Class<?> c : new Class<?>[] {OrbStartTest.class, ORB.class,
                com.ibm.ws.channel.framework.Version.class, org.omg.CORBA.ORB.class}) {
            classPath.append(new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()))
                    .append(File.pathSeparator);
        }
        String[] cmd = new String[args.length + 3];
        // Starts the java of the running JDK, so the child uses the same Java.
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = classPath.toString();
        System.arraycopy(args, 0, cmd, 3, args.length);
        // Merging stderr into stdout lets one read drain all output before waitFor, so the child
        // cannot block on a full pipe.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test with the child's output as the message.
        assertEquals(0, process.waitFor(), out);
        return out.trim();
    }

    @Test
    void initGivesTheBrokerOrbWhichShutsDownAndIsDestroyed() {
        org.omg.CORBA.ORB orb = Orbs.ours();
        assertTrue(orb instanceof ORB);
        orb.create_output_stream();

        orb.shutdown(true);
        BAD_INV_ORDER afterShutdown = assertThrows(BAD_INV_ORDER.class, orb::create_output_stream);
        // The minor code is the OMG vendor id ORed with 4.
        assertEquals(OMGVMCID.value | 4, afterShutdown.minor);

        orb.destroy();
        assertThrows(OBJECT_NOT_EXIST.class, orb::create_any);
        // Once destroyed, both calls tried here, destroy included, raise OBJECT_NOT_EXIST.
        assertThrows(OBJECT_NOT_EXIST.class, orb::destroy);
    }

    @Test
    void destroyShutsARunningOrbDown() {
        org.omg.CORBA.ORB orb = Orbs.ours();
        orb.destroy();
        assertThrows(OBJECT_NOT_EXIST.class, () -> orb.shutdown(false));
    }

    /** The singleton, in a JVM of its own since the first ORB.init() fixes it for the JVM. */
    @Test
    void singletonServesTypeCodesAndCannotBeEnded() throws Exception {
        // Expected: the configured class, shutdown refused with NO_IMPLEMENT, and a primitive
        // TypeCode still served.
        assertEquals("com.ibm.CORBA.iiop.ORB NO_IMPLEMENT tk_long",
                runJava("-Dorg.omg.CORBA.ORBSingletonClass=com.ibm.CORBA.iiop.ORB",
                        Singleton.class.getName()));
    }

    public static final class Singleton {
        public static void main(String[] args) {
            // With no arguments, ORB.init gives the singleton named by
            // org.omg.CORBA.ORBSingletonClass.
            org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init();
            String ended;
            try {
                orb.shutdown(true);
                ended = "shut down";
            } catch (NO_IMPLEMENT e) {
                ended = "NO_IMPLEMENT";
            }
            // A wrong kind prints ?, so the mismatch shows in the parent's assertEquals.
            System.out.println(orb.getClass().getName() + " " + ended + " "
                    + (orb.get_primitive_tc(org.omg.CORBA.TCKind.tk_long).kind()
                            == org.omg.CORBA.TCKind.tk_long ? "tk_long" : "?"));
        }
    }

    @Test
    void versionMainPrintsTheVersionLine() throws Exception {
        String line = runJava("com.ibm.rmi.util.Version");
        assertEquals(com.ibm.rmi.util.Version.MAIN, line);
        assertTrue(line.endsWith(" build orb60-20120615.00 version 600.0"), line);
    }

    @Test
    void settingsComeFromInitThenSystemProperties() {
        System.setProperty("com.ibm.CORBA.FragmentSize", "512");
        System.setProperty("com.ibm.CORBA.WCharDefault", "0x10109");
        try {
            // FragmentSize is set both ways and the init value 2048 beats the system property 512;
            // WCharDefault comes only from the system property, its hex string parsed to 0x10109.
            ORB orb = (ORB) Orbs.ours("com.ibm.CORBA.FragmentSize", "2048");
            assertEquals(2048, orb.getFragmentSize());
            assertEquals(0x10109, orb.getWCharDefault());
            orb.destroy();
        } finally {
            // Cleared so ORBs built later in this JVM do not pick these values up.
            System.clearProperty("com.ibm.CORBA.FragmentSize");
            System.clearProperty("com.ibm.CORBA.WCharDefault");
        }
    }

    @Test
    void malformedSettingFailsInit() {
        // A value that is not a number makes ORB.init fail with INITIALIZE.
        assertThrows(INITIALIZE.class, () -> Orbs.ours("com.ibm.CORBA.FragmentSize", "big"));
    }

    /** GIOP 1.0 has no wchar: it is refused unless the ORB is set to take it. */
    @Test
    void wcharOfGiop10NeedsTheSetting() {
        // The assertion covers both the write and the read, so either may raise the MARSHAL.
        MARSHAL refused = assertThrows(MARSHAL.class, () -> readGiop10WChar(Orbs.ours()));
        assertTrue(refused.getMessage().startsWith("wchar not supported in GIOP 1.0"), refused.getMessage());
        assertEquals('\u00e9', readGiop10WChar(Orbs.ours("com.ibm.CORBA.AllowGIOP10WideCharacters", "true")));
    }

    static char readGiop10WChar(org.omg.CORBA.ORB orb) {
        // The writer and the reader are each set to GIOP 1.0, so the wchar is handled under 1.0
        // rules both ways.
        OutputStream out = orb.create_output_stream();
        ((CDRWriter) out).setGIOPVersion((byte) 1, (byte) 0);
        out.write_wchar('\u00e9');
        InputStream in = out.create_input_stream();
        ((CDRReader) in).setGIOPVersion((byte) 1, (byte) 0);
        return in.read_wchar();
    }

    /**
     * A TypeCode repeated in anys goes in full to a partner of unknown level, and as an
     * indirection to the first when the ORB is set to always do so.
     */
    @Test
    void repeatedAnyTypeCodeIsAnIndirectionOnlyWhenSet() {
        int full = secondAnySize(Orbs.ours());
        // indirection (tag and offset) + value (tag, repository id indirection, int)
        assertEquals(8 + 16, secondAnySize(Orbs.ours("com.ibm.CORBA.AlwaysUseOMG4796", "true")));
        // Without the setting the second any carries its TypeCode again, so it must take more than
        // 32 bytes.
        assertTrue(full > 8 + 16 + 8, "full TypeCode: " + full);
    }

    static int secondAnySize(org.omg.CORBA.ORB orb) {
        CDRWriter out = (CDRWriter) orb.create_output_stream();
        out.writeAnyOpt(Integer.valueOf(5));
        // Marks where the first any ends, so the returned difference counts only the second any.
        int first = out.getSize();
        out.writeAnyOpt(Integer.valueOf(6));
        CDRReader in = (CDRReader) out.create_input_stream();
        // Reading both back checks that the indirection, when written, still decodes to the right
        // values.
        assertEquals(5, in.readAnyOpt());
        assertEquals(6, in.readAnyOpt());
        return out.getSize() - first;
    }
}
