package com.ibm.gsk.ikeyman.keystore.entry;

import com.ibm.gsk.ikeyman.command.CommandParameters;
import com.ibm.gsk.ikeyman.command.Constants;
import com.ibm.gsk.ikeyman.command.Constants.Parameter;
import com.ibm.gsk.ikeyman.command.Constants.SignatureAlgorithms;
import com.ibm.gsk.ikeyman.error.InternalKeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.io.CertificateWriter;
import com.ibm.gsk.ikeyman.io.SecretKeyWriter;
import com.ibm.gsk.ikeyman.keystore.entry.DisplayItemFactory.AlgorithmItem;
import com.ibm.gsk.ikeyman.keystore.entry.DisplayItemFactory.DNItem;
import com.ibm.gsk.ikeyman.keystore.entry.DisplayItemFactory.ExtensionItem;
import com.ibm.gsk.ikeyman.keystore.entry.DisplayItemFactory.SanItem;
import com.ibm.gsk.ikeyman.keystore.entry.DisplayItemFactory.ValidityItem;
import com.ibm.gsk.ikeyman.keystore.ext.KeymanTree;
import com.ibm.gsk.ikeyman.keystore.ext.KeymanTree.KeymanTreeNode;
import com.ibm.gsk.ikeyman.messages.Messages;
import com.ibm.gsk.ikeyman.util.KeymanUtil;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs10.CertificationRequestInfo;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AVA;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.CertificateExtensions;
import com.ibm.security.x509.ExtKeyUsageExtension;
import com.ibm.security.x509.Extension;
import com.ibm.security.x509.RDN;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

/**
 * Makes the entries of key databases: new certificates, certificate requests and secret keys,
 * those read from files, and those stored in a java.security.KeyStore.
 * <p>
 * A certificate request made by the tool is stored in a KeyStore as a private key entry whose
 * certificate is a placeholder: a certificate of the request's subject, public key and requested
 * extensions, signed with the request's key and algorithm, whose issuer is the common name
 * Constants.certRequestTag. Such an entry is read back as a CertificateRequestKeyItem.
 * </p>
 */
public class EntryFactory {
	/**
	 * The cipher that encrypts exported secret keys with an RSA public key.
	 */
	private static final String KEY_WRAP_TRANSFORMATION = "RSA/ECB/PKCS1Padding"; //$NON-NLS-1$

	/**
	 * The issuer of the placeholder certificate of a stored certificate request.
	 */
	private static final X500Principal REQUEST_PLACEHOLDER_ISSUER = new X500Principal("CN=" + Constants.certRequestTag); //$NON-NLS-1$

	/**
	 * The standard names of the signature algorithms whose constant names are not standard names.
	 */
	private static final Map<SignatureAlgorithms, String> SIGNATURE_ALGORITHM_NAMES = new EnumMap<SignatureAlgorithms, String>(SignatureAlgorithms.class);

	static {
		SIGNATURE_ALGORITHM_NAMES.put(SignatureAlgorithms.SHA2WithRSA, "SHA256withRSA"); //$NON-NLS-1$
		SIGNATURE_ALGORITHM_NAMES.put(SignatureAlgorithms.SHA3WithRSA, "SHA384withRSA"); //$NON-NLS-1$
		SIGNATURE_ALGORITHM_NAMES.put(SignatureAlgorithms.SHA5WithRSA, "SHA512withRSA"); //$NON-NLS-1$
	}

	/**
	 * The prefix of the PKCS#1 RSA signature algorithms, whose identifiers have NULL parameters.
	 */
	private static final String PKCS1_OID_PREFIX = "1.2.840.113549.1.1."; //$NON-NLS-1$

	/**
	 * The identifier of the basic constraints extension.
	 */
	private static final ObjectIdentifier BASIC_CONSTRAINTS_OID = ObjectIdentifier.of("2.5.29.19"); //$NON-NLS-1$

	private static final SecureRandom random = new SecureRandom();

	private EntryFactory() {
	}

	/**
	 * Makes a self-signed certificate for a new key pair: the label, subject name (-dn, or the
	 * label as common name), validity (-expire days from now) and X.509 version (-x509version) of
	 * the command; a version 3 certificate holds the subject alternative names (-san_*), the
	 * extended key usage (-eku) and, for a certificate authority (-ca), the basic constraints.
	 *
	 * @param params the parameters of the command
	 * @param keypair the key pair
	 * @param sigAlg the signature algorithm, a standard name or a name of
	 *            Constants.SignatureAlgorithms
	 * @param provider the provider that signs with the private key, or null for any
	 * @return the certificate with its private key
	 * @throws KeyManagerException if the certificate cannot be made or signed
	 */
	public static CertificateKeyItem newKeyItem(CommandParameters params, KeyPair keypair, String sigAlg, Provider provider) throws KeyManagerException {
		String label = params.getLabel();
		X500Name subject = getSubject(params, label);
		X509Version x509Version = params.getX509Version();
		// The ordinal is the version number minus one, as newCertificate expects; no -x509version
		// means version 3.
		int version = (x509Version == null ? X509Version.V3 : x509Version).ordinal();
		CertificateExtensions extensions = null;
		// Only version 3 holds extensions. For versions 1 and 2, -san_*, -eku and -ca are left
		// out.
		if (version == X509Version.V3.ordinal()) {
			extensions = getRequestedExtensions(params);
			if (params.isCA()) {
				try {
					DerOutputStream constraints = new DerOutputStream();
					// The basic constraints value is SEQUENCE { BOOLEAN TRUE }: cA set, with no
					// path length limit. The extension is marked critical.
					constraints.putBoolean(true);
					DerOutputStream sequence = new DerOutputStream();
					sequence.write(DerValue.tag_Sequence, constraints);
					extensions.set("BasicConstraints", new Extension(BASIC_CONSTRAINTS_OID, true, sequence.toByteArray())); //$NON-NLS-1$
				} catch (IOException e) {
					throw new KeyManagerException(ExceptionReason.DER_ENCODING_ERROR, e);
				}
			}
		}
		// The certificate is self-signed: issuer and subject are the same name, and the new
		// private key signs. A null serial asks for a random one.
		X509Certificate certificate = newCertificate(version, null, subject, subject, keypair.getPublic(), params.getExpire(), extensions, keypair.getPrivate(), getStandardName(sigAlg), provider);
		return new CertificateKeyItemImpl(label, keypair.getPrivate(), new X509Certificate[] { certificate });
	}

	/**
	 * Makes a certificate request for a new key pair: the label and subject name (-dn, or the label
	 * as common name) of the command, and as requested extensions the subject alternative names
	 * (-san_*) and the extended key usage (-eku).
	 *
	 * @param params the parameters of the command
	 * @param keypair the key pair
	 * @param sigAlg the signature algorithm, a standard name or a name of
	 *            Constants.SignatureAlgorithms
	 * @param provider the provider that signs with the private key, or null for any
	 * @return the request with its private key
	 * @throws KeyManagerException if the request cannot be made or signed
	 */
	public static CertificateRequestKeyItem newCertificateRequestItem(CommandParameters params, KeyPair keypair, String sigAlg, Provider provider) throws KeyManagerException {
		String label = params.getLabel();
		CertificationRequestInfo info = new CertificationRequestInfo(getSubject(params, label), keypair.getPublic(), toAttributes(getRequestedExtensions(params)));
		CertificateRequestKeyItemImpl item = new CertificateRequestKeyItemImpl(label, info, keypair.getPrivate(), getStandardName(sigAlg), provider);
		// signing once here reports a key that does not suit the algorithm now, not at extraction
		item.getRequest();
		return item;
	}

	/**
	 * @param label the label
	 * @param key the key
	 * @return a secret key entry
	 */
	public static SecretKeyItem newSecretKey(String label, SecretKey key) {
		return new SecretKeyItemImpl(label, key);
	}

	/**
	 * @param label the label
	 * @param certificate the certificate
	 * @return a certificate entry without a private key
	 */
	public static CertificateItem newCertificateItem(String label, X509Certificate certificate) {
		return new CertificateItemImpl(label, certificate);
	}

	/**
	 * @param label the label
	 * @param key the private key
	 * @param chain the certificate of the key followed by its issuers
	 * @return a personal certificate entry
	 */
	public static CertificateKeyItem newKeyItem(String label, PrivateKey key, X509Certificate[] chain) {
		// The array is cloned, so later changes to the caller's array do not reach the entry.
		return new CertificateKeyItemImpl(label, key, chain.clone());
	}

	/**
	 * Reads the certificates of a file: DER, base64 text (one or more certificates) or a PKCS#7
	 * certificate chain. Each gets the common name of its subject as label, or the whole subject
	 * name if it has no common name.
	 *
	 * @param fileName the file
	 * @param provider a provider whose certificate factory is preferred, or null
	 * @return the certificates in the order of the file
	 * @throws KeyManagerException INPUT_FILE_NOT_FOUND, or CERTIFICATE_PARSING_ERROR if the file
	 *         holds no certificate
	 */
	public static Collection<CertificateItem> loadCertificateItems(String fileName, Provider provider) throws KeyManagerException {
		Collection<CertificateItem> items = new ArrayList<CertificateItem>();
		InputStream in = new ByteArrayInputStream(readInputFile(fileName));
		try {
			// The provider's factory is used only if it offers X.509; otherwise the default is
			// used.
			CertificateFactory factory = provider != null && provider.getService("CertificateFactory", "X.509") != null //$NON-NLS-1$ //$NON-NLS-2$
					? CertificateFactory.getInstance("X.509", provider) //$NON-NLS-1$
					: CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
			for (Certificate certificate : factory.generateCertificates(in)) {
				X509Certificate x509 = (X509Certificate) certificate;
				items.add(new CertificateItemImpl(getDefaultLabel(x509), x509));
			}
		} catch (CertificateException e) {
			throw new KeyManagerException(ExceptionReason.CERTIFICATE_PARSING_ERROR, e);
		}
		// A file that parses but holds no certificate is still an error, so callers always get at
		// least one.
		if (items.isEmpty()) {
			throw new KeyManagerException(ExceptionReason.CERTIFICATE_PARSING_ERROR);
		}
		return items;
	}

	/**
	 * Reads the certificate request in the file of the command (-file), in DER or base64 text. The
	 * extended key usage of the command (-eku), if any, replaces the requested one in the
	 * certificates signed for the request.
	 *
	 * @param label the label to give the request
	 * @param params the parameters of the command
	 * @return the request
	 * @throws KeyManagerException INPUT_FILE_NOT_FOUND, or CERTIFICATE_PARSING_ERROR if the file
	 *         holds no request
	 */
	public static CertificateRequestItem loadCertificateRequestItem(String label, CommandParameters params) throws KeyManagerException {
		byte[] data = readInputFile(params.getFile());
		try {
			// ISO-8859-1 maps each byte to one character, so positions in the text match positions
			// in the bytes. Binary DER passes through this check unchanged.
			String text = new String(data, StandardCharsets.ISO_8859_1);
			// Text before the BEGIN line is skipped; without a BEGIN line the bytes are read as
			// DER.
			if (text.contains(CertificateWriter.BEGIN)) {
				data = decodeBase64Block(text.substring(text.indexOf(CertificateWriter.BEGIN)));
			}
			return new CertificateRequestItemImpl(label, new CertificationRequest(data), params.getExtendedKeyUsage());
		} catch (IOException | IllegalArgumentException e) {
			throw new KeyManagerException(ExceptionReason.CERTIFICATE_PARSING_ERROR, e);
		}
	}

	/**
	 * Reads the secret keys of a file written by SecretKeyWriter and decrypts them.
	 *
	 * @param fileName the file
	 * @param key the RSA private key matching the public key they were encrypted with
	 * @param provider the provider that holds the private key, or null for any
	 * @return the keys with the labels in the file, in the order of the file
	 * @throws KeyManagerException INPUT_FILE_NOT_FOUND, IO_ERROR_MSG if the file is not in the
	 *         form SecretKeyWriter writes, or NO_SUCH_ALGORITHM if a key cannot be decrypted
	 */
	public static Collection<SecretKeyItem> loadSecretKeys(String fileName, PrivateKey key, Provider provider) throws KeyManagerException {
		// Labels in the headers are read as UTF-8.
		String text = new String(readInputFile(fileName), StandardCharsets.UTF_8);
		String begin = CertificateWriter.BEGIN + SecretKeyWriter.BLOCK_LABEL + "-----"; //$NON-NLS-1$
		String end = CertificateWriter.END + SecretKeyWriter.BLOCK_LABEL + "-----"; //$NON-NLS-1$
		Collection<SecretKeyItem> keys = new ArrayList<SecretKeyItem>();
		String label = null;
		String algorithm = null;
		StringBuilder body = null;
		boolean inHeader = false;
		// Both CRLF and LF line ends are accepted.
		for (String line : text.split("\r?\n")) { //$NON-NLS-1$
			// A second BEGIN line before an END line starts over; the unfinished block is dropped.
			if (line.equals(begin)) {
				label = null;
				algorithm = null;
				body = new StringBuilder();
				inHeader = true;
			} else if (body == null) {
				continue;
			} else if (inHeader) {
				// The first empty line ends the headers. Unknown headers are ignored, and a
				// repeated header keeps its last value.
				if (line.isEmpty()) {
					inHeader = false;
				} else if (line.startsWith(SecretKeyWriter.LABEL_HEADER + ": ")) { //$NON-NLS-1$
					label = line.substring(SecretKeyWriter.LABEL_HEADER.length() + 2);
				} else if (line.startsWith(SecretKeyWriter.ALGORITHM_HEADER + ": ")) { //$NON-NLS-1$
					algorithm = line.substring(SecretKeyWriter.ALGORITHM_HEADER.length() + 2);
				}
			} else if (line.equals(end)) {
				// A block without both a label and an algorithm makes the whole file unreadable.
				if (label == null || algorithm == null) {
					throw new KeyManagerException(ExceptionReason.IO_ERROR_MSG, fileName);
				}
				byte[] encrypted;
				try {
					// The MIME decoder skips characters outside the base64 alphabet.
					encrypted = Base64.getMimeDecoder().decode(body.toString());
				} catch (IllegalArgumentException e) {
					throw new KeyManagerException(ExceptionReason.IO_ERROR_MSG, e, fileName);
				}
				try {
					Cipher cipher = getKeyWrapCipher(Cipher.UNWRAP_MODE, key, provider);
					// One key that cannot be decrypted fails the whole load; none of the keys are
					// returned.
					keys.add(new SecretKeyItemImpl(label, (SecretKey) cipher.unwrap(encrypted, algorithm, Cipher.SECRET_KEY)));
				} catch (GeneralSecurityException e) {
					throw new KeyManagerException(ExceptionReason.NO_SUCH_ALGORITHM, e, e.getMessage());
				}
				body = null;
			} else {
				body.append(line);
			}
		}
		// A file that ends inside a block is an error. A file with no block gives an empty
		// collection.
		if (body != null) {
			throw new KeyManagerException(ExceptionReason.IO_ERROR_MSG, fileName);
		}
		return keys;
	}

	/**
	 * Puts certificates in chain order: first the certificate that issued none of the others, then
	 * its issuer, that one's issuer and so on, as far as they are in the list; the certificates not
	 * in that chain follow in their order.
	 *
	 * @param items the certificates
	 * @return a new list of the same certificates
	 */
	public static List<CertificateItem> reorderCertChain(List<CertificateItem> items) {
		// Example: [root, leaf, intermediate] becomes [leaf, intermediate, root]. A self-signed
		// root does not count as issuing itself, so it ends the chain.
		List<CertificateItem> remaining = new ArrayList<CertificateItem>(items);
		List<CertificateItem> ordered = new ArrayList<CertificateItem>();
		CertificateItem current = null;
		for (CertificateItem candidate : remaining) {
			// The first certificate that issues none of the others is taken. If several qualify,
			// the rest go to the tail in their order. If every one issues another, nothing is
			// chained and the list keeps its order.
			if (!issuesAnother(candidate, remaining)) {
				current = candidate;
				break;
			}
		}
		while (current != null) {
			ordered.add(current);
			remaining.remove(current);
			CertificateItem issuer = null;
			for (CertificateItem candidate : remaining) {
				// Issuers are matched by name only; signatures are not checked.
				if (isIssuer(candidate, current)) {
					issuer = candidate;
					break;
				}
			}
			current = issuer;
		}
		ordered.addAll(remaining);
		return ordered;
	}

	/**
	 * Reads an entry of a KeyStore.
	 *
	 * @param keyStore the loaded KeyStore
	 * @param alias the alias of the entry, which becomes its label
	 * @param password the password of the key entries
	 * @param provider the provider that signs with the keys, or null for any
	 * @return the entry, or null if there is no entry with the alias or it is of a kind the tool
	 *         does not handle (a private key without a certificate)
	 * @throws KeyManagerException if the entry cannot be read
	 */
	public static Entry getEntry(KeyStore keyStore, String alias, char[] password, Provider provider) throws KeyManagerException {
		try {
			if (keyStore.isKeyEntry(alias)) {
				// One password serves every key entry.
				Key key = keyStore.getKey(alias, password);
				if (key instanceof SecretKey) {
					return new SecretKeyItemImpl(alias, (SecretKey) key);
				}
				Certificate[] chain = keyStore.getCertificateChain(alias);
				// A key entry with no certificate, or with a key that is neither secret nor
				// private, is skipped as null.
				if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
					return null;
				}
				X509Certificate[] x509Chain = new X509Certificate[chain.length];
				for (int i = 0; i < chain.length; i++) {
					x509Chain[i] = (X509Certificate) chain[i];
				}
				// A key entry whose first certificate has exactly this issuer is read as a
				// request, whatever its other fields hold; every other key entry with a
				// certificate is read as a personal certificate.
				if (x509Chain[0].getIssuerX500Principal().equals(REQUEST_PLACEHOLDER_ISSUER)) {
					X509Certificate placeholder = x509Chain[0];
					// The request info is rebuilt from the placeholder: its subject, public key
					// and extensions become the subject, key and requested extensions. The
					// placeholder's signature algorithm becomes the algorithm the request is
					// signed with again.
					CertificationRequestInfo info = new CertificationRequestInfo(toX500Name(placeholder.getSubjectX500Principal()), placeholder.getPublicKey(), toAttributes(getExtensions(placeholder)));
					return new CertificateRequestKeyItemImpl(alias, info, (PrivateKey) key, placeholder.getSigAlgName(), provider);
				}
				return new CertificateKeyItemImpl(alias, (PrivateKey) key, x509Chain);
			}
			if (keyStore.isCertificateEntry(alias)) {
				return new CertificateItemImpl(alias, (X509Certificate) keyStore.getCertificate(alias));
			}
			return null;
		} catch (KeyStoreException e) {
			throw new InternalKeyManagerException(ExceptionReason.UNINITIALISED_KEY_STORE, e);
		} catch (NoSuchAlgorithmException e) {
			throw new KeyManagerException(ExceptionReason.NO_SUCH_ALGORITHM, e, e.getMessage());
		} catch (UnrecoverableKeyException e) {
			throw new KeyManagerException(ExceptionReason.KEY_STORE_LOAD_ERROR, e, e.getMessage());
		}
	}

	/**
	 * Stores an entry in a KeyStore under its label, replacing an entry with that label.
	 *
	 * @param keyStore the loaded KeyStore
	 * @param entry a certificate, personal certificate, certificate request with its key, or
	 *            secret key
	 * @param password the password of the key entries
	 * @param provider the provider that signs with the keys, or null for any
	 * @throws KeyManagerException CERTIFICATE_STORE_ERROR if the KeyStore refuses the entry
	 */
	public static void setEntry(KeyStore keyStore, Entry entry, char[] password, Provider provider) throws KeyManagerException {
		try {
			// The order of the tests matters: a CertificateKeyItem is also a CertificateItem, so
			// tested the other way round its key would be lost. A request without a private key
			// reaches the last branch and is refused.
			if (entry instanceof CertificateKeyItem) {
				CertificateKeyItem item = (CertificateKeyItem) entry;
				keyStore.setKeyEntry(item.getLabel(), item.getPrivateKey(), password, item.getCertificateChain());
			} else if (entry instanceof CertificateItem) {
				keyStore.setCertificateEntry(entry.getLabel(), ((CertificateItem) entry).getCertificate());
			} else if (entry instanceof CertificateRequestKeyItem) {
				CertificateRequestKeyItem item = (CertificateRequestKeyItem) entry;
				CertificationRequest request = item.getRequest();
				CertificationRequestInfo info = request.getCertRequestInfo();
				// The placeholder holds what getEntry needs to rebuild the request. It is version
				// 3, with a random serial and one day of validity, and carries the requested
				// extensions. It is signed with the request's own key and algorithm, so it needs
				// no certificate authority.
				X509Certificate placeholder = newCertificate(X509Version.V3.ordinal(), null, toX500Name(REQUEST_PLACEHOLDER_ISSUER), info.getSubject(), info.getSubjectPublicKey(), 1, getRequestedExtensions(info), item.getPrivateKey(), request.getSignatureAlgorithm().getName(), provider);
				keyStore.setKeyEntry(item.getLabel(), item.getPrivateKey(), password, new Certificate[] { placeholder });
			} else if (entry instanceof SecretKeyItem) {
				// A secret key is stored with no chain; KeyStore asks for a chain only with a
				// private key.
				keyStore.setKeyEntry(entry.getLabel(), ((SecretKeyItem) entry).getSecretKey(), password, null);
			} else {
				throw new InternalKeyManagerException(ExceptionReason.INVALID_ARGUMENT, entry.getClass().getName());
			}
		} catch (KeyStoreException e) {
			throw new KeyManagerException(ExceptionReason.CERTIFICATE_STORE_ERROR, e);
		}
	}

	/**
	 * @param sigAlg a standard signature algorithm name, or a name of
	 *            Constants.SignatureAlgorithms
	 * @return the standard name
	 */
	private static String getStandardName(String sigAlg) {
		// Example: "sha2withrsa" gives "SHA256withRSA". Any other name is returned unchanged.
		for (Map.Entry<SignatureAlgorithms, String> name : SIGNATURE_ALGORITHM_NAMES.entrySet()) {
			if (name.getKey().toString().equalsIgnoreCase(sigAlg)) {
				return name.getValue();
			}
		}
		return sigAlg;
	}

	/**
	 * @param key a private key
	 * @param preferred a signature algorithm
	 * @return the preferred algorithm if it signs with the type of the key, or else SHA-256 with the
	 *         type of the key
	 */
	private static String getSignatureAlgorithm(PrivateKey key, String preferred) {
		// Example: a preferred SHA1withRSA with a key of type EC gives SHA256withECDSA; a key of
		// type RSA keeps SHA1withRSA.
		String keyType = KeymanUtil.getKeyType(key.getAlgorithm());
		if (KeymanUtil.getKeyType(preferred).equals(keyType)) {
			return preferred;
		}
		return "SHA256with" + (keyType.equals("EC") ? "ECDSA" : keyType); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * @return the subject name of the command (-dn), or the label as common name
	 */
	private static X500Name getSubject(CommandParameters params, String label) throws KeyManagerException {
		// An empty -dn counts as none, and the label becomes the common name.
		DNItem dn = params.isParameterPresent(Parameter.DN) ? params.getDN() : null;
		if (dn == null || dn.isEmpty()) {
			dn = DisplayItemFactory.getDNItem(label, null, null, null, null, null, null);
		}
		return dn.getX500Name();
	}

	/**
	 * @return the subject alternative names (-san_*) and extended key usage (-eku) of the command,
	 *         maybe none
	 */
	private static CertificateExtensions getRequestedExtensions(CommandParameters params) throws KeyManagerException {
		CertificateExtensions extensions = new CertificateExtensions();
		try {
			SanItem san = DisplayItemFactory.getSanItem(CommandParameters.split(params.getSanEmailAddress()), CommandParameters.split(params.getSanDnsName()), CommandParameters.split(params.getSanIpAddress()));
			if (!san.isEmpty()) {
				Extension sanExtension = (Extension) san.toExtension(false);
				if (sanExtension != null) {
					extensions.set("SubjectAlternativeName", sanExtension); //$NON-NLS-1$
				}
			}
			Vector<ObjectIdentifier> usages = params.getExtendedKeyUsage();
			if (!usages.isEmpty()) {
				extensions.set("ExtKeyUsage", new ExtKeyUsageExtension(usages)); //$NON-NLS-1$
			}
		} catch (IOException e) {
			throw new KeyManagerException(ExceptionReason.DER_ENCODING_ERROR, e);
		}
		return extensions;
	}

	/**
	 * @return the requested extensions of a request info (its extension request), or null
	 */
	private static CertificateExtensions getRequestedExtensions(CertificationRequestInfo info) {
		PKCSAttribute attribute = info.getAttributes().getAttribute(PKCSOID.EXTENSION_REQUEST_OID);
		return attribute == null ? null : (CertificateExtensions) attribute.getAttributeValue();
	}

	/**
	 * @return the attributes with an extension request of the extensions, none if there are no
	 *         extensions
	 */
	private static PKCSAttributes toAttributes(CertificateExtensions extensions) throws KeyManagerException {
		PKCSAttributes attributes = new PKCSAttributes();
		// Without extensions no attribute is added, so the request has no extension request.
		if (extensions != null && !extensions.getAllExtensions().isEmpty()) {
			try {
				attributes.setAttribute(new PKCSAttribute(PKCSOID.EXTENSION_REQUEST_OID, extensions));
			} catch (IOException e) {
				throw new KeyManagerException(ExceptionReason.DER_ENCODING_ERROR, e);
			}
		}
		return attributes;
	}

	/**
	 * @return the extensions of a certificate, or null if it has none
	 */
	private static CertificateExtensions getExtensions(X509Certificate certificate) throws KeyManagerException {
		try {
			// The TBS part is parsed to get the extensions as objects that can be put unchanged
			// into a request.
			return (CertificateExtensions) new X509CertInfo(new DerValue(certificate.getTBSCertificate())).get("extensions"); //$NON-NLS-1$
		} catch (CertificateException e) {
			throw new KeyManagerException(ExceptionReason.CERTIFICATE_PARSING_ERROR, e);
		} catch (IOException e) {
			throw new KeyManagerException(ExceptionReason.DER_ENCODING_ERROR, e);
		}
	}

	private static X500Name toX500Name(X500Principal principal) throws KeyManagerException {
		try {
			// Going through the DER encoding keeps the name exactly as encoded.
			return new X500Name(new DerValue(principal.getEncoded()));
		} catch (IOException e) {
			throw new KeyManagerException(ExceptionReason.INVALID_DN, e, principal.getName());
		}
	}

	/**
	 * Makes and signs a certificate.
	 *
	 * @param version 0, 1 or 2 for X.509 version 1, 2 or 3
	 * @param serialNumber the serial number, or null for a random one
	 * @param issuer the issuer name
	 * @param subject the subject name
	 * @param publicKey the public key to certify
	 * @param days the number of days the certificate is valid from now
	 * @param extensions the extensions, or null or empty for none
	 * @param signingKey the private key that signs
	 * @param sigAlg the standard name of the signature algorithm
	 * @param provider the provider that signs, or null for any
	 */
	private static X509Certificate newCertificate(int version, BigInteger serialNumber, X500Name issuer, X500Name subject, PublicKey publicKey, int days, CertificateExtensions extensions, PrivateKey signingKey, String sigAlg, Provider provider) throws KeyManagerException {
		try {
			AlgorithmId algorithm = AlgorithmId.get(sigAlg);
			// PKCS#1 RSA identifiers are written with explicit NULL parameters, the DER bytes 05
			// 00. Other algorithms keep the identifier AlgorithmId.get gives.
			if (algorithm.getOID().toString().startsWith(PKCS1_OID_PREFIX)) {
				algorithm = new AlgorithmId(algorithm.getOID(), new byte[] { DerValue.tag_Null, 0 });
			}
			Date notBefore = new Date();
			Calendar notAfter = Calendar.getInstance();
			notAfter.setTime(notBefore);
			// Days are added in the local calendar and carry across month and year ends. Zero days
			// gives notAfter equal to notBefore.
			notAfter.add(Calendar.DAY_OF_YEAR, days);

			X509CertInfo info = new X509CertInfo();
			info.set("version", Integer.valueOf(version)); //$NON-NLS-1$
			// 63 random bits plus one gives a serial from 1 to 2^63, never zero or negative.
			info.set("serialNumber", serialNumber != null ? serialNumber : new BigInteger(63, random).add(BigInteger.ONE)); //$NON-NLS-1$
			info.set("signature", algorithm); //$NON-NLS-1$
			info.set("issuer", issuer); //$NON-NLS-1$
			info.set("subject", subject); //$NON-NLS-1$
			info.set("notBefore", notBefore); //$NON-NLS-1$
			info.set("notAfter", notAfter.getTime()); //$NON-NLS-1$
			info.set("subjectPublicKeyInfo", publicKey); //$NON-NLS-1$
			if (extensions != null && !extensions.getAllExtensions().isEmpty()) {
				info.set("extensions", extensions); //$NON-NLS-1$
			}
			// The TBS part is encoded once. The same bytes are signed and embedded, so the
			// signature covers exactly what the certificate holds.
			DerOutputStream tbs = new DerOutputStream();
			info.encode(tbs);
			byte[] tbsBytes = tbs.toByteArray();

			Signature signature = provider == null ? Signature.getInstance(sigAlg) : Signature.getInstance(sigAlg, provider);
			signature.initSign(signingKey);
			signature.update(tbsBytes);
			byte[] signatureBytes = signature.sign();

			DerOutputStream certificate = new DerOutputStream();
			certificate.write(tbsBytes);
			// The outer algorithm identifier is the same object as the "signature" field inside
			// the TBS part, so the two always match.
			algorithm.encode(certificate);
			certificate.putBitString(signatureBytes);
			DerOutputStream sequence = new DerOutputStream();
			sequence.write(DerValue.tag_Sequence, certificate);
			// Parsing the assembled DER also checks it; the default factory is used whatever
			// provider signed.
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(sequence.toByteArray())); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			throw new KeyManagerException(ExceptionReason.NO_SUCH_ALGORITHM, e, sigAlg);
		} catch (CertificateException e) {
			throw new KeyManagerException(ExceptionReason.CERTIFICATE_ERROR, e);
		} catch (GeneralSecurityException e) {
			throw new KeyManagerException(ExceptionReason.INVALID_ALGORITHM_PARAMETERS, e);
		} catch (IOException e) {
			throw new KeyManagerException(ExceptionReason.CERTIFICATE_ENCODING_ERROR, e);
		}
	}

	/**
	 * @return the common name of the subject, or the whole subject name if it has none
	 */
	private static String getDefaultLabel(X509Certificate certificate) throws KeyManagerException {
		X500Name name = toX500Name(certificate.getSubjectX500Principal());
		for (int i = 0; i < name.size(); i++) {
			RDN rdn = name.getRDN(i);
			for (int j = 0; j < rdn.size(); j++) {
				AVA ava = rdn.getAVA(j);
				// The first non-empty common name in RDN order is taken; empty ones are skipped.
				if (ava.getOID().equals(X500Name.commonName_oid) && ava.getValue() != null && ava.getValue().length() > 0) {
					return ava.getValue();
				}
			}
		}
		return certificate.getSubjectX500Principal().getName();
	}

	private static boolean issuesAnother(CertificateItem candidate, List<CertificateItem> items) {
		for (CertificateItem item : items) {
			if (item != candidate && isIssuer(candidate, item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether issuer is the issuer of subject, and not subject itself
	 */
	private static boolean isIssuer(CertificateItem issuer, CertificateItem subject) {
		X509Certificate subjectCertificate = subject.getCertificate();
		X509Certificate issuerCertificate = issuer.getCertificate();
		return !issuerCertificate.equals(subjectCertificate) && subjectCertificate.getIssuerX500Principal().equals(issuerCertificate.getSubjectX500Principal());
	}

	/**
	 * Signs a request with the private key of its subject.
	 */
	private static CertificationRequest signRequest(CertificationRequestInfo info, PrivateKey privateKey, String sigAlg, Provider provider)
			throws KeyManagerException {
		try {
			return new CertificationRequest(info, privateKey, sigAlg, provider);
		} catch (NoSuchAlgorithmException e) {
			throw new KeyManagerException(ExceptionReason.NO_SUCH_ALGORITHM, e, sigAlg);
		} catch (GeneralSecurityException e) {
			throw new KeyManagerException(ExceptionReason.INVALID_ALGORITHM_PARAMETERS, e);
		} catch (IOException e) {
			throw new KeyManagerException(ExceptionReason.CERTIFICATE_ENCODING_ERROR, e);
		}
	}

	/**
	 * @return the content of an input file
	 * @throws KeyManagerException INPUT_FILE_NOT_FOUND, or IO_ERROR if it cannot be read
	 */
	private static byte[] readInputFile(String fileName) throws KeyManagerException {
		try {
			return Files.readAllBytes(new File(fileName).toPath());
		} catch (IOException e) {
			// Whether the file exists is checked only after the read fails. A missing file or a
			// directory is INPUT_FILE_NOT_FOUND; anything else is IO_ERROR.
			if (!new File(fileName).isFile()) {
				throw new KeyManagerException(ExceptionReason.INPUT_FILE_NOT_FOUND, e, fileName);
			}
			throw new KeyManagerException(ExceptionReason.IO_ERROR, e);
		}
	}

	/**
	 * @param mode Cipher.WRAP_MODE or Cipher.UNWRAP_MODE
	 * @param key the RSA key to wrap or unwrap with
	 * @param provider the provider of the cipher, or null for any
	 * @return the cipher that encrypts exported secret keys, initialized
	 */
	private static Cipher getKeyWrapCipher(int mode, Key key, Provider provider) throws GeneralSecurityException {
		// PKCS#1 v1.5 padding, so the key must be RSA.
		Cipher cipher = provider == null ? Cipher.getInstance(KEY_WRAP_TRANSFORMATION) : Cipher.getInstance(KEY_WRAP_TRANSFORMATION, provider);
		cipher.init(mode, key);
		return cipher;
	}

	/**
	 * @param text base64 text starting with a "-----BEGIN ...-----" line
	 * @return the bytes of the first block
	 */
	private static byte[] decodeBase64Block(String text) throws IOException {
		// The block runs from after the BEGIN line to the END marker. No line end, or END before
		// it, is an IOException; callers report it as a parsing error.
		int start = text.indexOf('\n');
		int end = text.indexOf(CertificateWriter.END);
		if (start < 0 || end < start) {
			throw new IOException("no end line after " + text.substring(0, Math.min(text.length(), 40))); //$NON-NLS-1$
		}
		return Base64.getMimeDecoder().decode(text.substring(start + 1, end));
	}

	/**
	 * Writes a certificate or request to a file.
	 */
	private static void writeFile(String fileName, CertificateWriter.OutputMode format, byte[] encoded, boolean request) throws KeyManagerException {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(fileName));
			// No format means base64 text.
			CertificateWriter writer = new CertificateWriter(out, format == null ? CertificateWriter.OutputMode.Base64 : format);
			if (request) {
				writer.writeCertificateRequest(encoded);
			} else {
				writer.writeCertificate(encoded);
			}
			// Closing inside the try reports a failure to flush the buffered bytes. Setting out to
			// null keeps the finally block from closing it twice.
			out.close();
			out = null;
		} catch (FileNotFoundException e) {
			throw new KeyManagerException(ExceptionReason.OUTPUT_FILE_CREATION_ERROR, e, fileName);
		} catch (IOException e) {
			throw new KeyManagerException(ExceptionReason.IO_ERROR_MSG, e, e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// the failure that brought us here is the one reported
				}
			}
		}
	}

	/**
	 * @return the size of a public key in bits, or -1 if it is not known
	 */
	private static int getKeySize(PublicKey key) {
		// Example: an RSA modulus of 2048 bits gives 2048. A P-256 key gives its field size, 256.
		// A DSA key without parameters gives -1.
		if (key instanceof RSAKey) {
			return ((RSAKey) key).getModulus().bitLength();
		}
		if (key instanceof DSAKey && ((DSAKey) key).getParams() != null) {
			return ((DSAKey) key).getParams().getP().bitLength();
		}
		if (key instanceof ECKey) {
			return ((ECKey) key).getParams().getCurve().getField().getFieldSize();
		}
		return -1;
	}

	private static KeymanTreeNode newNode(String key, String value) {
		return KeymanTree.newNode(Messages.getString(key), value);
	}

	/**
	 * @return a node named by a message key, with the tree nodes of an item as children
	 */
	private static KeymanTreeNode newNode(String key, String value, List<KeymanTreeNode> children) {
		KeymanTreeNode node = newNode(key, value);
		for (KeymanTreeNode child : children) {
			node.addChild(child);
		}
		return node;
	}

	/**
	 * @return a node of a public key: its algorithm and size
	 */
	private static KeymanTreeNode newPublicKeyNode(PublicKey key) throws KeyManagerException {
		int size = getKeySize(key);
		AlgorithmItem algorithm;
		try {
			// An algorithm that cannot be shown is shown as unsupported, not failed.
			algorithm = size < 0 ? DisplayItemFactory.getAlgorithmItem(key) : DisplayItemFactory.getAlgorithmItem(key, size);
		} catch (KeyManagerException e) {
			algorithm = DisplayItemFactory.getUnsupportedAlgorithmItem(key);
		}
		KeymanTreeNode node = newNode("Label.PublicKey", algorithm.toString(), algorithm.getTreeNodes()); //$NON-NLS-1$
		if (size >= 0) {
			node.addChild(newNode("Label.KeySize", String.valueOf(size))); //$NON-NLS-1$
		}
		return node;
	}

	/**
	 * The label, and toString() giving it.
	 */
	private abstract static class AbstractEntry implements Entry {
		private String label;

		protected AbstractEntry(String label) {
			this.label = label;
		}

		@Override
		public String getLabel() {
			return label;
		}

		@Override
		public void setLabel(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	private static class CertificateItemImpl extends AbstractEntry implements CertificateItem {
		private final X509Certificate certificate;
		/**
		 * Trusted until the database that was read marks it otherwise.
		 */
		private boolean trusted = true;

		public CertificateItemImpl(String label, X509Certificate certificate) {
			super(label);
			this.certificate = certificate;
		}

		@Override
		public X509Certificate getCertificate() {
			return certificate;
		}

		@Override
		public PublicKey getPublicKey() {
			return certificate.getPublicKey();
		}

		@Override
		public ValidityItem getValidity() {
			return DisplayItemFactory.getValidityItem(certificate.getNotBefore(), certificate.getNotAfter());
		}

		@Override
		public boolean isTrusted() {
			return trusted;
		}

		@Override
		public void setTrusted(boolean trusted) {
			this.trusted = trusted;
		}

		@Override
		public void extract(String fileName, CertificateWriter.OutputMode format) throws KeyManagerException {
			try {
				writeFile(fileName, format, certificate.getEncoded(), false);
			} catch (CertificateException e) {
				throw new KeyManagerException(ExceptionReason.CERTIFICATE_ENCODING_ERROR, e);
			}
		}

		@Override
		public KeymanTree toTree() throws KeyManagerException {
			List<KeymanTreeNode> nodes = new ArrayList<KeymanTreeNode>();
			nodes.add(newNode("Label.KeyLabel", getLabel())); //$NON-NLS-1$
			nodes.add(newNode("Label.Version", String.valueOf(certificate.getVersion()))); //$NON-NLS-1$
			// The serial number is shown in hexadecimal.
			nodes.add(newNode("Label.SerialNumber", certificate.getSerialNumber().toString(16))); //$NON-NLS-1$
			DNItem issuer = DisplayItemFactory.getDNItem(certificate.getIssuerX500Principal());
			nodes.add(newNode("Label.Issuer", issuer.toString(), issuer.getTreeNodes())); //$NON-NLS-1$
			DNItem subject = DisplayItemFactory.getDNItem(certificate.getSubjectX500Principal());
			nodes.add(newNode("Label.Subject", subject.toString(), subject.getTreeNodes())); //$NON-NLS-1$
			nodes.addAll(getValidity().getTreeNodes());
			nodes.add(newNode("Label.Fingerprint", DisplayItemFactory.getFinterprintItem(certificate).toString())); //$NON-NLS-1$
			AlgorithmItem signature = DisplayItemFactory.getAlgorithmItem(certificate.getSigAlgOID(), certificate.getSigAlgParams());
			nodes.add(newNode("Label.SigAlg", signature.toString(), signature.getTreeNodes())); //$NON-NLS-1$
			nodes.add(newPublicKeyNode(certificate.getPublicKey()));
			List<ExtensionItem> extensions = DisplayItemFactory.getExtensionItems(certificate);
			if (!extensions.isEmpty()) {
				KeymanTreeNode node = newNode("Label.Extensions", null); //$NON-NLS-1$
				for (ExtensionItem extension : extensions) {
					for (KeymanTreeNode child : extension.getTreeNodes()) {
						node.addChild(child);
					}
				}
				nodes.add(node);
			}
			return new KeymanTree(nodes);
		}
	}

	private static class CertificateKeyItemImpl extends CertificateItemImpl implements CertificateKeyItem {
		private final PrivateKey privateKey;
		private final X509Certificate[] chain;
		private boolean isDefault;

		public CertificateKeyItemImpl(String label, PrivateKey privateKey, X509Certificate[] chain) {
			// The chain must hold at least one certificate; the first is the entry's own.
			super(label, chain[0]);
			this.privateKey = privateKey;
			this.chain = chain;
		}

		@Override
		public PrivateKey getPrivateKey() {
			return privateKey;
		}

		@Override
		public X509Certificate[] getCertificateChain() {
			// A copy is returned, so callers cannot change the chain.
			return chain.clone();
		}

		@Override
		public boolean isDefault() {
			return isDefault;
		}

		@Override
		public void setDefault(boolean isDefault) {
			this.isDefault = isDefault;
		}

		@Override
		public CertificateRequestItem toCertRequest(CommandParameters params, Provider provider) throws KeyManagerException {
			X509Certificate certificate = getCertificate();
			CertificateExtensions extensions = new CertificateExtensions();
			CertificateExtensions certificateExtensions = getExtensions(certificate);
			try {
				if (certificateExtensions != null) {
					// Only the subject alternative names and the extended key usage are taken from
					// the certificate; its other extensions are not requested.
					for (String name : new String[] { "SubjectAlternativeName", "ExtKeyUsage" }) { //$NON-NLS-1$ //$NON-NLS-2$
						Extension extension = certificateExtensions.get(name);
						if (extension != null) {
							extensions.set(name, extension);
						}
					}
				}
				Vector<ObjectIdentifier> usages = params.getExtendedKeyUsage();
				// Set after the copy, -eku replaces the extended key usage of the certificate.
				if (!usages.isEmpty()) {
					extensions.set("ExtKeyUsage", new ExtKeyUsageExtension(usages)); //$NON-NLS-1$
				}
			} catch (IOException e) {
				throw new KeyManagerException(ExceptionReason.DER_ENCODING_ERROR, e);
			}
			CertificationRequestInfo info = new CertificationRequestInfo(toX500Name(certificate.getSubjectX500Principal()), certificate.getPublicKey(), toAttributes(extensions));
			// The certificate's own signature algorithm is kept only if it suits this key: the
			// certificate may have been signed by an authority with another key type.
			String sigAlg = getSignatureAlgorithm(privateKey, certificate.getSigAlgName());
			return new CertificateRequestItemImpl(getLabel(), signRequest(info, privateKey, sigAlg, provider));
		}
	}

	/**
	 * A signed request, as read from a file or made from a personal certificate.
	 */
	private static class CertificateRequestItemImpl extends AbstractEntry implements CertificateRequestItem {
		private final CertificationRequest request;
		private final Vector<ObjectIdentifier> usages;

		public CertificateRequestItemImpl(String label, CertificationRequest request) {
			// No usages means the requested extended key usage is kept.
			this(label, request, new Vector<ObjectIdentifier>());
		}

		/**
		 * @param usages the extended key usage of the certificates signed for the request in place
		 *            of the requested one, or none to keep that
		 */
		public CertificateRequestItemImpl(String label, CertificationRequest request, Vector<ObjectIdentifier> usages) {
			super(label);
			this.request = request;
			this.usages = usages;
		}

		@Override
		public CertificationRequest getRequest() throws KeyManagerException {
			return request;
		}

		/**
		 * @return the request info, without signing a request for it
		 */
		protected CertificationRequestInfo getRequestInfo() {
			return request.getCertRequestInfo();
		}

		@Override
		public PublicKey getPublicKey() {
			return getRequestInfo().getSubjectPublicKey();
		}

		@Override
		public CertificateItem sign(CertificateKeyItem signer, int expire, Integer serialNumber, Provider provider) throws KeyManagerException {
			CertificationRequest signed = getRequest();
			try {
				// A request whose signature does not verify gets no certificate. A false result
				// and an exception are both reported as CERTIFICATE_ERROR.
				if (!signed.verify(null)) {
					throw new KeyManagerException(ExceptionReason.CERTIFICATE_ERROR);
				}
			} catch (GeneralSecurityException e) {
				throw new KeyManagerException(ExceptionReason.CERTIFICATE_ERROR, e);
			}
			CertificationRequestInfo info = signed.getCertRequestInfo();
			X509Certificate issuer = signer.getCertificate();
			// The algorithm the authority's certificate was signed with is preferred if it suits
			// the authority's key.
			String sigAlg = getSignatureAlgorithm(signer.getPrivateKey(), issuer.getSigAlgName());
			CertificateExtensions extensions = getRequestedExtensions(info);
			// An -eku from the command replaces the requested extended key usage. The requested
			// extensions are copied so the request itself is unchanged.
			if (!usages.isEmpty()) {
				// a copy, so that the request keeps what it asked for
				CertificateExtensions requested = extensions;
				extensions = new CertificateExtensions();
				try {
					if (requested != null) {
						for (Extension extension : requested.getAllExtensions()) {
							extensions.set(extension.getExtensionId().toString(), extension);
						}
					}
					extensions.set("ExtKeyUsage", new ExtKeyUsageExtension(usages)); //$NON-NLS-1$
				} catch (IOException e) {
					throw new KeyManagerException(ExceptionReason.DER_ENCODING_ERROR, e);
				}
			}
			// A null serial number gives a random one.
			X509Certificate certificate = newCertificate(X509Version.V3.ordinal(), serialNumber == null ? null : BigInteger.valueOf(serialNumber.longValue()), toX500Name(issuer.getSubjectX500Principal()), info.getSubject(), info.getSubjectPublicKey(), expire, extensions, signer.getPrivateKey(), sigAlg, provider);
			return new CertificateItemImpl(getLabel(), certificate);
		}

		@Override
		public void extract(String fileName, CertificateWriter.OutputMode format) throws KeyManagerException {
			try {
				writeFile(fileName, format, getRequest().getEncoded(), true);
			} catch (IOException e) {
				throw new KeyManagerException(ExceptionReason.CERTIFICATE_ENCODING_ERROR, e);
			}
		}

		@Override
		public KeymanTree toTree() throws KeyManagerException {
			CertificationRequest signed = getRequest();
			CertificationRequestInfo info = signed.getCertRequestInfo();
			List<KeymanTreeNode> nodes = new ArrayList<KeymanTreeNode>();
			nodes.add(newNode("Label.KeyLabel", getLabel())); //$NON-NLS-1$
			nodes.addAll(DisplayItemFactory.getCertificateRequestVersion(info.getVersion()).getTreeNodes());
			DNItem subject = DisplayItemFactory.getDNItem(info.getSubject());
			nodes.add(newNode("Label.Subject", subject.toString(), subject.getTreeNodes())); //$NON-NLS-1$
			nodes.add(newPublicKeyNode(info.getSubjectPublicKey()));
			nodes.add(newNode("Label.Fingerprint", DisplayItemFactory.getFinterprintItem(info).toString())); //$NON-NLS-1$
			AlgorithmItem signature = DisplayItemFactory.getAlgorithmItem(signed.getSignatureAlgorithm());
			nodes.add(newNode("Label.SigAlg", signature.toString(), signature.getTreeNodes())); //$NON-NLS-1$
			PKCSAttribute[] attributes = info.getAttributes().getAttributes();
			if (attributes.length > 0) {
				KeymanTreeNode node = newNode("Label.Attributes", null); //$NON-NLS-1$
				for (DisplayItemFactory.TreeDisplayItem attribute : DisplayItemFactory.getAttributeItems(attributes)) {
					for (KeymanTreeNode child : attribute.getTreeNodes()) {
						node.addChild(child);
					}
				}
				nodes.add(node);
			}
			return new KeymanTree(nodes);
		}
	}

	/**
	 * A request with its private key, signed anew from the request info each time it is asked for.
	 */
	private static class CertificateRequestKeyItemImpl extends CertificateRequestItemImpl implements CertificateRequestKeyItem {
		private final CertificationRequestInfo info;
		private final PrivateKey privateKey;
		private final String sigAlg;
		private final Provider provider;

		public CertificateRequestKeyItemImpl(String label, CertificationRequestInfo info, PrivateKey privateKey, String sigAlg, Provider provider) {
			// The base class never reads its request here: getRequest and getRequestInfo are
			// overridden. Its extended key usage list stays empty, so sign keeps the requested
			// usage.
			super(label, null);
			this.info = info;
			this.privateKey = privateKey;
			this.sigAlg = sigAlg;
			this.provider = provider;
		}

		@Override
		public CertificationRequest getRequest() throws KeyManagerException {
			// Every call signs again, so a change to info shows. With DSA or ECDSA, whose
			// signatures are randomized, two calls give different signature bytes.
			return signRequest(info, privateKey, sigAlg, provider);
		}

		@Override
		protected CertificationRequestInfo getRequestInfo() {
			return info;
		}

		@Override
		public PrivateKey getPrivateKey() {
			return privateKey;
		}
	}

	private static class SecretKeyItemImpl extends AbstractEntry implements SecretKeyItem {
		private final SecretKey key;

		public SecretKeyItemImpl(String label, SecretKey key) {
			super(label);
			this.key = key;
		}

		@Override
		public SecretKey getSecretKey() {
			return key;
		}

		@Override
		public String getAlgorithm() {
			return key.getAlgorithm();
		}

		@Override
		public byte[] encryptKey(PublicKey publicKey, Provider provider) throws KeyManagerException {
			try {
				Cipher cipher = getKeyWrapCipher(Cipher.WRAP_MODE, publicKey, provider);
				return cipher.wrap(key);
			} catch (GeneralSecurityException e) {
				throw new KeyManagerException(ExceptionReason.NO_SUCH_ALGORITHM, e, e.getMessage());
			}
		}

		/**
		 * A secret key is written to a file only encrypted, by the export command.
		 */
		@Override
		public void extract(String fileName, CertificateWriter.OutputMode format) throws KeyManagerException {
			throw new InternalKeyManagerException(ExceptionReason.INVALID_OPERATION, "SecretKeyItem.extract"); //$NON-NLS-1$
		}

		@Override
		public KeymanTree toTree() {
			List<KeymanTreeNode> nodes = new ArrayList<KeymanTreeNode>();
			nodes.add(newNode("Label.KeyLabel", getLabel())); //$NON-NLS-1$
			nodes.add(newNode("Label.Algorithm", key.getAlgorithm())); //$NON-NLS-1$
			byte[] encoded = key.getEncoded();
			if (encoded != null) {
				// Example: a 32-byte AES key shows as 256 bits. A key with no encoding shows no
				// size.
				nodes.add(newNode("Label.KeySize", String.valueOf(encoded.length * 8))); //$NON-NLS-1$
			}
			return new KeymanTree(nodes);
		}
	}
}
