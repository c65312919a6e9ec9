/*
 * Wraps certificate, request, key and name data in small objects that render themselves as text
 * and as labelled tree nodes for display. Each static factory method hands a raw value
 * (certificate, key, principal, date pair, subject-alternative-name list) to a private
 * implementation behind one of the interfaces declared at the end. Labels come from Messages, and
 * OID tables in ExtensionOIDItem and DNOIDItem turn known OIDs into localized names while unknown
 * ones show as dotted OIDs. Extensions are read by re-parsing the certificate's DER encoding into
 * X509CertInfo. Failures from parsing, encoding and algorithm lookup are rethrown as
 * KeyManagerException with a reason code.
 */
package com.ibm.gsk.ikeyman.keystore.entry;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.keystore.ext.KeymanTree;
import com.ibm.gsk.ikeyman.keystore.ext.KeymanTree.KeymanTreeNode;
import com.ibm.gsk.ikeyman.messages.Messages;
import com.ibm.gsk.ikeyman.util.KeymanSettings;
import com.ibm.security.pkcs10.CertificationRequestInfo;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AVA;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.CertAttrSet;
import com.ibm.security.x509.CertificateExtensions;
import com.ibm.security.x509.DNSName;
import com.ibm.security.x509.ExtKeyUsageExtension;
import com.ibm.security.x509.Extension;
import com.ibm.security.x509.GeneralName;
import com.ibm.security.x509.GeneralNames;
import com.ibm.security.x509.GeneralNamesException;
import com.ibm.security.x509.IPAddressName;
import com.ibm.security.x509.RDN;
import com.ibm.security.x509.RFC822Name;
import com.ibm.security.x509.SubjectAlternativeNameExtension;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

/**
 * Callers receive the concrete classes only through DisplayItem, TreeDisplayItem and their
 * subtypes; DNItemImpl is the one public implementation, and only its String constructor is
 * public.
 */
public class DisplayItemFactory {
	public static List<ExtensionItem> getExtensionItems(X509Certificate cert) throws KeyManagerException {
		return ExtensionItemImpl.extractExtensions(cert);
	}

	public static AlgorithmItem getAlgorithmItem(Key key) throws KeyManagerException {
		return new AlgorithmItemImpl(key);
	}

	public static AlgorithmItem getAlgorithmItem(String oid, byte[] params) {
		return new AlgorithmItemImpl(oid, params);
	}

	public static AlgorithmItem getAlgorithmItem(AlgorithmId alg) throws KeyManagerException {
		return new AlgorithmItemImpl(alg);
	}

	public static AlgorithmItem getAlgorithmItem(Key key, int keySize) throws KeyManagerException {
		return new AlgorithmItemImpl(key, keySize);
	}

	public static AlgorithmItem getUnsupportedAlgorithmItem(Key key) throws KeyManagerException {
		return new UnsupportedAlgorithmItemImpl(key);
	}

	/**
	 * Builds one AttributeItem per attribute, in array order; an empty array yields an empty
	 * collection.
	 */
	public static Collection<TreeDisplayItem> getAttributeItems(PKCSAttribute[] attr) {
		Collection<TreeDisplayItem> attributes = new ArrayList<TreeDisplayItem>();

		for (PKCSAttribute attribute : attr) {
			attributes.add(new AttributeItem(attribute));
		}

		return attributes;
	}

	public static DNItem getDNItem(X500Principal principal) throws KeyManagerException {
		return new DNItemImpl(principal);
	}

	public static DNItem getDNItem(String dn) throws KeyManagerException {
		return new DNItemImpl(dn);
	}

	public static DNItem getDNItem(X500Name name) throws KeyManagerException {
		return new DNItemImpl(name);
	}

	/**
	 * Any null or blank field is left out of the built name; ou may hold several units separated
	 * by unescaped commas, as handled in the matching DNItemImpl constructor.
	 */
	public static DNItem getDNItem(String cn, String ou, String o, String l, String s, String pc, String c)
			throws KeyManagerException {
		return new DNItemImpl(cn, ou, o, l, s, pc, c);
	}

	/**
	 * Certificates are fingerprinted with SHA-1 over their encoding; the request overload below
	 * uses MD5 over the encoded request info.
	 */
	public static DisplayItem getFinterprintItem(Certificate cert) throws KeyManagerException {
		return new FingerprintItem(cert);
	}

	public static DisplayItem getFinterprintItem(CertificationRequestInfo certReq) throws KeyManagerException {
		return new FingerprintItem(certReq);
	}

	/**
	 * Expects the list-of-pairs shape that X509Certificate.getSubjectAlternativeNames returns,
	 * where each entry is [Integer tag, value]; a null collection gives an empty item.
	 */
	public static SanItem getSanItem(Collection<List<?>> sanCollection) {
		return new SanItemImpl(sanCollection);
	}

	public static SanItem getSanItem(List<String> emailAddresses, List<String> dnsNames, List<String> ipAddresses) {
		return new SanItemImpl(emailAddresses, dnsNames, ipAddresses);
	}

	public static ValidityItem getValidityItem(Date notBefore, Date notAfter) {
		return new ValidityItemImpl(notBefore, notAfter);
	}

	public static TreeDisplayItem getCertificateRequestVersion(BigInteger version) {
		return new CertificateRequestVersion(version);
	}

	/**
	 * Base for items shown as a single row: the fixed key string is the row label, and the
	 * subclass's toString supplies the value each time getTreeNodes runs.
	 */
	public static abstract class StringTreeNodeDisplayItem implements TreeDisplayItem {
		private final String keyString;
		
		public StringTreeNodeDisplayItem (String keyString) {
			this.keyString = keyString;
		}
		
		@Override
		public List<KeymanTreeNode> getTreeNodes() {
			List<KeymanTreeNode> nodes = new ArrayList<KeymanTreeNode>();
			nodes.add(KeymanTree.newNode(keyString, toString()));
			return nodes;
		}

	}

	/**
	 * Captures the OID label, the critical flag and the extension's toString text at construction,
	 * and keeps the Extension itself for getExtension callers.
	 */
	private static class ExtensionItemImpl implements ExtensionItem {
		private final ExtensionOIDItem oid;
		private final boolean critical;
		private final String value;
		private final Extension extension;

		public ExtensionItemImpl(Extension ext) {
			oid = new ExtensionOIDItem(ext.getExtensionId());
			critical = ext.isCritical();
			value = ext.toString();
			extension = ext;
		}

		/**
		 * Returns one item per extension, in the order getAllExtensions yields them; a certificate
		 * with no extensions gives an empty list. The CertificateEncodingException and
		 * CertificateParsingException catches must stay ahead of the CertificateException one
		 * because both are its subclasses.
		 */
		public static List<ExtensionItem> extractExtensions(X509Certificate cert) throws KeyManagerException {
			List<ExtensionItem> extensions = new ArrayList<ExtensionItem>();

			try {
				CertificateExtensions certExtensions = extractCertificateExtensions(cert);
				if (certExtensions != null) {
					Collection<Extension> extensionCollection = certExtensions.getAllExtensions();

					for (Extension ext : extensionCollection) {
						extensions.add(new ExtensionItemImpl(ext));
					}
				}
			}
			catch (CertificateEncodingException e) {
				throw new KeyManagerException(ExceptionReason.CERTIFICATE_ENCODING_ERROR, e);
			}
			catch (IOException e) {
				throw new KeyManagerException(ExceptionReason.DER_ENCODING_ERROR, e);
			}
			catch (CertificateParsingException e) {
				throw new KeyManagerException(ExceptionReason.CERTIFICATE_PARSING_ERROR, e);
			}
			catch (CertificateException e) {
				throw new KeyManagerException(ExceptionReason.CERTIFICATE_ERROR, e);
			}

			return extensions;
		}

		/**
		 * Looks the extension up under the attribute name ExtKeyUsage and returns null when the
		 * certificate has no extensions or none under that name.
		 */
		public static ExtKeyUsageExtension extractExtendedkeyUsageExtensions(X509Certificate cert) throws KeyManagerException {
			ExtKeyUsageExtension ret = null;
			try {
				CertificateExtensions certExtensions = extractCertificateExtensions(cert);
				if (certExtensions != null) {
					ret = (ExtKeyUsageExtension) certExtensions.get("ExtKeyUsage");
				}
			}
			catch (CertificateEncodingException e) {
				throw new KeyManagerException(ExceptionReason.CERTIFICATE_ENCODING_ERROR, e);
			}
			catch (IOException e) {
			}
			catch (CertificateParsingException e) {
				throw new KeyManagerException(ExceptionReason.CERTIFICATE_PARSING_ERROR, e);
			}
			catch (CertificateException e) {
				throw new KeyManagerException(ExceptionReason.CERTIFICATE_ERROR, e);
			}

			return ret;
		}

		/**
		 * A DER certificate is a SEQUENCE whose first element is the to-be-signed body; this opens
		 * the outer sequence, reads that first value and hands it to X509CertInfo. Callers treat a
		 * null extensions attribute as no extensions.
		 */
		private static CertificateExtensions extractCertificateExtensions(X509Certificate cert) throws IOException, CertificateEncodingException,
				CertificateParsingException, CertificateException {
			DerValue der = new DerValue(cert.getEncoded());
			DerInputStream derin = der.getData();
			der = derin.getDerValue();

			X509CertInfo info = new X509CertInfo(der);
			return (CertificateExtensions) info.get("extensions");
		}

		@Override
		public Extension getExtension() {
			return extension;
		}

		/**
		 * The root row is the localized extension name, or the dotted OID when unmapped, with
		 * children for the OID, the critical flag as true or false, and the captured value text.
		 */
		public KeymanTreeNode getTreeNode() {
			KeymanTreeNode node = KeymanTree.newNode(oid.getName());
			node.addChild(KeymanTree.newNode(Messages.getString("Label.ExtensionIdentifier"), oid.getOid()));
			node.addChild(KeymanTree.newNode(Messages.getString("Label.CriticalFlag"), critical + ""));
			node.addChild(KeymanTree.newNode(Messages.getString("Label.Value"), value));

			return node;
		}

		@Override
		public List<KeymanTreeNode> getTreeNodes() {
			List<KeymanTreeNode> nodes = new ArrayList<KeymanTreeNode>();
			nodes.add(getTreeNode());
			return nodes;
		}
	}

	/**
	 * Holds the dotted OID and the wrapped parameter bytes; the readable name is looked up again
	 * on each toString call instead of being stored.
	 */
	private static class AlgorithmItemImpl implements AlgorithmItem {
		private String oid;
		private ByteArray parameters;

		public AlgorithmItemImpl(AlgorithmId alg) throws KeyManagerException {
			initialiseClass(alg);
		}

		/**
		 * Takes the OID and parameter bytes as given, with no lookup, so an OID unknown to
		 * AlgorithmId still works and toString falls back to showing it bare.
		 */
		public AlgorithmItemImpl(String oid, byte[] params) {
			this.oid = oid;
			this.parameters = new ByteArray(params);
		}

		/**
		 * Resolves the key's algorithm name to an AlgorithmId; an unknown name raises
		 * NO_SUCH_ALGORITHM carrying that name.
		 */
		public AlgorithmItemImpl(Key key) throws KeyManagerException {
			AlgorithmId algId = null;
			try {
				algId = AlgorithmId.get(key.getAlgorithm());
			}
			catch (NoSuchAlgorithmException e1) {
				throw new KeyManagerException(ExceptionReason.NO_SUCH_ALGORITHM, e1, key.getAlgorithm());
			}

			initialiseClass(algId);
		}

		/**
		 * Tries the plain algorithm name first and only on failure retries with the key size
		 * appended as digits, so a key whose algorithm is X with keySize 256 is looked up as X256;
		 * if both fail, the error reports the plain name.
		 */
		public AlgorithmItemImpl(Key key, int keySize) throws KeyManagerException {
			AlgorithmId algId = null;

			try {
				algId = AlgorithmId.get(key.getAlgorithm());
			}
			catch (NoSuchAlgorithmException e) {
				try {
					algId = AlgorithmId.get(key.getAlgorithm() + String.valueOf(keySize));
				}
				catch (NoSuchAlgorithmException e1) {
					throw new KeyManagerException(ExceptionReason.NO_SUCH_ALGORITHM, e1, key.getAlgorithm());
				}
			}

			initialiseClass(algId);
		}

		@Override
		public String getOID() {
			return oid;
		}

		/**
		 * Shared by the constructors that start from an AlgorithmId: stores the dotted OID and
		 * wraps the encoded parameters, turning a parameter encoding failure into
		 * INVALID_ALGORITHM_PARAMETERS.
		 */
		private void initialiseClass(AlgorithmId alg) throws KeyManagerException {
			this.oid = alg.getOID().toString();

			try {
				parameters = new ByteArray(alg.getParameters());
			}
			catch (IOException e) {
				throw new KeyManagerException(ExceptionReason.INVALID_ALGORITHM_PARAMETERS, e);
			}
		}

		/**
		 * Shows Name (OID) when the OID resolves to a name that differs from the OID text, and
		 * just the OID when lookup fails or returns the OID itself, so an unnamed OID is not
		 * printed twice.
		 */
		@Override
		public String toString() {
			String readable = null;
			try {
				readable = AlgorithmId.get(oid).getName();
			}
			catch (NoSuchAlgorithmException e) {
				readable = oid;
			}

			if (readable.equals(oid)) {
				return oid;
			}
			else {
				return readable + " (" + oid + ")";
			}
		}

		/**
		 * Produces two sibling rows, algorithm OID and parameters, rather than one nested node.
		 */
		@Override
		public List<KeymanTreeNode> getTreeNodes() {
			List<KeymanTreeNode> nodes = new ArrayList<KeymanTreeNode>();
			nodes.add(KeymanTree.newNode(Messages.getString("Label.Algorithm"), oid));
			nodes.add(KeymanTree.newNode(Messages.getString("Label.Parameters"), parameters.toString()));
			return nodes;
		}
	}

	/**
	 * Used for keys whose algorithm is shown by name only: the key's algorithm name fills the OID
	 * slot, so getOID, toString and the algorithm row all show that name.
	 */
	private static class UnsupportedAlgorithmItemImpl implements AlgorithmItem {
		private final String algorithmName;
		/**
		 * The parameters text is built once, from a ByteArray made with null bytes.
		 */
		private final String parameters = new ByteArray(null).toString();

		public UnsupportedAlgorithmItemImpl(Key key) throws KeyManagerException {
			algorithmName = key.getAlgorithm();
		}

		@Override
		public String getOID() {
			return algorithmName;
		}

		@Override
		public String toString() {
			return getOID();
		}

		@Override
		public List<KeymanTreeNode> getTreeNodes() {
			List<KeymanTreeNode> nodes = new ArrayList<KeymanTreeNode>();
			nodes.add(KeymanTree.newNode(Messages.getString("Label.Algorithm"), algorithmName));
			nodes.add(KeymanTree.newNode(Messages.getString("Label.Parameters"), parameters));
			return nodes;
		}
	}

	/**
	 * Unlike extension items, the attribute row is titled with the dotted OID even when a label is
	 * mapped, and the value is the attribute's toString captured at construction.
	 */
	private static class AttributeItem implements TreeDisplayItem {
		private final ExtensionOIDItem oid;
		private final Object value;

		public AttributeItem(PKCSAttribute attr) {
			oid = new ExtensionOIDItem(attr.getAttributeId());
			value = attr.toString();
		}

		public KeymanTreeNode getTreeNode() {
			KeymanTreeNode node = KeymanTree.newNode(oid.getOid());
			node.addChild(KeymanTree.newNode(Messages.getString("Label.Type"), oid.getOid()));
			node.addChild(KeymanTree.newNode(Messages.getString("Label.Value"), value.toString()));

			return node;
		}

		@Override
		public List<KeymanTreeNode> getTreeNodes() {
			List<KeymanTreeNode> nodes = new ArrayList<KeymanTreeNode>();
			nodes.add(getTreeNode());
			return nodes;
		}
	}

	/**
	 * Keeps the parsed X500Name, used for toString, getX500Name and equality, alongside a flat
	 * list with one component per attribute-value pair, used for the tree rows and isEmpty.
	 */
	public static class DNItemImpl implements DNItem {
		private final Vector<DNItemComponent> components = new Vector<DNItemComponent>();
		private X500Name name;

		private DNItemImpl(X500Name name) {
			initialiseClass(name);
		}

		/**
		 * Only the first zip key is rewritten, and spaces between it and the equals sign are
		 * consumed, so zip = 12345 becomes postalcode=12345; a parse failure becomes INVALID_DN.
		 */
		public DNItemImpl(String dn) throws KeyManagerException {
			try {
				// replace zip (can be lower case or upper case) with postalcode
				dn = dn.replaceFirst("[z|Z][i|I][p|P]\\s*=", "postalcode=");

				initialiseClass(new X500Name(dn));
			}
			catch (IOException e) {
				throw new KeyManagerException(ExceptionReason.INVALID_DN, e);
			}
		}

		/**
		 * Builds a quoted, comma-separated DN string in the fixed order cn, ou units, o, l, st,
		 * POSTALCODE, c and then parses it; append drops blank fields.
		 */
		private DNItemImpl(String cn, String ou, String o, String l, String s, String pc, String c) throws KeyManagerException {
			StringBuffer sb = new StringBuffer();

			append(sb, "cn", cn);

			// take the ou and explode it into a list of smaller ous
			if (ou != null && !ou.trim().equals("")) {
				com.ibm.gsk.ikeyman.keystore.entry.DisplayItemFactory.DNItemImpl.StringSplitter splitter = StringSplitterImpl
						.getStringSplitter();

				Strings strings = splitter.getStrings(ou, ',', '\\');

				// list into which we will add
				LinkedList<String> list = new LinkedList<String>();
				while (strings.hasNext()) {
					list.add(strings.next());
				}

				// get iterator over the list
				ListIterator<String> i = list.listIterator(list.size());
				// loop until reach the start, adding in reverse order
				while (i.hasPrevious()) {
					// Because the loop reads from the end, the last listed unit is appended first:
					// for a,b\,c,d the string gets ou="d",ou="b,c",ou="a", and the quotes keep the
					// comma inside b,c from starting a new attribute.
					append(sb, "ou", i.previous());
				}
			}

			append(sb, "o", o);
			append(sb, "l", l);
			append(sb, "st", s);
			append(sb, "POSTALCODE", pc);
			append(sb, "c", c);

			try {
				initialiseClass(new X500Name(sb.toString()));
			}
			catch (IOException e) {
				throw new KeyManagerException(ExceptionReason.INVALID_DN, e);
			}
		}

		/**
		 * Re-parses the principal's RFC 2253 string form with X500Name; on failure that string is
		 * attached to INVALID_DN.
		 */
		private DNItemImpl(X500Principal issuerX500Principal) throws KeyManagerException {
			X500Name issuer = null;

			try {
				issuer = new X500Name(issuerX500Principal.getName());
				initialiseClass(issuer);
			}
			catch (IOException e) {
				throw new KeyManagerException(ExceptionReason.INVALID_DN, e, issuerX500Principal.getName());
			}
		}

		/**
		 * Skips null or whitespace-only values, puts a comma only between attributes and wraps
		 * each value in double quotes, so adding o=Org after cn=host gives cn="host",o="Org".
		 */
		private static void append(StringBuffer sb, String tag, String value) {
			if (value != null && !value.trim().equals("")) {
				if (sb.length() > 0) {
					sb.append(',');
				}

				sb.append(tag + "=\"" + value + "\"");
			}
		}

		/**
		 * Walks every RDN and every AVA inside it, so a multi-valued RDN adds several components;
		 * a value whose read throws NullPointerException is stored as an empty string, which
		 * DNItemComponent then shows without a value row.
		 */
		private void initialiseClass(X500Name name) {
			this.name = name;

			for (int i = 0; i < name.size(); i++) {
				RDN relativeDN = name.getRDN(i);

				for (int j = 0; j < relativeDN.size(); j++) {
					AVA ava = relativeDN.getAVA(j);
					ObjectIdentifier oid = ava.getOID();

					String value;
					try {
						value = ava.getValue();
					}
					catch (NullPointerException e) {
						value = "";
					}

					components.add(new DNItemComponent(oid, value));
				}
			}
		}

		/**
		 * True only when the name yielded no attribute-value pairs at all.
		 */
		@Override
		public boolean isEmpty() {
			return components.size() == 0;
		}

		@Override
		public X500Name getX500Name() {
			return name;
		}

		@Override
		public String toString() {
			return name.toString();
		}

		@Override
		public List<KeymanTreeNode> getTreeNodes() {
			List<KeymanTreeNode> nodes = new ArrayList<KeymanTreeNode>();

			for (DNItemComponent component : components) {
				nodes.add(component.getTreeNode());
			}

			return nodes;
		}

		/**
		 * Equality is delegated to X500Name, so items built from different inputs, such as a
		 * string and a principal, are equal when their parsed names are.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof DNItemImpl) {
				return ((DNItemImpl) o).name.equals(name);
			}

			return false;
		}

		private static class DNItemComponent {
			private final DNOIDItem oid;
			private final String value;

			public DNItemComponent(ObjectIdentifier oid, String value) {
				this.oid = new DNOIDItem(oid);
				this.value = value;
			}

			/**
			 * The title row is the localized attribute label or dotted OID, with a Type child
			 * holding the OID; the Value child is left out for an empty value.
			 */
			public KeymanTreeNode getTreeNode() {
				KeymanTreeNode node = KeymanTree.newNode(oid.getName());
				node.addChild(KeymanTree.newNode(Messages.getString("Label.Type"), oid.getOID()));
				if (!value.equals("")) {
					node.addChild(KeymanTree.newNode(Messages.getString("Label.Value"), value));
				}

				return node;
			}

			/**
			 * Optionally prefixes the value with its short tag from OidAttributeMap, so a common
			 * name value host becomes cn=host.
			 */
			public String toString(boolean includeAttributeTag) {
				String returnString = "";

				if (includeAttributeTag) {
					returnString += DNOIDItem.OidAttributeMap.get(oid.oid);
				}

				returnString += value;

				return returnString;
			}

			/**
			 * Two static tables keyed by ObjectIdentifier: OidNameMap gives message keys for the
			 * tree labels of ten common attributes, and OidAttributeMap gives the lower-case tag
			 * prefixes used by toString(boolean). Both are filled once in the static block and
			 * only read afterwards.
			 */
			public static class DNOIDItem {
				private final ObjectIdentifier oid;
				private final String name;
				private final static Map<ObjectIdentifier, String> OidNameMap = new HashMap<ObjectIdentifier, String>();
				private final static Map<ObjectIdentifier, String> OidAttributeMap = new HashMap<ObjectIdentifier, String>();

				static {
					OidNameMap.put(X500Name.commonName_oid, "Label.CN");
					OidNameMap.put(X500Name.countryName_oid, "Label.Country");
					OidNameMap.put(X500Name.localityName_oid, "Label.Locality");
					OidNameMap.put(X500Name.stateName_oid, "Label.State");
					OidNameMap.put(X500Name.streetAddress_oid, "Label.Street");
					OidNameMap.put(X500Name.orgName_oid, "Label.Org");
					OidNameMap.put(X500Name.orgUnitName_oid, "Label.OU");
					OidNameMap.put(X500Name.title_oid, "Label.Title");
					OidNameMap.put(X500Name.postalCode_oid, "Label.Zip");
					OidNameMap.put(X500Name.emailAddress_oid, "Label.Email");

					OidAttributeMap.put(X500Name.commonName_oid, "cn=");
					OidAttributeMap.put(X500Name.countryName_oid, "c=");
					OidAttributeMap.put(X500Name.dnQualifier_oid, "dnq=");
					OidAttributeMap.put(X500Name.domainComponent_oid, "dc=");
					OidAttributeMap.put(X500Name.emailAddress_oid, "email=");
					OidAttributeMap.put(X500Name.generationQualifier_oid, "generation=");
					OidAttributeMap.put(X500Name.givenName_oid, "givenname=");
					OidAttributeMap.put(X500Name.initials_oid, "initials=");
					OidAttributeMap.put(X500Name.ipAddress_oid, "ip=");
					OidAttributeMap.put(X500Name.localityName_oid, "l=");
					OidAttributeMap.put(X500Name.serialNumber_oid, "serialnumber=");
					OidAttributeMap.put(X500Name.stateName_oid, "s=");
					OidAttributeMap.put(X500Name.streetAddress_oid, "street=");
					OidAttributeMap.put(X500Name.surName_oid, "surname=");
					OidAttributeMap.put(X500Name.orgName_oid, "o=");
					OidAttributeMap.put(X500Name.orgUnitName_oid, "ou=");
					OidAttributeMap.put(X500Name.postalCode_oid, "postalcode=");
					OidAttributeMap.put(X500Name.title_oid, "t=");
					OidAttributeMap.put(X500Name.userid_oid, "uid=");
				}

				public DNOIDItem(ObjectIdentifier oid) {
					this.oid = oid;
					this.name = mapOIDToName(oid);
				}

				public String getName() {
					return name;
				}

				@Override
				public boolean equals(Object o) {
					if (o instanceof ObjectIdentifier) {
						return oid.equals(o);
					}

					return super.equals(o);
				}

				public String getOID() {
					return oid.toString();
				}

				/**
				 * Known OIDs go through Messages for a localized label; others fall back to the
				 * dotted form.
				 */
				private static String mapOIDToName(ObjectIdentifier oid) {
					if (OidNameMap.containsKey(oid)) {
						return Messages.getString(OidNameMap.get(oid));
					}

					return oid.toString();
				}
			}
		}

		/**
		 * This interface represents a string splitter ie it splits a string into
		 * components according to a supplied delimiter and escape character. Passing a
		 * string to a string splitter returns an iterator where each successive item
		 * represents a split between the delimiter
		 * 
		 */
		public interface StringSplitter {
			/**
			 * Splits the input string according to the delimiter and escape character. If a
			 * delimiter occurs between the escape character the delimiter is ignored. The
			 * string splitter only has one level of escape. Example format: Input: a,b\,c,d
			 * Delimiter: , Escape Character: \ Output: a b,c d
			 * 
			 * 
			 * @param s
			 *          the string to be split, the string cannot be null, but it can be
			 *          empty
			 * @param delimiter
			 * @param escape
			 * @return an iterator over the split strings
			 * @throws NullPointerException
			 *           if the input parameter s is null
			 */
			public Strings getStrings(String s, char delimiter, char escape) throws NullPointerException;
		}

		/**
		 * Non-instantiable holder for one shared splitter; each getStrings call works on its own
		 * buffer and list, so a single instance serves every caller.
		 */
		public final static class StringSplitterImpl {
			private final static StringSplitter splitter = new StringSplitter() {
				@Override
				public Strings getStrings(final String s, final char delimiter, final char escape) throws NullPointerException {
					if (s == null) {
						throw new NullPointerException();
					}

					// The output never outgrows the input: an escaped pair writes at most two
					// characters for two input characters, so a buffer sized to s.length() cannot
					// overflow.
					final char[] buffer = new char[s.length()];
					final List<String> strings = new LinkedList<String>();
					boolean lastCharEscape = false;
					int counter = 0;
					for (int i = 0; i < s.length(); i++) {
						final char c = s.charAt(i);
						// After an escape, a delimiter or the escape character is kept on its own,
						// while any other character keeps a backslash in front of it, so a\x stays
						// a\x but a\, becomes a,.
						if (lastCharEscape) {
							if (c != delimiter && c != escape) {
								buffer[counter++] = '\\';
							}
							buffer[counter++] = c;
							lastCharEscape = false;
						}
						else if (c == delimiter) {
							strings.add(new String(buffer, 0, counter));
							counter = 0;
						}
						else if (c == escape) {
							lastCharEscape = true;
						}
						else {
							buffer[counter++] = c;
							lastCharEscape = false;
						}
					}
					// if there are any remaining letters in the buffer add them to the list
					if (counter > 0) {
						// Only a non-empty tail is added, so a trailing delimiter adds no final
						// empty piece and an empty input yields no pieces; an escape character at
						// the very end is dropped.
						strings.add(new String(buffer, 0, counter));
					}

					// The returned Strings walks the fixed list built above, and position counts
					// the pieces handed out so far.
					return new Strings() {
						private final Iterator<String> i = strings.iterator();
						private int position;

						@Override
						public boolean hasNext() {
							return i.hasNext();
						}

						@Override
						public String next() throws NoSuchElementException {
							// Throws NoSuchElementException once the pieces are used up, without
							// advancing position.
							if (hasNext()) {
								position++;
								return i.next();
							}
							throw new NoSuchElementException();
						}

						public int getPosition() {
							return position;
						}
					};
				}
			};

			/**
			 * The throwing constructor stops the holder from being instantiated, even through
			 * reflection.
			 */
			private StringSplitterImpl() throws UnsupportedOperationException {
				throw new UnsupportedOperationException();
			}

			/**
			 * @return a string splitter
			 */
			public static StringSplitter getStringSplitter() {
				return splitter;
			}
		}

		/**
		 * The Interface Strings. It behaves similarly to Enumeration except that a
		 * Strings object should be instantiated using a StringSplitter.
		 * 
		 */
		public interface Strings {

			/**
			 * Returns true is there are more items in this string split
			 * 
			 * @return true if there are more items
			 * 
			 * @see java.util.Enumeration#hasMoreElements()
			 */
			public boolean hasNext();

			/**
			 * returns the next item in this split
			 * 
			 * @return the next item in the split
			 * 
			 * @see java.util.Enumeration#nextElement()
			 * 
			 * @throws NoSuchElementException
			 *           if there are no more items in this split
			 */
			public String next() throws NoSuchElementException;
		}
	}

	/**
	 * Maps certificate extension OIDs, held as dotted strings, to message keys for tree labels:
	 * fourteen 2.5.29 entries and one 1.3.6.1.5.5.7.1.1 entry, filled in the static block and only
	 * read afterwards.
	 */
	private static class ExtensionOIDItem {
		private final String oid;
		private String name;
		private final static Map<String, String> OidNameMap = new HashMap<String, String>();

		static {

			OidNameMap.put("2.5.29.9", "Label.SubjectDirectoryAttributes");
			OidNameMap.put("2.5.29.14", "Label.SubjectKeyIdentifier");
			OidNameMap.put("2.5.29.15", "Label.KeyUsage");
			OidNameMap.put("2.5.29.16", "Label.PrivateKeyUsagePeriod");
			OidNameMap.put("2.5.29.17", "Label.SAN");
			OidNameMap.put("2.5.29.18", "Label.IssuerAlternativeNames");
			OidNameMap.put("2.5.29.19", "Label.BasicConstraints");
			OidNameMap.put("2.5.29.30", "Label.NameConstraints");
			OidNameMap.put("2.5.29.31", "Label.CRLDistributionPoints");
			OidNameMap.put("2.5.29.32", "Label.CertificatePolicies");
			OidNameMap.put("2.5.29.33", "Label.PolicyMappings");
			OidNameMap.put("2.5.29.35", "Label.AuthorityKeyIdentifier");
			OidNameMap.put("2.5.29.36", "Label.PolicyConstraints");
			OidNameMap.put("2.5.29.37", "Label.ExtendedKeyUsageField");

			OidNameMap.put("1.3.6.1.5.5.7.1.1", "Label.AuthorityInfoAccess");
		}

		public ExtensionOIDItem(ObjectIdentifier oid) {
			this(oid.toString());
		}

		/**
		 * If the localized label for a mapped OID is blank, the name falls back to the OID so the
		 * row is not titled with empty text.
		 */
		public ExtensionOIDItem(String oid) {
			this.oid = oid;
			this.name = mapOIDToName(oid);

			if (name.trim().equals("")) {
				name = oid;
			}
		}

		public String getName() {
			return name;
		}

		public String getOid() {
			return oid;
		}

		private static String mapOIDToName(String oid) {
			if (OidNameMap.containsKey(oid)) {
				return Messages.getString(OidNameMap.get(oid));
			}

			return oid;
		}
	}

	/**
	 * Stores only the formatted digest text; the certificate or request itself is not kept.
	 */
	private static class FingerprintItem implements DisplayItem {
		private String fingerprint;

		public FingerprintItem(CertificationRequestInfo info) throws KeyManagerException {
			try {
				fingerprint = getMD5(info.encode());
			}
			catch (IOException e) {
				throw new KeyManagerException(ExceptionReason.CERTIFICATE_ENCODING_ERROR, e);
			}
		}

		public FingerprintItem(Certificate cert) throws KeyManagerException {
			try {
				fingerprint = getSHA1(cert.getEncoded());
			}
			catch (CertificateEncodingException e) {
				throw new KeyManagerException(ExceptionReason.CERTIFICATE_ENCODING_ERROR, e);
			}
		}

		private static String getSHA1(byte[] data) {
			return getDigest(data, "SHA-1");
		}

		public static String getMD5(byte[] data) {
			return getDigest(data, "MD5");
		}

		/**
		 * Digest errors do not escape: an unknown algorithm gives the DigestNotSupported message
		 * and any other exception gives the NotComputed message, so callers get a displayable
		 * string in each case.
		 */
		public static String getDigest(byte[] data, String digestMethod) {
			String fingerPrint = null;
			try {
				MessageDigest md = MessageDigest.getInstance(digestMethod);
				byte[] fingerPrintData = md.digest(data);
				fingerPrint = formatBinaryDataWithColon(fingerPrintData);
			}
			catch (NoSuchAlgorithmException e1) {
				fingerPrint = Messages.getString("Message.DigestNotSupported");
			}
			catch (Exception e2) {
				fingerPrint = Messages.getString("Message.NotComputed");
			}

			return fingerPrint;
		}

		/**
		 * Formats up to 24 bytes as colon-separated upper-case hex pairs and returns the
		 * NotComputed message for null or longer input; the buffer starts sized for a 16-byte
		 * digest and grows for a 20-byte SHA-1 digest.
		 */
		public static String formatBinaryDataWithColon(byte[] data) {
			String output = Messages.getString("Message.NotComputed");

			if (data == null || data.length > 24) {
				return output;
			}

			StringBuffer strbuf = new StringBuffer(3 * 16);
			for (int i = 0, n = data.length; i < n; i++) {
				if (i > 0) {
					strbuf.append(':');
				}
				// The byte is sign-extended into an int, so the nibble masks are what keep the
				// index in 0 to 15: byte 0xA5 becomes b = -91, (b >> 4) & 0xf = 10 picks A and b &
				// 0xf = 5 picks 5, giving A5.
				int b = data[i];

				strbuf.append("0123456789ABCDEF".charAt((b >> 4) & 0xf)).append("0123456789ABCDEF".charAt(b & 0xf));
			}
			output = strbuf.toString();
			return output;
		}

		@Override
		public String toString() {
			return fingerprint;
		}
	}

	/**
	 * Keeps e-mail, DNS and IP entries in separate lists; the getters render a list with
	 * List.toString, such as [x, y], or return an empty string when it is empty.
	 */
	private static class SanItemImpl implements SanItem {
		private List<String> emailAddresses = new ArrayList<String>();
		private List<String> ipAddresses = new ArrayList<String>();
		private List<String> dnsNames = new ArrayList<String>();

		/**
		 * Entries with any other tag, such as directory names or URIs, are ignored, and the value
		 * of each kept entry is cast to String.
		 */
		public SanItemImpl(Collection<List<?>> sanCollection) {
			if (sanCollection != null) {

				for (List<?> sanItem : sanCollection) {
					Integer itemType = (Integer) sanItem.get(0);
					switch (itemType) {
					case 1: // rfc822Name
						emailAddresses.add((String) sanItem.get(1));
						break;
					case 2: // dNSName
						dnsNames.add((String) sanItem.get(1));
						break;
					case 7: // iPAddress
						ipAddresses.add((String) sanItem.get(1));
						break;
					}
				}
			}
		}

		/**
		 * Stores the given lists themselves, so later changes by the caller show through;
		 * toGeneralNames and isEmpty treat a null list as empty.
		 */
		public SanItemImpl(List<String> emailAddresses, List<String> dnsNames, List<String> ipAddresses) {
			this.emailAddresses = emailAddresses;
			this.dnsNames = dnsNames;
			this.ipAddresses = ipAddresses;
		}

		@Override
		public String getDnsName() {
			return dnsNames.size() == 0 ? "" : dnsNames.toString();
		}

		@Override
		public String getEmailAddress() {
			return emailAddresses.size() == 0 ? "" : emailAddresses.toString();
		}

		@Override
		public String getIpAddress() {
			return ipAddresses.size() == 0 ? "" : ipAddresses.toString();
		}

		@Override
		public CertAttrSet<?> toExtension(boolean critical) throws KeyManagerException {
			try {
				GeneralNames generalNames = toGeneralNames();
				if (generalNames.size() == 0) {
					return null;
				}

				DerOutputStream stream = new DerOutputStream();
				generalNames.encode(stream);

				return new SubjectAlternativeNameExtension(critical, stream.toByteArray());
			}
			catch (IOException e) {
				throw new KeyManagerException(ExceptionReason.INVALID_SAN, e, e.getMessage());
			}
			catch (GeneralNamesException e) {
				throw new KeyManagerException(ExceptionReason.SAN_ENCODING_ERROR, e);
			}
		}

		/**
		 * Adds names in a fixed order, e-mail then DNS then IP, skipping blank strings; each name
		 * constructor may reject its value with IOException.
		 */
		private GeneralNames toGeneralNames() throws IOException {
			GeneralNames generalNames = new GeneralNames();

			if (emailAddresses != null) {
				for (String emailAddress : emailAddresses) {
					if (!emailAddress.trim().equals("")) {
						generalNames.addElement(new GeneralName(new RFC822Name(emailAddress)));
					}
				}
			}

			if (dnsNames != null) {
				for (String dnsName : dnsNames) {
					if (!dnsName.trim().equals("")) {
						generalNames.addElement(new GeneralName(new DNSName(dnsName)));
					}
				}
			}

			if (ipAddresses != null) {
				for (String ipAddress : ipAddresses) {
					if (!ipAddress.trim().equals("")) {
						generalNames.addElement(new GeneralName(new IPAddressName(ipAddress)));
					}
				}
			}

			return generalNames;
		}

		/**
		 * Counts entries rather than non-blank ones, so a list holding only a blank string makes
		 * this false even though toExtension would return null.
		 */
		@Override
		public boolean isEmpty() {
			return (emailAddresses == null || emailAddresses.size() == 0) && (dnsNames == null || dnsNames.size() == 0)
					&& (ipAddresses == null || ipAddresses.size() == 0);
		}

	}

	/**
	 * Holds the two bounds as given; the checks compare them against the clock at call time.
	 */
	private static class ValidityItemImpl implements ValidityItem {
		private final Date notBefore;
		private final Date notAfter;

		public ValidityItemImpl(Date notBefore, Date notAfter) {
			this.notBefore = notBefore;
			this.notAfter = notAfter;
		}

		public Date getNotAfter() {
			return notAfter;
		}

		public Date getNotBefore() {
			return notBefore;
		}

		public boolean checkValidity() {
			return checkValidity(0);
		}

		/**
		 * Shifts now by the given number of days and requires the result to lie strictly between
		 * the bounds: days 30 asks whether the item will still be in its window thirty days from
		 * now, and a negative value looks back. At exactly notBefore or notAfter it returns false.
		 */
		@Override
		public boolean checkValidity(int days) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, days);
			Date futureTime = cal.getTime();
			return futureTime.after(notBefore) && futureTime.before(notAfter);
		}

		/**
		 * Expired only once now is strictly after notAfter; at that exact instant the item is
		 * neither expired nor valid.
		 */
		@Override
		public boolean isExpired() {
			return Calendar.getInstance().getTime().after(notAfter);
		}

		/**
		 * The command-line mode gets full date and time for both bounds, the other mode long dates
		 * only, each filled into its own message pattern.
		 */
		@Override
		public String toString() {
			if (KeymanSettings.isCLI()) {
				final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
				return MessageFormat.format(Messages.getString("Label.FromTo"), df.format(notBefore), df.format(notAfter));
			}
			else {
				final DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
				return MessageFormat.format(Messages.getString("Label.ValidFromTo"), df.format(notBefore), df.format(notAfter));
			}
		}

		/**
		 * The tree always shows full date and time, whichever mode toString uses.
		 */
		public KeymanTreeNode getTreeNode() {
			KeymanTreeNode node = KeymanTree.newNode(Messages.getString("Label.Validity"));
			final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
			node.addChild(KeymanTree.newNode(Messages.getString("Label.NotBefore"), df.format(notBefore)));
			node.addChild(KeymanTree.newNode(Messages.getString("Label.NotAfter"), df.format(notAfter)));

			return node;
		}

		@Override
		public List<KeymanTreeNode> getTreeNodes() {
			List<KeymanTreeNode> nodes = new ArrayList<KeymanTreeNode>();
			nodes.add(getTreeNode());
			return nodes;
		}
	}

	/**
	 * Shows the request version number unchanged as a single Version row.
	 */
	private static class CertificateRequestVersion implements TreeDisplayItem {
		private final BigInteger version;

		public CertificateRequestVersion(BigInteger version) {
			this.version = version;
		}

		@Override
		public String toString() {
			return version.toString();
		}

		public KeymanTreeNode getTreeNode() {
			return KeymanTree.newNode(Messages.getString("Label.Version"), toString());
		}

		@Override
		public List<KeymanTreeNode> getTreeNodes() {
			List<KeymanTreeNode> nodes = new ArrayList<KeymanTreeNode>();
			nodes.add(getTreeNode());
			return nodes;
		}
	}

	/**
	 * Returns the extended key usage OIDs in the order the extension lists them, or an empty
	 * vector when the certificate has none; a string that does not parse as an OID is left out of
	 * the result.
	 */
	public static Vector<ObjectIdentifier> getExtendedKeyUsageItems(X509Certificate cert) throws KeyManagerException {
		ExtKeyUsageExtension ext = ExtensionItemImpl.extractExtendedkeyUsageExtensions(cert);
		Vector<ObjectIdentifier> ekuV = new Vector<ObjectIdentifier>();
		if (ext != null) {
			for (String item : ext.getExtendedKeyUsage()) {
				try {
					ekuV.add(new ObjectIdentifier(item));
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return ekuV;
	}

	/**
	 * Redeclares toString so that each display item's text form is part of its contract.
	 */
	public interface DisplayItem {
		@Override
		public String toString();
	}

	public interface TreeDisplayItem extends DisplayItem {
		public List<KeymanTree.KeymanTreeNode> getTreeNodes();
	}

	public interface ExtensionItem extends TreeDisplayItem {
		Extension getExtension();
	}

	/**
	 * toExtension returns null when there are no non-blank names to encode.
	 */
	public interface SanItem extends DisplayItem {
		public String getEmailAddress();

		public String getDnsName();

		public String getIpAddress();

		public CertAttrSet<?> toExtension(boolean critical) throws KeyManagerException;

		public boolean isEmpty();
	}

	public interface AlgorithmItem extends TreeDisplayItem {
		public String getOID();
	}

	public interface DNItem extends TreeDisplayItem {
		public boolean isEmpty();

		public X500Name getX500Name();
	}

	/**
	 * The checkValidity argument is a day offset from now, as ValidityItemImpl uses it.
	 */
	public interface ValidityItem extends TreeDisplayItem {
		public boolean isExpired();

		public boolean checkValidity(int validity);
	}
}
