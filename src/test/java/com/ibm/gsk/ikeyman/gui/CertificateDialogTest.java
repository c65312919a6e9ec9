/*
 * Builds the certificate dialog's CertificateDataPanel without a display, fills its named
 * controls, and passes it with parsed arguments to Main.create, then loads the CMS database to
 * check what was stored. Main.start runs once before all tests, with java.awt.headless already
 * set. Before each test a new empty database with password secret1 is created through
 * CommandParser and CommandFactory, so no test sees another's entries.
 */
package com.ibm.gsk.ikeyman.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.gsk.ikeyman.command.CommandFactory;
import com.ibm.gsk.ikeyman.command.KeyStoreItemLoader;
import com.ibm.gsk.ikeyman.command.cli.CommandParser;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.gui.panels.CertificateDataPanel;
import com.ibm.gsk.ikeyman.gui.panels.InputPanelFactory.InputDialogType;
import com.ibm.gsk.ikeyman.messages.ControlNames;

import java.awt.Component;
import java.awt.Container;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The certificate dialog's panel, filled in and OKed headless as the graphical start does it.
 */
class CertificateDialogTest {

    @TempDir
    Path dir;

    String db;

    @BeforeAll
    static void start() {
        // Set before Main.start so that AWT runs headless and Swing components can be made without
        // a screen.
        System.setProperty("java.awt.headless", "true");
        Main.start();
    }

    @BeforeEach
    void createDatabase() throws Exception {
        db = dir.resolve("k.kdb").toString();
        KeyStoreItemLoader loader = new KeyStoreItemLoader();
        // The create command is invoked with null for the last two arguments; creating a database
        // needs no displayer here.
        CommandFactory.getCommand(CommandParser.parse("-keydb", "-create", "-db", db, "-pw", "secret1"))
            .invoke(loader, null, null);
        // The loader is closed before the tests open the database file themselves.
        loader.closeAll();
    }

    /**
     * Searches only the container's direct children, matching each component's name against the
     * ControlNames text; a control nested in a sub-panel would not be found, and the search fails
     * with AssertionError.
     */
    static Component find(Container container, ControlNames name) {
        for (Component component : container.getComponents()) {
            if (name.toString().equals(component.getName())) {
                return component;
            }
        }
        throw new AssertionError(name + " not found");
    }

    KeyStore database() throws Exception {
        // The file is read back as a CMS key store with the password used at creation.
        KeyStore store = KeyStore.getInstance("IBMCMSKS");
        try (InputStream in = new FileInputStream(db)) {
            store.load(in, "secret1".toCharArray());
        }
        return store;
    }

    @Test
    void okAddsTheSelfSignedCertificate() throws Exception {
        CertificateDataPanel panel = new CertificateDataPanel(InputDialogType.SelfsignedCertificate);
        ((JTextComponent) find(panel, ControlNames.CertificateDataPanelKeyLabelField)).setText("web");
        ((JTextComponent) find(panel, ControlNames.CertificateDataPanelCNField)).setText("web.example.com");
        ((JTextComponent) find(panel, ControlNames.CertificateDataPanelOrgField)).setText("Acme");
        ((JComboBox<?>) find(panel, ControlNames.CertificateDataPanelCountryCombo)).setSelectedItem("US");
        KeyStoreItemLoader loader = new KeyStoreItemLoader();
        // Main.parse turns the dialog type and arguments into parameters; Main.create combines
        // them with the panel's fields and returns the result text, which must mention the label.
        String result = Main.create(panel,
            Main.parse(InputDialogType.SelfsignedCertificate, new String[] {"-db", db, "-pw", "secret1"}), loader);
        loader.closeAll();
        assertTrue(result.contains("web"), result);

        KeyStore store = database();
        assertTrue(store.isKeyEntry("web"));
        X509Certificate cert = (X509Certificate) store.getCertificate("web");
        // A self-signed certificate names itself as issuer, so subject and issuer are equal.
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        // getName() gives the RFC 2253 form: the panel's CN, O and C joined by commas with no
        // spaces, in that order.
        assertEquals("CN=web.example.com,O=Acme,C=US", cert.getSubjectX500Principal().getName());
    }

    @Test
    void anEmptyLabelIsRefused() throws Exception {
        // No field is filled in, so the key label is empty.
        CertificateDataPanel panel = new CertificateDataPanel(InputDialogType.CertificateRequest);
        Path request = dir.resolve("req.arm");
        KeyStoreItemLoader loader = new KeyStoreItemLoader();
        KeyManagerException refused = assertThrows(KeyManagerException.class, () -> Main.create(panel,
            Main.parse(InputDialogType.CertificateRequest,
                new String[] {"-certreq", "-db", db, "-pw", "secret1", "-file", request.toString()}), loader));
        loader.closeAll();
        assertTrue(refused.getMessage().contains("Label"), refused.getMessage());
        // The refusal comes before any output: no request file is written and the database stays
        // empty.
        assertFalse(Files.exists(request));
        assertEquals(0, database().size());
    }
}
