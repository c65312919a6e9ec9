/*
 * Builds a Swing form that collects a key label, key size, distinguished-name parts and, depending
 * on the dialog type and settings, an X509 version, validity period, signature algorithm and SAN
 * entries, and copies them into a ParameterMap. The constructor runs initialize, which creates
 * every component, lays them out on a GridBagLayout and ends with resetFields to load defaults.
 * The shared flag isKeySizeText decides which of two key size combos is visible and read. The
 * signature algorithm listener sets that flag. Callers check isValidInput first and then call
 * getParameters, which puts each non-null value into the map and removes each null one.
 */
package com.ibm.gsk.ikeyman.gui.panels;

import com.ibm.gsk.ikeyman.command.Constants;
import com.ibm.gsk.ikeyman.command.ParameterMap;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.gui.controls.MnemonicLabel;
import com.ibm.gsk.ikeyman.keystore.entry.DisplayItemFactory;
import com.ibm.gsk.ikeyman.keystore.entry.X509Version;
import com.ibm.gsk.ikeyman.messages.ControlNames;
import com.ibm.gsk.ikeyman.messages.Messages;
import com.ibm.gsk.ikeyman.util.KeymanSettings;
import com.ibm.gsk.ikeyman.util.KeymanUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.text.NumberFormat;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel used to get the data that goes into a certificate.
 */
public class CertificateDataPanel extends InputPanelFactory.InputJPanel {
    /** All X509 versions, in the order in which they appear in the version combo. */
    private static final X509Version[] versions = X509Version.values();

    /** Supported key sizes in the key size combo */
    private static final Integer[] keySizes = { new Integer(512), new Integer(1024),
            new Integer(2048), new Integer(4096) };
    /** Supported key sizes in the key size combo for EC */
    private static final Integer[] keySizesEC = { new Integer(192), new Integer(224), new Integer(256), new Integer(384), new Integer(521) };

    /**
     * Version 1 serialization id; changing it breaks deserialization of panels serialized under
     * the old value.
     */
    private static final long serialVersionUID = 1L;
    private JLabel keyLabelLabel = null;
    private JLabel versionLabel = null;
    private JLabel keySizeLabel = null;
    private JLabel cnLabel = null;
    private JLabel orgLabel = null;
    private JLabel ouLabel = null;
    private JLabel localityLabel = null;
    private JLabel stateProvinceLabel = null;
    private JLabel zipLabel = null;
    private JLabel countryLabel = null;
    private JLabel validityLabel = null;
    /**
     * jLabel11 through jLabel14, jLabel111, jLabel1111 and jLabel1112 all show the same "optional"
     * text in column 1, beside the distinguished-name rows 4 to 10.
     */
    private JLabel jLabel11 = null;
    private JLabel jLabel12 = null;
    private JLabel jLabel13 = null;
    private JLabel jLabel14 = null;
    private JLabel signatureAlgorithmLabel = null;
    private JTextField labelField = null;
    private JTextField commonNameField = null;
    private JTextField organizationField = null;
    private JTextField organizationUnitField = null;
    private JTextField localityField = null;
    private JTextField stateField = null;
    private JTextField zipCodeField = null;
    private JComboBox versionCombo = null;
    /**
     * True when the selected signature algorithm has key type "EC". It picks which key size combo
     * is enabled, visible and read by getKeySize. It stays false when no signature algorithm combo
     * exists.
     */
    private boolean isKeySizeText = false;
    private JComboBox keySizeCombo = null;
    private JComboBox keySizeComboEC = null;
    private JComboBox countryCombo = null;
    private JComboBox signatureAlgorithmCombo = null;
    private JFormattedTextField validityField = null;
    /**
     * Only built by getValidtyPanel. initialize places the validity field directly on this panel
     * instead.
     */
    private JPanel validtyPanel = null;
    /**
     * Set in initialize for self-signed dialogs, and replaced by a new label if getValidtyPanel
     * builds its sub-panel.
     */
    private JLabel jLabel15 = null;
    /**
     * The field initializer runs before any constructor body, so the protected constructor keeps
     * SelfsignedCertificate and the public one overwrites it before initialize reads it.
     */
    private InputPanelFactory.InputDialogType inputDialogType = InputPanelFactory.InputDialogType.SelfsignedCertificate;
    private JLabel jLabel111 = null;
    private JLabel jLabel1111 = null;
    private JTextField emailField = null;
    private JTextField ipField = null;
    private JTextField dnsField = null;
    private JLabel emailOptionalLbl = null;
    private JLabel emailLbl = null;
    private JLabel ipLbl = null;
    private JLabel dnsLbl = null;
    private JLabel ipOptionalLbl = null;
    private JLabel dnsOptionalLbl = null;
    private JLabel sanLbl = null;
    private JLabel jLabel1112 = null;

    /**
     * Constructor for the given dialog type.
     * 
     * @param inputDialogType - the type of dialog the panel is used in.
     */
    public CertificateDataPanel(InputPanelFactory.InputDialogType inputDialogType) {
        // This must come before initialize, which branches on inputDialogType to decide whether to
        // build the version and validity components.
        this.inputDialogType = inputDialogType;
        this.initialize();
    }

    /**
     * Constructor for subclasses.
     */
    protected CertificateDataPanel() {
        // inputDialogType keeps its SelfsignedCertificate default here, so subclasses always get
        // the version combo and the validity field.
        initialize();
    }

    /**
     * Creates and lays out the labels and input components.
     */
    private void initialize() {
        // Labels are created before any layout call because setLabelFor and addComponent below
        // need them. The MnemonicLabel ones take a mnemonic from the message text.
        this.jLabel1112 = new JLabel(Messages.getString("Label.Optional"));
        this.sanLbl = new JLabel(Messages.getString("Label.SAN"));
        sanLbl.setName(ControlNames.CertificateDataPanelSanLabel.toString());
        this.dnsOptionalLbl = new JLabel(Messages.getString("Label.Optional"));
        this.ipOptionalLbl = new JLabel(Messages.getString("Label.Optional"));
        this.dnsLbl = new MnemonicLabel(Messages.getStringWithMnemonics("Label.DNS"));
        dnsLbl.setName(ControlNames.CertificateDataPanelDNSLabel.toString());
        this.ipLbl = new MnemonicLabel(Messages.getStringWithMnemonics("Label.IP"));
        ipLbl.setName(ControlNames.CertificateDataPanelIPLabel.toString());
        this.emailLbl = new MnemonicLabel(Messages.getStringWithMnemonics("Label.Email"));
        emailLbl.setName(ControlNames.CertificateDataPanelEmailLabel.toString());
        this.emailOptionalLbl = new JLabel(Messages.getString("Label.Optional"));
        this.jLabel1111 = new JLabel();
        this.jLabel1111.setText(Messages.getString("Label.Optional"));
        this.jLabel111 = new JLabel();
        this.jLabel111.setText(Messages.getString("Label.Optional"));
        this.jLabel14 = new JLabel(Messages.getString("Label.Optional"));
        this.jLabel13 = new JLabel(Messages.getString("Label.Optional"));
        this.jLabel12 = new JLabel(Messages.getString("Label.Optional"));
        this.jLabel11 = new JLabel(Messages.getString("Label.Optional"));
        jLabel11.setName(ControlNames.CertificateDataPanelOptionalLabel.toString());
        this.validityLabel =
                new MnemonicLabel(Messages.getStringWithMnemonics("Label.ValidityPeriod"));
        validityLabel.setName(ControlNames.CertificateDataPanelValidityLabel.toString());
        this.countryLabel =
                new MnemonicLabel(Messages.getStringWithMnemonics("Label.CountryOrRegion"));
        countryLabel.setName(ControlNames.CertificateDataPanelCountryOrRegionLabel.toString());
        this.zipLabel = new MnemonicLabel(Messages.getStringWithMnemonics("Label.Zip"));
        zipLabel.setName(ControlNames.CertificateDataPanelZipLabel.toString());
        this.stateProvinceLabel =
                new MnemonicLabel(Messages.getStringWithMnemonics("Label.StateProvince"));
        stateProvinceLabel.setName(ControlNames.CertificateDataPanelStateProvinceLabel.toString());
        this.localityLabel = new MnemonicLabel(Messages.getStringWithMnemonics("Label.Locality"));
        localityLabel.setName(ControlNames.CertificateDataPanelLocalityLabel.toString());
        this.ouLabel = new MnemonicLabel(Messages.getStringWithMnemonics("Label.OU"));
        ouLabel.setName(ControlNames.CertificateDataPanelOULabel.toString());
        this.orgLabel = new MnemonicLabel(Messages.getStringWithMnemonics("Label.Org"));
        orgLabel.setName(ControlNames.CertificateDataPanelOrgLabel.toString());
        this.cnLabel = new MnemonicLabel(Messages.getStringWithMnemonics("Label.CN"));
        cnLabel.setName(ControlNames.CertificateDataPanelCNLabel.toString());
        this.signatureAlgorithmLabel = new MnemonicLabel(Messages.getStringWithMnemonics("Label.SigAlg"));
        signatureAlgorithmLabel.setName(ControlNames.CertificateDataPanelSigAlgLabel.toString());
        this.keySizeLabel = new MnemonicLabel(Messages.getStringWithMnemonics("Label.KeySize"));
        keySizeLabel.setName(ControlNames.CertificateDataPanelKeySizeLabel.toString());
        this.versionLabel = new MnemonicLabel(Messages.getStringWithMnemonics("Label.Version"));
        versionLabel.setName(ControlNames.CertificateDataPanelVersionLabel.toString());
        this.keyLabelLabel = new MnemonicLabel(Messages.getStringWithMnemonics("Label.KeyLabel"));
        keyLabelLabel.setName(ControlNames.CertificateDataPanelKeyLabelLabel.toString());
        // The panel is named, as every control is, so it can be found by component name through
        // ControlNames.
        this.setSize(399, 365);
        this.setLayout(new GridBagLayout());
        this.setName(ControlNames.CertificateDataPanel.toString());
        // Column 0 holds the captions, column 1 the optional markers and column 2 the inputs. Rows
        // run from 0 for the key label down to 15 for the DNS name. Rows 1, 3 and 11 to 15 are
        // filled only when the matching condition below holds.
        addComponent(this, keyLabelLabel, 0, 0, new Insets(0, 10, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addComponent(this, keySizeLabel, 0, 2, new Insets(0, 10, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addComponent(this, cnLabel, 0, 4, new Insets(0, 10, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addComponent(this, orgLabel, 0, 5, new Insets(0, 10, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addComponent(this, ouLabel, 0, 6, new Insets(0, 10, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addComponent(this, localityLabel, 0, 7, new Insets(0, 10, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addComponent(this, stateProvinceLabel, 0, 8, new Insets(0, 10, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addComponent(this, zipLabel, 0, 9, new Insets(0, 10, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addComponent(this, countryLabel, 0, 10, new Insets(0, 10, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addComponent(this, jLabel11, 1, 4, new Insets(0, 0, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addComponent(this, jLabel12, 1, 5, new Insets(0, 0, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addComponent(this, jLabel13, 1, 6, new Insets(0, 0, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addComponent(this, jLabel14, 1, 7, new Insets(0, 0, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addComponent(this, jLabel111, 1, 8, new Insets(0, 0, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addComponent(this, jLabel1111, 1, 9, new Insets(0, 0, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addComponent(this, jLabel1112, 1, 10, new Insets(0, 0, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        // Only this call passes the extra trailing 1.0 argument.
        addComponent(this, getLabelField(), 2, 0, new Insets(3, 5, 3, 5), 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1.0);
        addComponent(this, getCommonNameField(), 2, 4, new Insets(3, 5, 3, 5), 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        addComponent(this, getOrganizationField(), 2, 5, new Insets(3, 5, 3, 5), 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        addComponent(this, getOrganizationUnitField(), 2, 6, new Insets(3, 5, 3, 5), 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        addComponent(this, getLocalityField(), 2, 7, new Insets(3, 5, 3, 5), 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        // The 100-pixel right inset makes the state and zip fields narrower than the other text
        // fields in column 2.
        addComponent(this, getStateField(), 2, 8, new Insets(3, 5, 3, 100), 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        addComponent(this, getZipCodeField(), 2, 9, new Insets(3, 5, 3, 100), 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        // Both key size combos go into the same cell (column 2, row 2). Toggling visibility lets
        // one cell switch between the RSA list (512 to 4096) and the EC list (192 to 521).
        addComponent(this, keySizeCombo = getKeySizeCombo(keySizes), 2, 2, new Insets(3, 5, 3, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addComponent(this, keySizeComboEC = getKeySizeCombo(keySizesEC), 2, 2, new Insets(3, 5, 3, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        // isKeySizeText starts as false, so until the signature algorithm combo fires an event, the
        // key size combo of the default algorithm (RSA) is the one shown and the one getKeySize reads.
        keySizeComboEC.setEnabled(isKeySizeText);
        keySizeComboEC.setVisible(isKeySizeText);
        keySizeCombo.setEnabled(!isKeySizeText);
        keySizeCombo.setVisible(!isKeySizeText);
        addComponent(this, getCountryCombo(), 2, 10, new Insets(3, 5, 3, 0), 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
        // Certificate-request dialogs skip this block, so versionCombo, validityField and jLabel15
        // stay null. getVersion, getValidity, resetFields and isEmpty all rely on the type check
        // or the null check for that.
        if (inputDialogType==InputPanelFactory.InputDialogType.SelfsignedCertificate) {
            /*  version and validity period labels and components should not be shown for certificate requests */
            addComponent(this, versionLabel, 0, 1, new Insets(0, 10, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            addComponent(this, validityLabel, 0, 11, new Insets(0, 10, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            addComponent(this, getVersionCombo(), 2, 1, new Insets(3, 5, 3, 0), 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
            // The field is five columns wide and shares cell (2,11) with the days label. That
            // label's 70-pixel left inset places it after the field, not over it.
            addComponent(this, getValidityField(), 2, 11, new Insets(3, 5, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            jLabel15 = new JLabel(Messages.getString("Label.Days"));
            addComponent(this, jLabel15, 2, 11, new Insets(3, 70, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            versionLabel.setLabelFor(getVersionCombo());
            validityLabel.setLabelFor(getValidityField());
        }
        // When SANEnabled is off, the email, IP and DNS fields are never created. getEmail, getIp
        // and getDns then return null, and getParameters removes the three SAN parameters.
        if (KeymanSettings.Setting.SANEnabled.getBoolean()) {
            addComponent(this, getEmailField(), 2, 13, new Insets(3, 5, 3, 5), 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
            addComponent(this, getIpField(), 2, 14, new Insets(3, 5, 3, 5), 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
            addComponent(this, getDnsField(), 2, 15, new Insets(3, 5, 3, 5), 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
            addComponent(this, emailLbl, 0, 13, new Insets(0, 20, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            addComponent(this, ipLbl, 0, 14, new Insets(0, 20, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            addComponent(this, dnsLbl, 0, 15, new Insets(0, 20, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            addComponent(this, emailOptionalLbl, 1, 13, new Insets(0, 0, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            addComponent(this, ipOptionalLbl, 1, 14, new Insets(0, 0, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            addComponent(this, dnsOptionalLbl, 1, 15, new Insets(0, 0, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            addComponent(this, sanLbl, 0, 12, new Insets(4, 10, 3, 0), 2, GridBagConstraints.WEST, GridBagConstraints.NONE);
            emailLbl.setLabelFor(getEmailField());
            ipLbl.setLabelFor(getIpField());
            dnsLbl.setLabelFor(getDnsField());
        }
        // signatureAlgorithmCombo is assigned only inside this block. With the setting off it
        // stays null, getSigAlg returns null, and the key size stays on the RSA combo.
        if (KeymanSettings.Setting.SignatureAlgorithmFunctionEnabled.getBoolean()) {
            addComponent(this, signatureAlgorithmLabel, 0, 3, new Insets(0, 10, 0, 0), 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            addComponent(this, signatureAlgorithmCombo = getSignatureAlgorithmCombo(), 2, 3, new Insets(3, 5, 3, 0), 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
            // show the EC key sizes only for EC signature algorithms
            signatureAlgorithmCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // getKeyType maps the selected algorithm's string to a key type. Only the
                    // exact result "EC" switches to the EC key sizes. Any other type, for example
                    // "RSA", shows the 512 to 4096 list.
                    isKeySizeText = KeymanUtil.getKeyType(getSigAlg().toString()).equals("EC");
                    keySizeComboEC.setEnabled(isKeySizeText);
                    keySizeComboEC.setVisible(isKeySizeText);
                    keySizeCombo.setEnabled(!isKeySizeText);
                    keySizeCombo.setVisible(!isKeySizeText);
                    if(isKeySizeText) {
                        // The caption's labelFor follows the visible combo, so the mnemonic moves
                        // focus to the control the user can actually see.
                        keySizeLabel.setLabelFor(keySizeComboEC);
                    } else {
                        keySizeLabel.setLabelFor(keySizeCombo);
                    }
                }
            });
            signatureAlgorithmLabel.setLabelFor(signatureAlgorithmCombo);
        }
        // At this point isKeySizeText is still false, so the key size caption starts linked to the
        // RSA combo. The listener relinks it when an EC algorithm is chosen.
        keyLabelLabel.setLabelFor(getLabelField());
        if(isKeySizeText) {
            keySizeLabel.setLabelFor(keySizeComboEC);
        } else {
            keySizeLabel.setLabelFor(keySizeCombo);
        }
        cnLabel.setLabelFor(getCommonNameField());
        orgLabel.setLabelFor(getOrganizationField());
        ouLabel.setLabelFor(getOrganizationUnitField());
        localityLabel.setLabelFor(getLocalityField());
        stateProvinceLabel.setLabelFor(getStateField());
        zipLabel.setLabelFor(getZipCodeField());
        countryLabel.setLabelFor(getCountryCombo());
        // This must run last, because resetFields calls setText and setSelectedItem on the
        // components created above. Run earlier, it would dereference null fields.
        resetFields();
    }

    /**
     * This method initializes labelField
     * 
     * @return javax.swing.JTextField
     */
    private JTextField getLabelField() {
        // Each getXxxField/Combo getter builds its component once and caches it in the field.
        // Repeated calls from the layout code, setLabelFor and resetFields therefore all reach the
        // same instance.
        if (labelField == null) {
            labelField = new JTextField();
            labelField.setToolTipText(Messages.getString("Tooltip.KeyLabel")); //$NON-NLS-1$
            labelField.getAccessibleContext().setAccessibleName(Messages.getString("Label.KeyLabel"));
            labelField.getAccessibleContext().setAccessibleDescription(Messages.getString("Tooltip.KeyLabel"));
            labelField.setName(ControlNames.CertificateDataPanelKeyLabelField.toString());
        }
        return labelField;
    }

    /**
     * This method initializes commonNameField
     * 
     * @return javax.swing.JTextField
     */
    private JTextField getCommonNameField() {
        if (commonNameField == null) {
            // The common name starts as the local host name. resetFields fills it the same way
            // again.
            commonNameField = new JTextField(KeymanUtil.getHostName());
            commonNameField.setToolTipText(Messages.getString("Tooltip.CommonName")); //$NON-NLS-1$
            commonNameField.getAccessibleContext().setAccessibleName(Messages.getString("Label.CN"));
            commonNameField.getAccessibleContext().setAccessibleDescription(Messages.getString("Tooltip.CommonName"));
            commonNameField.setName(ControlNames.CertificateDataPanelCNField.toString());
        }
        return commonNameField;
    }

    /**
     * This method initializes organizationField
     * 
     * @return javax.swing.JTextField
     */
    private JTextField getOrganizationField() {
        if (organizationField == null) {
            organizationField = new JTextField();
            organizationField.setToolTipText(Messages.getString("Tooltip.Organization")); //$NON-NLS-1$
            organizationField.getAccessibleContext().setAccessibleName(Messages.getString("Label.Org"));
            organizationField.getAccessibleContext().setAccessibleDescription(Messages.getString("Tooltip.Organization"));
            organizationField.setName(ControlNames.CertificateDataPanelOrgField.toString());
        }
        return organizationField;
    }

    /**
     * This method initializes organizationUnitField
     * 
     * @return javax.swing.JTextField
     */
    private JTextField getOrganizationUnitField() {
        if (organizationUnitField == null) {
            organizationUnitField = new JTextField();
            organizationUnitField.setToolTipText(Messages.getString("Tooltip.OU")); //$NON-NLS-1$
            organizationUnitField.getAccessibleContext().setAccessibleName(Messages.getString("Label.OU"));
            organizationUnitField.getAccessibleContext().setAccessibleDescription(Messages.getString("Tooltip.OU"));
            organizationUnitField.setName(ControlNames.CertificateDataPanelOUField.toString());
        }
        return organizationUnitField;
    }

    /**
     * This method initializes localityField
     * 
     * @return javax.swing.JTextField
     */
    private JTextField getLocalityField() {
        if (localityField == null) {
            localityField = new JTextField();
            localityField.setToolTipText(Messages.getString("Tooltip.Locality")); //$NON-NLS-1$
            localityField.getAccessibleContext().setAccessibleName(Messages.getString("Label.Locality"));
            localityField.getAccessibleContext().setAccessibleDescription(Messages.getString("Tooltip.Locality"));
            localityField.setName(ControlNames.CertificateDataPanelLocalityField.toString());
        }
        return localityField;
    }

    /**
     * This method initializes stateField
     * 
     * @return javax.swing.JTextField
     */
    private JTextField getStateField() {
        if (stateField == null) {
            stateField = new JTextField();
            stateField.setToolTipText(Messages.getString("Tooltip.StateProvince")); //$NON-NLS-1$
            // Ten columns gives the state field a narrower preferred width, matching its large
            // right inset in the layout.
            stateField.setColumns(10);
            stateField.getAccessibleContext().setAccessibleName(Messages.getString("Label.StateProvince"));
            stateField.getAccessibleContext().setAccessibleDescription(Messages.getString("Tooltip.StateProvince"));
            stateField.setName(ControlNames.CertificateDataPanelStateField.toString());
        }
        return stateField;
    }

    /**
     * This method initializes zipCodeField
     * 
     * @return javax.swing.JTextField
     */
    private JTextField getZipCodeField() {
        if (zipCodeField == null) {
            zipCodeField = new JTextField();
            zipCodeField.setToolTipText(Messages.getString("Tooltip.Zipcode")); //$NON-NLS-1$
            zipCodeField.getAccessibleContext().setAccessibleName(Messages.getString("Label.Zip"));
            zipCodeField.getAccessibleContext().setAccessibleDescription(Messages.getString("Tooltip.Zipcode"));
            zipCodeField.setName(ControlNames.CertificateDataPanelZipCodeField.toString());
        }
        return zipCodeField;
    }
    
    /**
     * This method initializes versionCombo
     * 
     * @return javax.swing.JComboBox
     */
    private JComboBox getVersionCombo() {
        if (versionCombo == null) {
            // Items appear in X509Version.values() order. resetFields picks index 2 of this list
            // as the default.
            versionCombo = new JComboBox<>(versions);
            versionCombo.setToolTipText(Messages.getString("Tooltip.Version")); //$NON-NLS-1$
            versionCombo.getAccessibleContext().setAccessibleName(Messages.getString("Label.Version"));
            versionCombo.getAccessibleContext().setAccessibleDescription(Messages.getString("Tooltip.Version"));
            versionCombo.setName(ControlNames.CertificateDataPanelVersionCombo.toString());
        }
        return versionCombo;
    }

    /**
     * Creates a key size combo box with the given key sizes.
     * 
     * @return javax.swing.JComboBox
     */
    private JComboBox getKeySizeCombo(Integer[] sizes) {
        // Unlike the cached getters, this builds a new combo on each call. initialize stores the
        // two results in keySizeCombo and keySizeComboEC, and both carry the same component name.
        JComboBox cb = new JComboBox<>(sizes);
        cb.setToolTipText(Messages.getString("Tooltip.KeySize")); //$NON-NLS-1$
        cb.getAccessibleContext().setAccessibleName(Messages.getString("Label.KeySize"));
        cb.getAccessibleContext().setAccessibleDescription(Messages.getString("Tooltip.KeySize"));
        cb.setName(ControlNames.CertificateDataPanelKeySizeCombo.toString());
        return cb;
    }
    
    /**
     * Builds a new key size text field on each call. It has the tooltip, accessible text and
     * component name of the key size combos.
     */
    private JTextField getKeySizeField() {
		JTextField f = new JTextField();
		f.setToolTipText(Messages.getString("Tooltip.KeySize")); //$NON-NLS-1$
		f.getAccessibleContext().setAccessibleName(Messages.getString("Label.KeySize"));
		f.getAccessibleContext().setAccessibleDescription(Messages.getString("Tooltip.KeySize"));
		f.setName(ControlNames.CertificateDataPanelKeySizeCombo.toString());
		return f;
	}

    /**
     * This method initializes countryCombo
     * 
     * @return javax.swing.JComboBox
     */
    private JComboBox getCountryCombo() {
        if (countryCombo == null) {
            // Entries come from KeymanUtil.ISO_3166_ORDERED_COUNTRY_CODES in that order.
            // resetFields selects the first one, and getDN passes the selected string as the
            // country.
            countryCombo = new JComboBox<>(KeymanUtil.ISO_3166_ORDERED_COUNTRY_CODES);
            countryCombo.setToolTipText(Messages.getString("Tooltip.CountryRegion")); //$NON-NLS-1$
            countryCombo.getAccessibleContext().setAccessibleName(Messages.getString("Label.CountryOrRegion"));
            countryCombo.getAccessibleContext().setAccessibleDescription(Messages.getString("Tooltip.CountryRegion"));
            countryCombo.setName(ControlNames.CertificateDataPanelCountryCombo.toString());
        }
        return countryCombo;
    }

    /**
     * This method initializes signature algorithm combo box
     * 
     * @return javax.swing.JComboBox
     */
    private JComboBox getSignatureAlgorithmCombo() {
        // Lists Constants.SignatureAlgorithms.getSupportedValues() and is not cached. initialize
        // calls it once and attaches the key-size listener to that instance, so a second call
        // would give a combo without the listener.
        JComboBox cb = new JComboBox<>(Constants.SignatureAlgorithms.getSupportedValues());
        cb.setToolTipText(Messages.getString("Tooltip.SignatureAlgorithm")); //$NON-NLS-1$
        cb.getAccessibleContext().setAccessibleName(Messages.getString("Label.SigAlg"));
        cb.getAccessibleContext().setAccessibleDescription(Messages.getString("Tooltip.SignatureAlgorithm"));
        cb.setName(ControlNames.CertificateDataPanelSignatureAlgorithmCombo.toString());
        return cb;
    }

    /**
     * This method initializes validityField
     * 
     * @return javax.swing.JFormattedTextField
     */
    private JFormattedTextField getValidityField() {
        if (validityField == null) {
            // NumberFormat.getIntegerInstance parses and shows whole numbers only, in the default
            // locale.
            NumberFormat format = NumberFormat.getIntegerInstance();
            //no thousands separators
            format.setGroupingUsed(false);
            //range of days
            format.setMaximumIntegerDigits(KeymanSettings.VALID_PASSWORD_EXPIRY_RANGE.getMaximumDigits());
            // getValidity reads getText, not getValue. The text can therefore hold input the
            // formatter has not yet committed or reverted, which usually happens on focus loss.
            validityField = new JFormattedTextField(format);
            validityField.setColumns(5);
            validityField.setToolTipText(Messages.getString("Tooltip.ValidityPeriod")); //$NON-NLS-1$
            validityField.getAccessibleContext().setAccessibleName(Messages.getString("Label.ValidityPeriod"));
            validityField.getAccessibleContext().setAccessibleDescription(Messages.getString("Tooltip.ValidityPeriod"));
            validityField.setName(ControlNames.CertificateDataPanelValidityField.toString());
        }
        return validityField;
    }

    /**
     * This method initializes validtyPanel
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getValidtyPanel() {
        // A JComponent has only one parent. Adding the validity field to this sub-panel takes it
        // out of any container it already sits in, and jLabel15 is replaced with a new days label.
        if (validtyPanel == null) {
            GridBagConstraints gridBagConstraints26 = new GridBagConstraints();
            gridBagConstraints26.gridy = 0;
            gridBagConstraints26.anchor = GridBagConstraints.WEST;
            gridBagConstraints26.insets = new Insets(0, 10, 0, 0);
            gridBagConstraints26.gridx = 1;
            jLabel15 = new JLabel();
            jLabel15.setText(Messages.getString("Label.Days"));
            GridBagConstraints gridBagConstraints25 = new GridBagConstraints();
            gridBagConstraints25.anchor = GridBagConstraints.WEST;
            gridBagConstraints25.insets = new Insets(3, 5, 3, 0);
            gridBagConstraints25.ipadx = 0;
            gridBagConstraints25.gridy = 0;
            gridBagConstraints25.gridx = 0;
            gridBagConstraints25.weightx = 1.0D;
            gridBagConstraints25.fill = GridBagConstraints.VERTICAL;
            validtyPanel = new JPanel();
            validtyPanel.setLayout(new GridBagLayout());
            validtyPanel.add(getValidityField(), gridBagConstraints25);
            validtyPanel.add(jLabel15, gridBagConstraints26);
        }
        return validtyPanel;
    }

    /**
     * Get key label when the dialog is OKed.
     * 
     * @return the chosen key label, or null if it is empty.
     */
    private String getKeyLabel() {
        // The empty test does not trim, so a label of spaces is returned as typed. isValidInput
        // rejects such a label first, because it trims.
        if (labelField.getText().equals("")) {
            return null;
        }
        return labelField.getText();
    }

    /**
     * Gets the actual X509Version
     * 
     * This is a combo box
     * 
     * @return X509Version chosen when closing the dialog, or null if the dialog is not for a
     *         self-signed certificate.
     */
    private X509Version getVersion() {
        // The cast relies on versionCombo holding X509Version items, which getVersionCombo
        // guarantees. For other dialog types, null makes getParameters remove the X509Version
        // parameter.
        if (inputDialogType==InputPanelFactory.InputDialogType.SelfsignedCertificate) {
            return (X509Version) versionCombo.getSelectedItem();
        } else {
            return null;
        }
    }
    
    /**
     * Returns null when the signature algorithm setting is off and the combo was never built. The
     * action listener only exists when the combo does, so its call here never sees null.
     */
    private Constants.SignatureAlgorithms getSigAlg() {
        if (signatureAlgorithmCombo == null) {
            return null;
        }
        return (Constants.SignatureAlgorithms) signatureAlgorithmCombo.getSelectedItem();
    }

    /**
     * Get validity period when the dialog is OKed.
     * 
     * @return the entered validity period, or null if it is empty or not applicable.
     */
    private String getValidity() {
        // The trimmed test treats a blank or space-only period as unset, while a non-blank period
        // is returned untrimmed. Only self-signed dialogs have the field, so other types always
        // yield null and the Expire parameter is removed.
        if (inputDialogType==InputPanelFactory.InputDialogType.SelfsignedCertificate) {
            if (validityField.getText().trim().equals("")) {
                return null;
            }
            return validityField.getText();
        } else {
            return null;
        }
    }

    /**
     * Get Distinguished Name when the dialog is OKed.
     * 
     * @return the Distinguished Name built from the fields.
     */
    private DisplayItemFactory.DNItem getDN() throws KeyManagerException {
        // The fields are read raw, without trimming, in the order CN, OU, O, locality, state, zip,
        // country. A KeyManagerException from DisplayItemFactory passes through getParameters,
        // after Label, X509Version and Size have already been written to the map.
        return DisplayItemFactory.getDNItem(commonNameField.getText(), organizationUnitField
                .getText(), organizationField.getText(), localityField.getText(), stateField
                .getText(), zipCodeField.getText(), (String) countryCombo.getSelectedItem());
    }

    /**
     * Get key size when the dialog is OKed.
     * 
     * @return Integer - the chosen key size.
     */
    private Integer getKeySize() {
        // Reads the combo chosen by the last signature algorithm selection, or the RSA combo if
        // none was made.
        if(isKeySizeText) {
        	// This cast and the one below are safe because both combos are built only from Integer
        	// arrays.
        	return (Integer) keySizeComboEC.getSelectedItem();
        } else {
        	return (Integer) keySizeCombo.getSelectedItem();
        }
    }

    /**
     * Get the parameters typed when the dialog is OKed.
     * 
     * @param map - map in which each parameter is the key and its value is the value of each field.
     */
    public void getParameters(ParameterMap map) throws KeyManagerException {
        // label
        handleParameter(map, Constants.Parameter.Label, getKeyLabel());
        // version
        handleParameter(map, Constants.Parameter.X509Version, getVersion());
        // key size
        handleParameter(map, Constants.Parameter.Size, getKeySize());
        // DN
        handleParameter(map, Constants.Parameter.DN, getDN());
        // expire
        handleParameter(map, Constants.Parameter.Expire, getValidity());
        // signature algorithm
        handleParameter(map, Constants.Parameter.SigAlg, getSigAlg());
        // SAN values are passed untrimmed. A field holding only spaces counts as set, unlike the
        // validity period.
        handleParameter(map, Constants.Parameter.SanEmailAddress, getEmail());
        handleParameter(map, Constants.Parameter.SanIpAddress, getIp());
        handleParameter(map, Constants.Parameter.SanDnsName, getDns());
    }

    /**
     * Puts the parameter into the map if it has a value, otherwise removes it, so that no
     * empty parameter is passed to the command.
     * 
     * @param map
     * @param key : a key in the command.
     * @param value : value of the key. null means a non set parameter.
     */
    private void handleParameter(ParameterMap map, Constants.Parameter key, Object value)
            throws KeyManagerException {
        // Removing on null keeps stale values out of a reused map. For example, an Expire left
        // from an earlier self-signed dialog is dropped when a request dialog returns null for it.
        if (value!=null) {
            map.put(key, value);
        } else {
            map.remove(key);
        }
    }

    /**
     * Returns null when SAN support is off, so the field was never created, or when the text is
     * exactly empty. Otherwise it returns the typed text as is.
     */
    private String getEmail() {
        String email = null;
        if (   emailField != null
            && !emailField.getText().equals("")){
            email = emailField.getText();
        }
        return email;
    }

    /**
     * Follows the same null-or-text rule as getEmail, here for the IP address field.
     */
    private String getIp(){
        String ip = null;
        if(    ipField != null
            && !ipField.getText().equals("")){
            ip = ipField.getText();
        }
        return ip;
    }

    /**
     * Follows the same null-or-text rule as getEmail, here for the DNS name field.
     */
    private String getDns(){
        String dns = null;
        if(    dnsField != null
            && !dnsField.getText().equals("")){
            dns = dnsField.getText();
        }
        return dns;
    }

    /**
     * This method initializes emailField
     * 
     * @return javax.swing.JTextField
     */
    private JTextField getEmailField() {
        // Created only when SANEnabled is on. The SAN field getters are called from initialize and
        // nowhere else.
        if (emailField == null) {
            emailField = new JTextField();
            emailField.setToolTipText(Messages.getString("Tooltip.EmailAddress")); //$NON-NLS-1$
            emailField.getAccessibleContext().setAccessibleName(Messages.getString("Label.Email"));
            emailField.getAccessibleContext().setAccessibleDescription(Messages.getString("Tooltip.EmailAddress"));
            emailField.setName(ControlNames.CertificateDataPanelEmailField.toString());
        }
        return emailField;
    }

    /**
     * This method initializes ipField
     * 
     * @return javax.swing.JTextField
     */
    private JTextField getIpField() {
        // Built once and cached, so the layout call and ipLbl.setLabelFor in initialize get the
        // same field.
        if (ipField == null) {
            ipField = new JTextField();
            ipField.setToolTipText(Messages.getString("Tooltip.IPAddress")); //$NON-NLS-1$
            ipField.getAccessibleContext().setAccessibleName(Messages.getString("Label.IP"));
            ipField.getAccessibleContext().setAccessibleDescription(Messages.getString("Tooltip.IPAddress"));
            ipField.setName(ControlNames.CertificateDataPanelIPField.toString());
        }
        return ipField;
    }

    /**
     * This method initializes dnsField
     * 
     * @return javax.swing.JTextField
     */
    private JTextField getDnsField() {
        // Built once and cached, so the layout call and dnsLbl.setLabelFor in initialize get the
        // same field.
        if (dnsField == null) {
            dnsField = new JTextField();
            dnsField.setToolTipText(Messages.getString("Tooltip.DNSName")); //$NON-NLS-1$
            dnsField.getAccessibleContext().setAccessibleName(Messages.getString("Label.DNS"));
            dnsField.getAccessibleContext().setAccessibleDescription(Messages.getString("Tooltip.DNSName"));
            dnsField.setName(ControlNames.CertificateDataPanelDnsField.toString());
        }
        return dnsField;
    }

    /**
     * Resets all fields to their initial values and moves the focus to label field.
     */
    public void resetFields() {
        // This needs initialize to have built the fields. Text fields return to empty, except the
        // common name, which goes back to the host name.
        labelField.setText("");
        commonNameField.setText(KeymanUtil.getHostName());
        organizationField.setText("");
        organizationUnitField.setText("");
        localityField.setText("");
        stateField.setText("");
        zipCodeField.setText("");
        // Index 0 is the first entry of KeymanUtil.ISO_3166_ORDERED_COUNTRY_CODES.
        countryCombo.setSelectedIndex(0);
        // Both branches set the RSA combo. On a non-editable JComboBox, setSelectedItem with a
        // value not in the list leaves the current selection unchanged.
        if(isKeySizeText) {
        	keySizeCombo.setSelectedItem(KeymanSettings.Setting.DefaultKeySize.getInteger());
        } else {
        	keySizeCombo.setSelectedItem(KeymanSettings.Setting.DefaultKeySize.getInteger());
        }
        if (inputDialogType==InputPanelFactory.InputDialogType.SelfsignedCertificate) {
            // Selects the third entry of X509Version.values(). setSelectedIndex throws
            // IllegalArgumentException if the list has fewer than three entries.
            versionCombo.setSelectedIndex(2);
            // The integer default is turned into text by appending "", for example 365 becomes
            // "365". The formatter then shows it without grouping.
            validityField.setText(KeymanSettings.Setting.DefaultCertExpire.getInteger()+"");
        }
        // The setting is checked again here because the three SAN fields exist only when it was on
        // during initialize.
        if(KeymanSettings.Setting.SANEnabled.getBoolean()) {
            emailField.setText("");
            ipField.setText("");
            dnsField.setText("");
        }
        if (KeymanSettings.Setting.SignatureAlgorithmFunctionEnabled.getBoolean()) {
            // JComboBox.setSelectedItem fires an action event, so the listener from initialize
            // resets isKeySizeText and the visible key size combo to match the default algorithm.
            signatureAlgorithmCombo.setSelectedItem(Constants.SignatureAlgorithms.get(KeymanSettings.DEFAULT_SIGNATURE_ALGORITHM));
        }
        // requestFocusInWindow returns false and moves nothing when the panel is not yet showing.
        labelField.requestFocusInWindow();
    }

    /**
     * Checks if overall dialog content is valid and complete or not.
     * 
     * @param errorMessage
     *            - buffer to be filled with error message.
     * @return <i>true</i> if the key label and the validity period are not blank,
     *         <i>false</i> otherwise.
     */
    public boolean isValidInput(StringBuffer errorMessage) {
        // The checks run in order and stop at the first failure, so errorMessage receives at most
        // one message: the label message first, the validity message only if the label is set.
        if (isEmpty(labelField)) {
            errorMessage.append(MessageFormat.format(Messages.getString("Message.CannotLeaveBlank"), //$NON-NLS-1$
                    Messages.getString("Message.CertLabel"))); //$NON-NLS-1$
            return false;
        }
        // For certificate requests validityField is null. isEmpty then returns false, so this
        // check passes.
        if (isEmpty(validityField)) {
            errorMessage.append(MessageFormat.format(Messages.getString("Message.CannotLeaveBlank"), //$NON-NLS-1$
                    Messages.getString("Message.CertValidity"))); //$NON-NLS-1$
            return false;
        }
        return true;
    }

    /**
     * Indicates whether string entered in field is empty string.
     * 
     * @param field
     *            - JTextField to check remaining string.
     * @return <i>true</i> if string inside field is empty string, <i>false</i> otherwise.
     */    
    private static boolean isEmpty(JTextField field) {
        // A null field counts as not empty, which lets isValidInput skip components that were
        // never built. Whitespace-only text counts as empty because of the trim.
        return ((field != null) && (field.getText().trim().equals("")));
    }

}
