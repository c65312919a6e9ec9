package com.ibm.gsk.ikeyman.keystore.ext;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateItem;
import com.ibm.gsk.ikeyman.keystore.entry.EntryFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The signer certificates that come with the tool: public root certificates of certificate
 * authorities, which -cert -populate adds to a key database by label. They are read from the
 * folder cacerts next to this class, whose file signers.txt lists them, one line each, as the
 * label, "=" and the name of the file in the folder that holds the certificate.
 */
public class CACertificates {
	private static final String FOLDER = "cacerts/"; //$NON-NLS-1$
	private static final String INDEX = FOLDER + "signers.txt"; //$NON-NLS-1$

	private CACertificates() {
	}

	/**
	 * @param label the label of a signer certificate, in any letter case
	 * @return the certificates known under the label, under that label; new objects on each call;
	 *         null if no certificate is known under it
	 * @throws KeyManagerException if the certificates cannot be read
	 */
	public static Collection<CertificateItem> getCACertificates(String label) throws KeyManagerException {
		// The index is read again on every call, with nothing cached. Map keys are case-sensitive,
		// so "Foo" and "foo" can both be present; the first in index order that matches wins.
		for (Map.Entry<String, String> signer : readIndex().entrySet()) {
			if (signer.getKey().equalsIgnoreCase(label)) {
				List<CertificateItem> certificates = new ArrayList<CertificateItem>();
				// The item takes the label as written in the index, not the caller's spelling. The
				// result always holds exactly one certificate.
				certificates.add(EntryFactory.newCertificateItem(signer.getKey(), readCertificate(signer.getValue())));
				return certificates;
			}
		}
		// A label that matches nothing gives null, not an empty collection.
		return null;
	}

	/**
	 * @return the signer certificates, one node each: the label, with the subject name of the
	 *         certificate as value
	 * @throws KeyManagerException if the certificates cannot be read
	 */
	public static KeymanTree getCertificateTree() throws KeyManagerException {
		List<KeymanTree.KeymanTreeNode> nodes = new ArrayList<KeymanTree.KeymanTreeNode>();
		for (Map.Entry<String, String> signer : readIndex().entrySet()) {
			// This reads every certificate file, so one missing or unparsable file fails the whole
			// tree.
			nodes.add(KeymanTree.newNode(signer.getKey(), readCertificate(signer.getValue()).getSubjectX500Principal().getName()));
		}
		return new KeymanTree(nodes);
	}

	/**
	 * @return the file names by label, in the order of the index
	 */
	private static Map<String, String> readIndex() throws KeyManagerException {
		Map<String, String> signers = new LinkedHashMap<String, String>();
		InputStream in = open(INDEX);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Only the first '=' splits the line, so the file name may itself contain '='.
				int separator = line.indexOf('=');
				// Blank lines, '#' comment lines and lines without '=' are skipped without any
				// error.
				if (line.length() == 0 || line.startsWith("#") || separator < 0) { //$NON-NLS-1$
					continue;
				}
				// A label that appears again later replaces the file name but keeps its first
				// position in the order.
				signers.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
			}
		} catch (IOException e) {
			throw new KeyManagerException(ExceptionReason.IO_ERROR_MSG, e, e.getMessage());
		} finally {
			close(in);
		}
		return Collections.unmodifiableMap(signers);
	}

	private static X509Certificate readCertificate(String fileName) throws KeyManagerException {
		InputStream in = open(FOLDER + fileName);
		try {
			// generateCertificate reads a single certificate from the file.
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in); //$NON-NLS-1$
		} catch (CertificateException e) {
			throw new KeyManagerException(ExceptionReason.CERTIFICATE_PARSING_ERROR, e);
		} finally {
			close(in);
		}
	}

	private static InputStream open(String resource) throws KeyManagerException {
		// The path has no leading '/', so it is resolved in this class's package.
		InputStream in = CACertificates.class.getResourceAsStream(resource);
		if (in == null) {
			throw new KeyManagerException(ExceptionReason.INPUT_FILE_NOT_FOUND, resource);
		}
		return in;
	}

	private static void close(InputStream in) throws KeyManagerException {
		try {
			in.close();
		} catch (IOException e) {
			throw new KeyManagerException(ExceptionReason.IO_ERROR, e);
		}
	}
}
