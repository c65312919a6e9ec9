/*
 * Drives the -seckey commands, token databases opened with -crypto, and the system certificate
 * store through the tool's start, checking results by reloading files with KeyStore or by finding
 * SHA-1 fingerprints in printed details. The secret-key test runs the JDK's keytool as a separate
 * process to make a JCEKS store with an RSA key pair, which then wraps exported secret keys. The
 * token tests build a PKCS12 source or a DER certificate file from test resources, then reopen the
 * token in later runs by label, by slot, and with a wrong PIN. The system-store test builds
 * ParameterMaps directly and runs them through run.
 */
package com.ibm.gsk.ikeyman.command.cli;

import static com.ibm.gsk.ikeyman.command.cli.ToolRunner.capture;
import static com.ibm.gsk.ikeyman.command.cli.ToolRunner.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.gsk.ikeyman.command.CommandFactory;
import com.ibm.gsk.ikeyman.command.Constants.CommandType;
import com.ibm.gsk.ikeyman.command.Constants.DatabaseType;
import com.ibm.gsk.ikeyman.command.Constants.Parameter;
import com.ibm.gsk.ikeyman.command.KeyStoreItemLoader;
import com.ibm.gsk.ikeyman.command.ParameterMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HexFormat;

import com.ibm.gsk.ikeyman.command.cli.ToolRunner.Result;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The -seckey commands, token databases, and the system certificate store, run through the
 * key-database tool's start as a user runs them.
 */
class SecretKeyAndTokenCommandsTest {

    @TempDir
    Path dir;

    String file(String name) {
        return dir.resolve(name).toString();
    }

    static String fingerprint(Certificate cert) throws Exception {
        // Computes SHA-1 over the certificate's DER encoding and formats it as upper-case hex
        // pairs joined by colons, the text form searched for in details output.
        return HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
    }

    /**
     * Reads a store file with the given type and password; try-with-resources closes the file once
     * it is loaded.
     */
    static KeyStore load(String type, String name, String password) throws Exception {
        KeyStore store = KeyStore.getInstance(type);
        try (InputStream in = new FileInputStream(name)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }

    @Test
    void secretKeysAreMadeListedRenamedDeletedAndMovedWrapped() throws Exception {
        // Uses the keytool that belongs to the JDK running the tests, found under java.home.
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        // waitFor returns keytool's exit code, which must be 0; keytool's combined output goes to
        // keytool.log and is not read by the test.
        assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-keystore", file("k.jceks"), "-storetype", "jceks",
            "-storepass", "secret1", "-keypass", "secret1", "-alias", "wrap", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=wrap").redirectErrorStream(true).redirectOutput(new File(file("keytool.log"))).start().waitFor());
        // The copy is made before any secret keys are added, so other.jceks holds only the "wrap"
        // key pair, which the import needs to unwrap.
        Files.copy(dir.resolve("k.jceks"), dir.resolve("other.jceks"));

        assertEquals(0, tool("-seckey", "-create", "-db", file("k.jceks"), "-pw", "secret1", "-label", "one",
            "-keyalg", "AES", "-keysize", "128").status());
        // The label range key1-key2 creates one HMAC key under each of key1 and key2, as the later
        // loops and lists confirm.
        assertEquals(0, tool("-seckey", "-create", "-db", file("k.jceks"), "-pw", "secret1", "-labelrange", "key1-key2",
            "-keyalg", "HmacSHA256", "-keysize", "256").status());
        assertEquals(0, tool("-seckey", "-rename", "-db", file("k.jceks"), "-pw", "secret1", "-label", "one",
            "-new_label", "two").status());
        Result details = tool("-seckey", "-details", "-db", file("k.jceks"), "-pw", "secret1", "-label", "two");
        // -details is run on the renamed label "two" and must show the original AES algorithm and
        // 128-bit size.
        assertTrue(details.out().contains("AES") && details.out().contains("128"), details.out());

        // The key1-key2 range is exported wrapped by the "wrap" key; the text file has one "Label:
        // ..." line per key.
        assertEquals(0, tool("-seckey", "-export", "-db", file("k.jceks"), "-pw", "secret1", "-labelrange", "key1-key2",
            "-keyalias", "wrap", "-file", file("keys.txt")).status());
        assertTrue(Files.readString(dir.resolve("keys.txt")).contains("Label: key2"));
        assertEquals(0, tool("-seckey", "-import", "-db", file("other.jceks"), "-pw", "secret1", "-keyalias", "wrap",
            "-file", file("keys.txt")).status());
        KeyStore made = load("JCEKS", file("k.jceks"), "secret1");
        KeyStore imported = load("JCEKS", file("other.jceks"), "secret1");
        // Equal encoded bytes in both stores show that each secret key survived the wrap and
        // unwrap unchanged.
        for (String label : new String[] {"key1", "key2"}) {
            assertArrayEquals(made.getKey(label, "secret1".toCharArray()).getEncoded(),
                imported.getKey(label, "secret1".toCharArray()).getEncoded(), label);
        }

        assertEquals(0, tool("-seckey", "-delete", "-db", file("k.jceks"), "-pw", "secret1", "-label", "key1").status());
        Result list = tool("-seckey", "-list", "-db", file("k.jceks"), "-pw", "secret1");
        assertTrue(list.out().contains("two") && list.out().contains("key2"), list.out());
        // After deletion only "two" and key2 remain; "wrap" is a key pair, not a secret key, so
        // -seckey -list leaves it out.
        assertFalse(list.out().contains("one") || list.out().contains("key1") || list.out().contains("wrap"), list.out());

        // Setting this property to false turns off the -seckey commands, which then fail with
        // status 1 and an error naming -seckey.
        System.setProperty("keyman.SecretKeyFunctionEnabled", "false");
        try {
            Result gated = tool("-seckey", "-list", "-db", file("k.jceks"), "-pw", "secret1");
            assertEquals(1, gated.status());
            assertTrue(gated.err().contains("-seckey"), gated.err());
        } finally {
            // Cleared in finally so that later tests run with secret-key commands enabled.
            System.clearProperty("keyman.SecretKeyFunctionEnabled");
        }
    }

    @Test
    void aKeyImportedIntoATokenIsListedAndShownInALaterRun() throws Exception {
        Certificate cert;
        PrivateKey key;
        try (InputStream certIn = getClass().getResourceAsStream("/com/ibm/crypto/provider/ca.der");
             InputStream keyIn = getClass().getResourceAsStream("/com/ibm/crypto/provider/ca.key.der")) {
            cert = CertificateFactory.getInstance("X.509").generateCertificate(certIn);
            key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(keyIn.readAllBytes()));
        }
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        // The entry and the store share "secret1", so the first -pw of the import opens both.
        p12.setKeyEntry("ca", key, "secret1".toCharArray(), new Certificate[] {cert});
        try (FileOutputStream out = new FileOutputStream(file("src.p12"))) {
            p12.store(out, "secret1".toCharArray());
        }

        // the token file is made at the first login, with the PIN given then
        assertEquals(0, tool("-cert", "-import", "-db", file("src.p12"), "-pw", "secret1", "-label", "ca",
            "-crypto", file("token.dat"), "-tokenlabel", "test", "-pw", "1234").status());
        // token.dat did not exist before this import, which created it.
        assertTrue(Files.exists(dir.resolve("token.dat")));

        // A later, separate run finds the token again by its label and the same PIN.
        Result list = tool("-cert", "-list", "personal", "-crypto", file("token.dat"), "-tokenlabel", "test", "-pw", "1234");
        assertEquals(0, list.status(), list.err());
        assertTrue(list.out().contains("ca"), list.out());
        // The same token is reached here by -relativeSlotNumber 0 instead of by -tokenlabel.
        Result details = tool("-cert", "-details", "-crypto", file("token.dat"), "-relativeSlotNumber", "0",
            "-pw", "1234", "-label", "ca");
        assertEquals(0, details.status(), details.err());
        assertTrue(details.out().contains(fingerprint(cert)), details.out());
        // A wrong PIN makes the command fail with status 1.
        assertEquals(1, tool("-cert", "-list", "-crypto", file("token.dat"), "-relativeSlotNumber", "0", "-pw", "4321").status());
    }

    @Test
    void theOnePasswordIsTheTokensWhenTheFileIsACertificate() throws Exception {
        // The certificate is written to disk in DER form to serve as the -file input.
        try (InputStream in = getClass().getResourceAsStream("/com/ibm/crypto/provider/ca.der")) {
            Files.write(dir.resolve("ca.der"), in.readAllBytes());
        }
        // No source database is named, so the single -pw is taken as the token PIN, and the token
        // is created by this add.
        Result add = tool("-cert", "-add", "-crypto", file("token.dat"), "-relativeSlotNumber", "0", "-pw", "1234",
            "-file", file("ca.der"), "-label", "ca");
        assertEquals(0, add.status(), add.err());
        Result list = tool("-cert", "-list", "-crypto", file("token.dat"), "-relativeSlotNumber", "0", "-pw", "1234");
        assertTrue(list.out().contains("ca"), list.out());
    }

    /**
     * The system store type cannot be named on the command line; the commands are run as the
     * graphical interface builds them, with the type set, after the start has run once.
     */
    @Test
    void theSystemRootStoreIsListedAndShown() throws Exception {
        Result types = tool("-keydb", "-list");
        // The system store type must be among the types that -keydb -list prints.
        assertTrue(types.out().contains(DatabaseType.MSCapi.toString()), types.out());

        // The JDK's cacerts file is loaded with no password, which skips its integrity check; its
        // first alias is the one expected in the system root list.
        KeyStore trusted = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
        String alias = trusted.aliases().nextElement();
        ParameterMap list = new ParameterMap();
        list.setCommandType(CommandType.ListCerts);
        list.put(Parameter.DatabaseName, "Windows-ROOT");
        // The system store is chosen by the MSCapi type together with the store name
        // "Windows-ROOT", not by a file path.
        list.put(Parameter.Type, DatabaseType.MSCapi);
        assertTrue(run(list).contains(alias));

        ParameterMap details = new ParameterMap();
        details.setCommandType(CommandType.DisplayCert);
        details.put(Parameter.DatabaseName, "Windows-ROOT");
        details.put(Parameter.Type, DatabaseType.MSCapi);
        details.put(Parameter.Label, alias);
        // The details output must include the fingerprint of the cacerts certificate under the
        // same alias.
        assertTrue(run(details).contains(fingerprint(trusted.getCertificate(alias))));
    }

    /**
     * Invokes the command built from the map with a fresh loader and a ConsoleDisplayer inside
     * capture. closeAll in finally releases the opened stores even when invoke throws. Only
     * standard output is returned; the fixed status of 0 is ignored.
     */
    String run(ParameterMap map) {
        Result result = capture(() -> {
            KeyStoreItemLoader loader = new KeyStoreItemLoader();
            try {
                CommandFactory.getCommand(map).invoke(loader, null, new ConsoleDisplayer());
            } finally {
                loader.closeAll();
            }
            return 0;
        });
        return result.out();
    }
}
