package com.ibm.gsk.ikeyman.messages;

/**
 * The names given to user interface components (with setName) so that tests and accessibility
 * tools can find them. The name of a component is the constant's name.
 */
public enum ControlNames {
	/**
	 * Each constant's name is the component's name as written, case included. Renaming a constant
	 * renames the component, so lookups by the old name no longer find it.
	 */
	CertificateDataPanel,
	CertificateDataPanelSanLabel,
	CertificateDataPanelDNSLabel,
	CertificateDataPanelIPLabel,
	CertificateDataPanelEmailLabel,
	CertificateDataPanelOptionalLabel,
	CertificateDataPanelValidityLabel,
	CertificateDataPanelCountryOrRegionLabel,
	CertificateDataPanelZipLabel,
	CertificateDataPanelStateProvinceLabel,
	CertificateDataPanelLocalityLabel,
	CertificateDataPanelOULabel,
	CertificateDataPanelOrgLabel,
	CertificateDataPanelCNLabel,
	CertificateDataPanelSigAlgLabel,
	CertificateDataPanelKeySizeLabel,
	CertificateDataPanelVersionLabel,
	CertificateDataPanelKeyLabelLabel,
	CertificateDataPanelKeyLabelField,
	CertificateDataPanelCNField,
	CertificateDataPanelOrgField,
	CertificateDataPanelOUField,
	CertificateDataPanelLocalityField,
	CertificateDataPanelStateField,
	CertificateDataPanelZipCodeField,
	CertificateDataPanelVersionCombo,
	CertificateDataPanelKeySizeCombo,
	CertificateDataPanelCountryCombo,
	CertificateDataPanelSignatureAlgorithmCombo,
	CertificateDataPanelValidityField,
	CertificateDataPanelEmailField,
	CertificateDataPanelIPField,
	CertificateDataPanelDnsField;
}
