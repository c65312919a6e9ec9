/*
 * Runs the key-database tool as a user would, through ToolRunner.tool, which returns the exit
 * status and the captured standard output and error. Each test then checks the files left in a
 * fresh temporary directory, mostly by loading them back with java.security.KeyStore. A status of
 * 0 means success and 1 means a reported failure. Because JUnit gives each test its own directory,
 * database and stash files never carry over between tests.
 */
package com.ibm.gsk.ikeyman.command.cli;

import static com.ibm.gsk.ikeyman.command.cli.ToolRunner.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.List;

import com.ibm.gsk.ikeyman.command.cli.ToolRunner.Result;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The key-database tool's -version, -help and -keydb commands, run through its start as a
 * user runs them.
 */
class KeyDbCommandsTest {

    /**
     * JUnit injects a new empty directory for each test and removes it afterwards.
     */
    @TempDir
    Path dir;

    /**
     * Builds the full path string passed to -db, so that tool output is written only inside the
     * temporary directory.
     */
    String file(String name) {
        return dir.resolve(name).toString();
    }

    @Test
    void printsTheVersionAndTheUsage() {
        Result version = tool("-version");
        assertEquals(0, version.status());
        assertTrue(version.out().contains("version"), version.out());
        Result help = tool("-help");
        assertEquals(0, help.status());
        assertTrue(help.out().contains("-keydb -create"), help.out());
        assertTrue(help.out().contains("-db"), help.out());
    }

    /**
     * Each row gives the -type value, the file name and the JCA key store type used to read the
     * file back; for example, "jks" with k.jks is loaded as "JKS".
     */
    @ParameterizedTest
    @CsvSource({"cms, k.kdb, IBMCMSKS", "jks, k.jks, JKS", "jceks, k.jceks, JCEKS", "pkcs12, k.p12, PKCS12"})
    void createsAnEmptyDatabase(String type, String name, String keyStoreType) throws Exception {
        assertEquals(0, tool("-keydb", "-create", "-db", file(name), "-pw", "secret1", "-type", type).status());
        KeyStore store = KeyStore.getInstance(keyStoreType);
        try (InputStream in = new FileInputStream(file(name))) {
            // Loading with the password given at creation shows that -pw became the store
            // password.
            store.load(in, "secret1".toCharArray());
        }
        // A newly created database holds no entries.
        assertEquals(0, store.size());
    }

    @Test
    void cmsKeepsItsExpiryAndStash() {
        assertEquals(0, tool("-keydb", "-create", "-db", file("k.kdb"), "-pw", "secret1", "-type", "cms",
            "-expire", "30", "-stash").status());
        // -stash writes the stash file beside the database, using the same base name with .sth in
        // place of .kdb.
        assertTrue(Files.exists(dir.resolve("k.sth")));
        Result expiry = tool("-keydb", "-expiry", "-db", file("k.kdb"), "-pw", "secret1");
        assertEquals(0, expiry.status());
        // An expiry 30 days ahead falls in the current year or the next (for example, when the
        // test runs in late December), so either year is accepted.
        assertTrue(expiry.out().contains(String.valueOf(java.time.Year.now().getValue()))
            || expiry.out().contains(String.valueOf(java.time.Year.now().getValue() + 1)), expiry.out());
        assertEquals(0, tool("-keydb", "-stashpw", "-db", file("k.kdb"), "-pw", "secret1").status());
        assertEquals(0, tool("-keydb", "-changepw", "-db", file("k.kdb"), "-pw", "secret1",
            "-new_pw", "secret2").status());
        // After -changepw the old password no longer opens the database, so -expiry fails with
        // status 1.
        assertEquals(1, tool("-keydb", "-expiry", "-db", file("k.kdb"), "-pw", "secret1").status());
        assertEquals(0, tool("-keydb", "-delete", "-db", file("k.kdb"), "-pw", "secret2").status());
        assertFalse(Files.exists(dir.resolve("k.kdb")));
        // -delete removes the stash file as well as the database.
        assertFalse(Files.exists(dir.resolve("k.sth")));
    }

    @Test
    void aNameWithoutExtensionGetsAnOwnerOnlyKdb() throws Exception {
        // The -db name has no extension and no -type is given.
        assertEquals(0, tool("-keydb", "-create", "-db", file("k"), "-pw", "secret1").status());
        // The file is written as k.kdb with owner-only read and write; reading POSIX permissions
        // requires a POSIX file system.
        assertEquals(PosixFilePermissions.fromString("rw-------"),
            Files.getPosixFilePermissions(dir.resolve("k.kdb")));
    }

    @Test
    void listsTheSupportedTypes() {
        Result list = tool("-keydb", "-list");
        assertEquals(0, list.status());
        // -keydb -list needs no database and prints the supported type names.
        assertTrue(list.out().contains("CMS") && list.out().contains("PKCS12"), list.out());
    }

    @ParameterizedTest
    @ValueSource(strings = {"pkcs12", "cms"})
    void convertsAJksWithItsEntries(String format) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Certificate cert;
        PrivateKey key;
        // Both resources are test files: a CA certificate and its EC private key in PKCS#8 DER
        // form.
        try (InputStream certIn = getClass().getResourceAsStream("/com/ibm/crypto/provider/ca.der");
             InputStream keyIn = getClass().getResourceAsStream("/com/ibm/crypto/provider/ca.key.der")) {
            cert = factory.generateCertificate(certIn);
            key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(keyIn.readAllBytes()));
        }
        KeyStore jks = KeyStore.getInstance("JKS");
        // Loading from null creates an empty in-memory store to fill before it is written out.
        jks.load(null, null);
        // The key entry uses the same password as the store, so -pw alone is enough to open both
        // during conversion.
        jks.setKeyEntry("personal", key, "storepw".toCharArray(), new Certificate[] {cert});
        jks.setCertificateEntry("signer", cert);
        try (FileOutputStream out = new FileOutputStream(file("src.jks"))) {
            jks.store(out, "storepw".toCharArray());
        }
        assertEquals(0, tool("-keydb", "-convert", "-db", file("src.jks"), "-pw", "storepw",
            "-new_format", format).status());
        // The converted file keeps the source's base name and takes the new format's extension:
        // src.jks becomes src.kdb for cms or src.p12 for pkcs12.
        String converted = file(format.equals("cms") ? "src.kdb" : "src.p12");
        KeyStore store = KeyStore.getInstance(format.equals("cms") ? "IBMCMSKS" : "PKCS12");
        try (InputStream in = new FileInputStream(converted)) {
            store.load(in, "storepw".toCharArray());
        }
        List<String> aliases = Collections.list(store.aliases());
        // Exactly the two source entries must arrive, with nothing added or lost.
        assertEquals(2, aliases.size(), aliases.toString());
        assertTrue(store.isKeyEntry("personal"));
        assertEquals(cert, store.getCertificate("signer"));
        // The private key is recovered with the store password and must equal the original key.
        assertEquals(key, store.getKey("personal", "storepw".toCharArray()));
    }

    @Test
    void mistakesEndInTheToolsMessage() {
        // Setup only; its status is not checked here.
        tool("-keydb", "-create", "-db", file("k.jks"), "-pw", "secret1", "-type", "jks");
        Result wrongPassword = tool("-keydb", "-changepw", "-db", file("k.jks"), "-pw", "wrong", "-new_pw", "x2");
        assertEquals(1, wrongPassword.status());
        // A wrong store password gives status 1 and an error message on stderr that mentions the
        // password.
        assertTrue(wrongPassword.err().contains("password"), wrongPassword.err());
        Result missingFile = tool("-keydb", "-expiry", "-db", file("none.kdb"), "-pw", "x");
        assertEquals(1, missingFile.status());
        // The message for a missing database names the file that was asked for.
        assertTrue(missingFile.err().contains("none.kdb"), missingFile.err());
        Result missingParameter = tool("-keydb", "-create", "-pw", "x");
        assertEquals(1, missingParameter.status());
        // When -db is left out of -create, the error names the missing parameter.
        assertTrue(missingParameter.err().contains("-db"), missingParameter.err());
    }
}
