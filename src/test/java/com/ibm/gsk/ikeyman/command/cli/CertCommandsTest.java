package com.ibm.gsk.ikeyman.command.cli;

import static com.ibm.gsk.ikeyman.command.cli.ToolRunner.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import com.ibm.gsk.ikeyman.command.cli.ToolRunner.Result;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The key-database tool's -cert and -certreq commands, run through its start as a user runs them,
 * on databases of each type; what they write is read back with the JDK.
 */
class CertCommandsTest {

    static final String PW = "secret1";
    static final Map<String, String> EXTENSIONS = Map.of("cms", ".kdb", "jks", ".jks", "jceks", ".jceks", "pkcs12", ".p12");
    static final Map<String, String> STORE_TYPES = Map.of("cms", "IBMCMSKS", "jks", "JKS", "jceks", "JCEKS", "pkcs12", "PKCS12");
    static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
    static final String CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";

    @TempDir
    Path dir;

    Result ok(String... args) {
        Result result = tool(args);
        assertEquals(0, result.status(), String.join(" ", args) + ": " + result.err());
        return result;
    }

    Result fails(String expected, String... args) {
        Result result = tool(args);
        assertEquals(1, result.status(), String.join(" ", args));
        assertTrue(result.err().contains(expected), result.err());
        return result;
    }

    String file(String name) {
        return dir.resolve(name).toString();
    }

    String newDb(String type, String name) {
        String db = file(name + EXTENSIONS.get(type));
        ok("-keydb", "-create", "-db", db, "-pw", PW, "-type", type);
        return db;
    }

    static KeyStore load(String type, String db, String password) throws Exception {
        KeyStore store = KeyStore.getInstance(STORE_TYPES.get(type));
        try (InputStream in = new FileInputStream(db)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }

    static X509Certificate certificate(String file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** The test CA's certificate, written to a file. */
    String caFile() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/com/ibm/crypto/provider/ca.der")) {
            Files.write(dir.resolve("ca.der"), in.readAllBytes());
        }
        return file("ca.der");
    }

    /** The labels a list command printed, in lower case (JKS keeps them so). */
    static Set<String> labels(Result list) {
        return Arrays.stream(list.out().split("\\R")).filter(line -> line.matches("   \\S.*"))
            .map(line -> line.trim().toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
    }

    static long hours(X509Certificate cert) {
        return Duration.between(cert.getNotBefore().toInstant(), cert.getNotAfter().toInstant()).toHours();
    }

    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return process.exitValue() + ":" + out;
    }

    static String keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        String out = run(command.toArray(new String[0]));
        assertTrue(out.startsWith("0:"), out);
        return out;
    }

    @ParameterizedTest
    @ValueSource(strings = {"cms", "jks", "jceks", "pkcs12"})
    void createsASelfSignedCertificate(String type) throws Exception {
        String db = newDb(type, "k");
        List<String> args = new ArrayList<>(List.of("-cert", "-create", "-db", db, "-pw", PW, "-label", "me",
            "-dn", "CN=Me,O=Org,C=US", "-size", "1024", "-x509version", "3", "-expire", "30", "-sig_alg", "SHA384WithRSA",
            "-ca", "true", "-san_emailaddr", "me@example.com", "-san_dnsname", "me.example.com", "-san_ipaddr", "10.0.0.1",
            "-eku", "serverAuth,clientAuth"));
        if (type.equals("cms")) {
            args.addAll(List.of("-default_cert", "yes"));
        }
        ok(args.toArray(new String[0]));
        X509Certificate cert = (X509Certificate) load(type, db, PW).getCertificate("me");
        assertEquals(new X500Principal("CN=Me,O=Org,C=US"), cert.getSubjectX500Principal());
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        cert.verify(cert.getPublicKey());
        assertEquals(3, cert.getVersion());
        assertEquals("SHA384withRSA", cert.getSigAlgName());
        assertEquals(1024, ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());
        assertEquals(30 * 24, hours(cert), 1);
        assertEquals(Integer.MAX_VALUE, cert.getBasicConstraints());
        assertEquals(List.of(SERVER_AUTH, CLIENT_AUTH), cert.getExtendedKeyUsage());
        assertEquals(Set.of(List.of(1, "me@example.com"), List.of(2, "me.example.com"), List.of(7, "10.0.0.1")),
            new HashSet<>(cert.getSubjectAlternativeNames()));
        if (type.equals("cms")) {
            assertTrue(ok("-cert", "-getdefault", "-db", db, "-pw", PW).out().startsWith("Key label: me"));
        }
        // version 1 has no extensions, and the default signature algorithm is SHA-256 with RSA
        ok("-cert", "-create", "-db", db, "-pw", PW, "-label", "v1", "-size", "1024", "-x509version", "1", "-san_dnsname", "a.b");
        X509Certificate v1 = (X509Certificate) load(type, db, PW).getCertificate("v1");
        assertEquals(1, v1.getVersion());
        assertEquals("SHA256withRSA", v1.getSigAlgName());
        assertEquals(new X500Principal("CN=v1"), v1.getSubjectX500Principal());
    }

    @ParameterizedTest
    @ValueSource(strings = {"cms", "jks", "jceks", "pkcs12"})
    void listsShowsRenamesAndDeletes(String type) throws Exception {
        String db = newDb(type, "k");
        ok("-cert", "-create", "-db", db, "-pw", PW, "-label", "me", "-dn", "CN=Me", "-size", "1024");
        ok("-cert", "-add", "-db", db, "-pw", PW, "-label", "ca", "-file", caFile());
        assertEquals(Set.of("me", "ca"), labels(ok("-cert", "-list", "-db", db, "-pw", PW)));
        assertEquals(Set.of("me", "ca"), labels(ok("-cert", "-list", "all", "-db", db, "-pw", PW)));
        assertEquals(Set.of("me"), labels(ok("-cert", "-list", "personal", "-db", db, "-pw", PW)));
        assertEquals(Set.of("ca"), labels(ok("-cert", "-list", "ca", "-db", db, "-pw", PW)));
        assertEquals(Set.of(), labels(ok("-cert", "-list", "site", "-db", db, "-pw", PW)));
        // -expiry keeps those that are no longer valid that many days from now: me lasts 365
        assertEquals(Set.of(), labels(ok("-cert", "-list", "-db", db, "-pw", PW, "-expiry", "300")));
        Result expiring = ok("-cert", "-list", "-db", db, "-pw", PW, "-expiry", "400");
        assertEquals(Set.of("me"), labels(expiring));
        assertTrue(expiring.out().contains("From:"), expiring.out());
        Result details = ok("-cert", "-details", "-db", db, "-pw", PW, "-label", "me", "-showOID");
        assertTrue(details.out().contains("CN=Me") && details.out().contains("2.5.4.3"), details.out());
        ok("-cert", "-rename", "-db", db, "-pw", PW, "-label", "me", "-new_label", "renamed");
        ok("-cert", "-delete", "-db", db, "-pw", PW, "-label", "ca");
        KeyStore store = load(type, db, PW);
        assertTrue(store.isKeyEntry("renamed"));
        assertFalse(store.containsAlias("me") || store.containsAlias("ca"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"cms", "jks", "jceks", "pkcs12"})
    void addsAndExtractsCertificates(String type) throws Exception {
        String db = newDb(type, "k");
        X509Certificate ca = certificate(caFile());
        ok("-cert", "-add", "-db", db, "-pw", PW, "-label", "ca", "-file", caFile());
        assertEquals(ca, load(type, db, PW).getCertificate("ca"));
        ok("-cert", "-extract", "-db", db, "-pw", PW, "-label", "ca", "-target", file("ca.arm"), "-format", "ascii");
        assertTrue(Files.readString(dir.resolve("ca.arm")).startsWith("-----BEGIN CERTIFICATE-----"));
        assertEquals(ca, certificate(file("ca.arm")));
        ok("-cert", "-extract", "-db", db, "-pw", PW, "-label", "ca", "-target", file("out.der"), "-format", "binary");
        assertArrayEquals(ca.getEncoded(), Files.readAllBytes(dir.resolve("out.der")));
        ok("-cert", "-delete", "-db", db, "-pw", PW, "-label", "ca");
        ok("-cert", "-add", "-db", db, "-pw", PW, "-label", "again", "-file", file("ca.arm"));
        assertEquals(ca, load(type, db, PW).getCertificate("again"));
    }

    @ParameterizedTest
    @CsvSource({"cms, jks", "jks, pkcs12", "pkcs12, jceks", "jceks, cms"})
    void exportsAndImportsBetweenTypes(String from, String to) throws Exception {
        String source = newDb(from, "source");
        ok("-cert", "-create", "-db", source, "-pw", PW, "-label", "me", "-size", "1024");
        String target = file("target" + EXTENSIONS.get(to));
        ok("-cert", "-export", "-db", source, "-pw", PW, "-label", "me", "-target", target, "-target_pw", "secret2",
            "-target_type", to);
        KeyStore sourceStore = load(from, source, PW);
        Key key = sourceStore.getKey("me", PW.toCharArray());
        assertEquals(sourceStore.getCertificate("me"), load(to, target, "secret2").getCertificate("me"));
        assertEquals(key, load(to, target, "secret2").getKey("me", "secret2".toCharArray()));
        ok("-cert", "-import", "-db", target, "-pw", "secret2", "-label", "me", "-new_label", "back",
            "-target", source, "-target_pw", PW);
        assertEquals(key, load(from, source, PW).getKey("back", PW.toCharArray()));

        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        Key caKey;
        try (InputStream keyIn = getClass().getResourceAsStream("/com/ibm/crypto/provider/ca.key.der")) {
            caKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(keyIn.readAllBytes()));
        }
        p12.setKeyEntry("p12key", caKey, "storepw".toCharArray(), new Certificate[] {certificate(caFile())});
        try (FileOutputStream out = new FileOutputStream(file("file.p12"))) {
            p12.store(out, "storepw".toCharArray());
        }
        ok("-cert", "-import", "-file", file("file.p12"), "-pw", "storepw", "-type", "pkcs12", "-target", target,
            "-target_pw", "secret2");
        assertEquals(caKey, load(to, target, "secret2").getKey("p12key", "secret2".toCharArray()));
    }

    @Test
    void cmsKeepsTheDefaultAndTheTrust() throws Exception {
        String db = newDb("cms", "k");
        ok("-cert", "-create", "-db", db, "-pw", PW, "-label", "first", "-size", "1024", "-default_cert", "yes");
        ok("-cert", "-create", "-db", db, "-pw", PW, "-label", "second", "-size", "1024", "-default_cert", "no");
        assertTrue(ok("-cert", "-getdefault", "-db", db, "-pw", PW).out().startsWith("Key label: first"));
        ok("-cert", "-setdefault", "-db", db, "-pw", PW, "-label", "second");
        assertTrue(ok("-cert", "-getdefault", "-db", db, "-pw", PW).out().startsWith("Key label: second"));
        ok("-cert", "-add", "-db", db, "-pw", PW, "-label", "ca", "-file", caFile());
        ok("-cert", "-modify", "-db", db, "-pw", PW, "-label", "ca", "-trust", "disable");
        // the marks are kept in the database as a settings entry that no label can name
        Key settings = load("cms", db, PW).getKey("\u0000settings", PW.toCharArray());
        assertTrue(new String(settings.getEncoded(), StandardCharsets.UTF_8).contains("untrusted=ca"));
        ok("-cert", "-modify", "-db", db, "-pw", PW, "-label", "ca", "-trust", "enable");
        settings = load("cms", db, PW).getKey("\u0000settings", PW.toCharArray());
        assertFalse(new String(settings.getEncoded(), StandardCharsets.UTF_8).contains("untrusted=ca"));
    }

    @Test
    void cmsMarksFollowARenamedEntry() throws Exception {
        String db = newDb("cms", "k");
        ok("-cert", "-create", "-db", db, "-pw", PW, "-label", "a", "-size", "1024", "-default_cert", "yes");
        ok("-cert", "-add", "-db", db, "-pw", PW, "-label", "ca", "-file", caFile());
        ok("-cert", "-modify", "-db", db, "-pw", PW, "-label", "ca", "-trust", "disable");
        ok("-cert", "-rename", "-db", db, "-pw", PW, "-label", "a", "-new_label", "b");
        ok("-cert", "-rename", "-db", db, "-pw", PW, "-label", "ca", "-new_label", "ca2");
        assertTrue(ok("-cert", "-getdefault", "-db", db, "-pw", PW).out().startsWith("Key label: b"));
        Key settings = load("cms", db, PW).getKey("\u0000settings", PW.toCharArray());
        assertEquals("default=b\nuntrusted=ca2\n", new String(settings.getEncoded(), StandardCharsets.UTF_8));
    }

    @Test
    void cmsMarksGoWithAnImportedOrConvertedEntry() throws Exception {
        String source = newDb("cms", "source");
        ok("-cert", "-create", "-db", source, "-pw", PW, "-label", "a", "-size", "1024", "-default_cert", "yes");
        ok("-cert", "-add", "-db", source, "-pw", PW, "-label", "ca", "-file", caFile());
        ok("-cert", "-modify", "-db", source, "-pw", PW, "-label", "ca", "-trust", "disable");
        String target = newDb("cms", "target");
        ok("-cert", "-import", "-db", source, "-pw", PW, "-label", "a", "-new_label", "b", "-target", target, "-target_pw", PW);
        ok("-cert", "-import", "-db", source, "-pw", PW, "-label", "ca", "-new_label", "ca2", "-target", target, "-target_pw", PW);
        assertTrue(ok("-cert", "-getdefault", "-db", target, "-pw", PW).out().startsWith("Key label: b"));
        Key settings = load("cms", target, PW).getKey("\u0000settings", PW.toCharArray());
        assertEquals("default=b\nuntrusted=ca2\n", new String(settings.getEncoded(), StandardCharsets.UTF_8));
        ok("-keydb", "-convert", "-db", source, "-pw", PW, "-new_format", "cms", "-target", file("converted.kdb"));
        settings = load("cms", file("converted.kdb"), PW).getKey("\u0000settings", PW.toCharArray());
        assertEquals("default=a\nuntrusted=ca\n", new String(settings.getEncoded(), StandardCharsets.UTF_8));
    }

    @ParameterizedTest
    @ValueSource(strings = {"jks", "jceks", "pkcs12"})
    void otherTypesHaveNoDefaultOrTrust(String type) {
        String db = newDb(type, "k");
        ok("-cert", "-create", "-db", db, "-pw", PW, "-label", "me", "-size", "1024");
        String refused = "cannot be used with a key database of type " + type.toUpperCase(Locale.ROOT);
        fails(refused, "-cert", "-getdefault", "-db", db, "-pw", PW);
        fails(refused, "-cert", "-setdefault", "-db", db, "-pw", PW, "-label", "me");
        fails(refused, "-cert", "-modify", "-db", db, "-pw", PW, "-label", "me", "-trust", "disable");
        fails(refused, "-cert", "-create", "-db", db, "-pw", PW, "-label", "other", "-default_cert", "yes");
    }

    @ParameterizedTest
    @ValueSource(strings = {"cms", "jks", "jceks", "pkcs12"})
    void signsARequestAndReceivesTheCertificate(String type) throws Exception {
        String db = newDb(type, "k");
        ok("-cert", "-create", "-db", db, "-pw", PW, "-label", "ca", "-dn", "CN=Signer", "-ca", "true", "-size", "1024");
        ok("-certreq", "-create", "-db", db, "-pw", PW, "-label", "req", "-dn", "CN=Req,O=Org", "-size", "1024",
            "-san_dnsname", "req.example.com", "-eku", "serverAuth", "-file", file("req.arm"));
        ok("-cert", "-sign", "-db", db, "-pw", PW, "-label", "ca", "-file", file("req.arm"), "-target", file("signed.der"),
            "-format", "binary", "-expire", "40", "-sernum", "4660", "-eku", "clientAuth");
        assertEquals(0x30, Files.readAllBytes(dir.resolve("signed.der"))[0]);
        X509Certificate signed = certificate(file("signed.der"));
        X509Certificate ca = (X509Certificate) load(type, db, PW).getCertificate("ca");
        signed.verify(ca.getPublicKey());
        assertEquals(BigInteger.valueOf(4660), signed.getSerialNumber());
        assertEquals(ca.getSubjectX500Principal(), signed.getIssuerX500Principal());
        assertEquals(new X500Principal("CN=Req,O=Org"), signed.getSubjectX500Principal());
        assertEquals(40 * 24, hours(signed), 1);
        assertEquals(List.of(CLIENT_AUTH), signed.getExtendedKeyUsage());
        assertEquals(List.of(List.of(2, "req.example.com")), List.copyOf(signed.getSubjectAlternativeNames()));

        ok("-cert", "-receive", "-db", db, "-pw", PW, "-file", file("signed.der"));
        KeyStore store = load(type, db, PW);
        assertTrue(store.isKeyEntry("req"));
        assertEquals(signed, store.getCertificate("req"));
        assertEquals(Set.of(), labels(ok("-certreq", "-list", "-db", db, "-pw", PW)));
        // a certificate issued by another, without its key, is a site certificate
        String other = newDb(type, "other");
        ok("-cert", "-add", "-db", other, "-pw", PW, "-label", "site", "-file", file("signed.der"));
        assertEquals(Set.of("site"), labels(ok("-cert", "-list", "site", "-db", other, "-pw", PW)));
    }

    @ParameterizedTest
    @ValueSource(strings = {"cms", "jks", "jceks", "pkcs12"})
    void populatesFromTheBuiltInSigners(String type) throws Exception {
        assertTrue(ok("-cert", "-listsigners").out().contains("ISRG Root X1"));
        String db = newDb(type, "k");
        ok("-cert", "-populate", "-db", db, "-pw", PW, "-label", "ISRG Root X1");
        X509Certificate root = (X509Certificate) load(type, db, PW).getCertificate("ISRG Root X1");
        assertEquals(new X500Principal("CN=ISRG Root X1,O=Internet Security Research Group,C=US"),
            root.getSubjectX500Principal());
        fails("-listsigners", "-cert", "-populate", "-db", db, "-pw", PW, "-label", "No Such CA");
    }

    @Test
    void theSettingSwitchesTheSignersOff() throws Exception {
        String out = run(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            System.getProperty("java.class.path"), "-Dkeyman.NoDefaultCertsFunctionEnabled=false",
            Main.class.getName(), "-cert", "-listsigners");
        assertTrue(out.startsWith("1:") && out.contains("\"-listsigners\" is not a valid action"), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {"cms", "jks", "jceks", "pkcs12"})
    void managesCertificateRequests(String type) throws Exception {
        String db = newDb(type, "k");
        ok("-certreq", "-create", "-db", db, "-pw", PW, "-label", "req", "-dn", "CN=Req,O=Org", "-size", "1024",
            "-san_dnsname", "req.example.com", "-eku", "serverAuth", "-file", file("req.arm"));
        String printed = keytool("-printcertreq", "-v", "-file", file("req.arm"));
        assertTrue(printed.contains("CN=Req, O=Org") && printed.contains("serverAuth") && printed.contains("req.example.com"), printed);
        ok("-certreq", "-create", "-db", db, "-pw", PW, "-label", "plain", "-dn", "CN=Plain", "-size", "1024",
            "-file", file("plain.arm"));
        assertEquals(Set.of("req", "plain"), labels(ok("-certreq", "-list", "-db", db, "-pw", PW)));
        assertTrue(ok("-certreq", "-details", "-db", db, "-pw", PW, "-label", "req").out().contains("CN=Req"));
        ok("-certreq", "-extract", "-db", db, "-pw", PW, "-label", "req", "-target", file("again.arm"));
        assertEquals(Files.readString(dir.resolve("req.arm")), Files.readString(dir.resolve("again.arm")));
        // a request made without extensions gets the extended key usage of -recreate
        ok("-certreq", "-recreate", "-db", db, "-pw", PW, "-label", "plain", "-target", file("recreated.arm"),
            "-eku", "codeSigning");
        printed = keytool("-printcertreq", "-v", "-file", file("recreated.arm"));
        assertTrue(printed.contains("CN=Plain") && printed.contains("codeSigning"), printed);
        ok("-certreq", "-delete", "-db", db, "-pw", PW, "-label", "req");
        assertEquals(Set.of("plain"), labels(ok("-certreq", "-list", "-db", db, "-pw", PW)));
    }

    @Test
    void aRefusedEcdsaSignatureLeavesTheKeySizesAlone() {
        String db = newDb("cms", "k");
        fails("-sig_alg", "-cert", "-create", "-db", db, "-pw", PW, "-label", "ec", "-sig_alg", "SHA256withECDSA");
        ok("-cert", "-create", "-db", db, "-pw", PW, "-label", "me", "-size", "1024");
    }

    @ParameterizedTest
    @ValueSource(strings = {"cms", "jks", "jceks", "pkcs12"})
    void mistakesEndInTheToolsMessage(String type) {
        String db = newDb(type, "k");
        ok("-cert", "-create", "-db", db, "-pw", PW, "-label", "me", "-size", "1024");
        fails("No certificate with the label nobody", "-cert", "-details", "-db", db, "-pw", PW, "-label", "nobody");
        fails("No certificate request with the label me", "-certreq", "-extract", "-db", db, "-pw", PW, "-label", "me",
            "-target", file("x.arm"));
        fails("The label me is already used", "-cert", "-create", "-db", db, "-pw", PW, "-label", "me", "-size", "1024");
        fails("The label me is already used", "-certreq", "-create", "-db", db, "-pw", PW, "-label", "me",
            "-size", "1024", "-file", file("r.arm"));
        fails("password", "-cert", "-list", "-db", db, "-pw", "wrong");
    }
}
