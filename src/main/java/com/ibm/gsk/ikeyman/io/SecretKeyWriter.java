package com.ibm.gsk.ikeyman.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes exported secret keys, each one encrypted, to a stream as UTF-8 text. Each key is one
 * block:
 * 
 * <pre>
 * -----BEGIN ENCRYPTED SECRET KEY-----
 * Label: &lt;label&gt;
 * Algorithm: &lt;algorithm&gt;
 * 
 * &lt;the encrypted key in base64, in lines of 64 characters&gt;
 * -----END ENCRYPTED SECRET KEY-----
 * </pre>
 * 
 * The values of the Label and Algorithm lines are the rest of the line after ": ". The empty
 * line ends the header lines. Lines end with the platform's line separator.
 */
public class SecretKeyWriter {
	/**
	 * The label of the text blocks.
	 */
	public static final String BLOCK_LABEL = "ENCRYPTED SECRET KEY"; //$NON-NLS-1$

	/**
	 * The name of the header line that holds the key's label.
	 */
	public static final String LABEL_HEADER = "Label"; //$NON-NLS-1$

	/**
	 * The name of the header line that holds the key's algorithm.
	 */
	public static final String ALGORITHM_HEADER = "Algorithm"; //$NON-NLS-1$

	private final OutputStream out;

	/**
	 * Creates a writer. The stream is neither buffered nor closed by the writer.
	 *
	 * @param out the stream to write to
	 */
	public SecretKeyWriter(OutputStream out) {
		this.out = out;
	}

	/**
	 * Writes one encrypted secret key.
	 *
	 * @param label the key's label in the key database; it must not contain a line break
	 * @param algorithm the key's algorithm, for example "AES"
	 * @param encryptedKey the key, encrypted
	 * @throws IOException if the label or algorithm contains a line break, or the stream cannot
	 *         be written
	 */
	public void write(String label, String algorithm, byte[] encryptedKey) throws IOException {
		// Both values are checked before anything is written, so a rejected key leaves the stream
		// untouched.
		checkHeaderValue(label);
		checkHeaderValue(algorithm);

		// Each header becomes one line, for example "Label: mykey".
		String text = CertificateWriter.textBlock(BLOCK_LABEL, encryptedKey, LABEL_HEADER + ": " + label, ALGORITHM_HEADER + ": " + algorithm); //$NON-NLS-1$ //$NON-NLS-2$
		// UTF-8 carries labels with non-ASCII characters. The rest of the block is ASCII.
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static void checkHeaderValue(String value) throws IOException {
		// Either character ends a line, so either would split the header line.
		if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
			throw new IOException("A line break cannot be written in a header line: " + value); //$NON-NLS-1$
		}
	}
}
