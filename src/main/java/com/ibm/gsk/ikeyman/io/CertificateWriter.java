package com.ibm.gsk.ikeyman.io;

import com.ibm.gsk.ikeyman.command.ParserFactory;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.util.ComparatorFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes certificates and certificate requests to a stream, either as text (the base64 form of
 * RFC 7468, between "-----BEGIN ...-----" and "-----END ...-----" lines) or as binary DER.
 * <p>
 * Several items can be written one after the other: in text form each gets its own block, in
 * binary form their encodings follow each other.
 * </p>
 */
public class CertificateWriter {
	/**
	 * The start of the first line of a text block, before the label and "-----".
	 */
	public static final String BEGIN = "-----BEGIN "; //$NON-NLS-1$

	/**
	 * The start of the last line of a text block, before the label and "-----".
	 */
	public static final String END = "-----END "; //$NON-NLS-1$

	/**
	 * The label of the text blocks that hold a certificate.
	 */
	private static final String CERTIFICATE_LABEL = "CERTIFICATE"; //$NON-NLS-1$

	/**
	 * The label of the text blocks that hold a PKCS#10 certificate request.
	 */
	private static final String CERTIFICATE_REQUEST_LABEL = "CERTIFICATE REQUEST"; //$NON-NLS-1$

	/**
	 * The length of the base64 lines, as RFC 7468 requires.
	 */
	private static final int LINE_LENGTH = 64;

	/**
	 * The forms in which certificates and requests are written.
	 */
	public enum OutputMode {
		/**
		 * Base64 text between begin and end lines, given as "ascii" on the command line.
		 */
		Base64,
		/**
		 * The binary DER encoding, given as "binary" on the command line.
		 */
		Binary;

		/**
		 * Reads an output mode as given with -format or in the settings: "ascii" or "binary", in
		 * any letter case.
		 */
		public static class OutputModeParser implements ParserFactory.ParserDelegate<OutputMode> {
			/**
			 * The comparator ignores letter case, so "ASCII" finds "ascii". The TreeMap lists the
			 * accepted words in sorted order: ascii, binary.
			 */
			private static final Map<String, OutputMode> parseMap = new TreeMap<String, OutputMode>(ComparatorFactory.newIgnoreCaseStringComparator());

			static {
				parseMap.put("ascii", Base64); //$NON-NLS-1$
				parseMap.put("binary", Binary); //$NON-NLS-1$
			}

			/**
			 * @throws KeyManagerException INVALID_PARAMETER_VALUE, with the word and the accepted
			 *         words, if the word names no output mode
			 */
			@Override
			public OutputMode parse(String value) throws KeyManagerException {
				// null is turned away here rather than handed to the comparator.
				if (value != null && parseMap.containsKey(value)) {
					return parseMap.get(value);
				}
				// A null value is reported as it was given.
				throw new KeyManagerException(ExceptionReason.INVALID_PARAMETER_VALUE, value, getValidValues().toString());
			}

			@Override
			public Collection<? extends String> getValidValues() {
				return parseMap.keySet();
			}
		}
	}

	private final OutputStream out;
	private final OutputMode mode;

	/**
	 * Creates a writer. The stream is neither buffered nor closed by the writer.
	 *
	 * @param out the stream to write to
	 * @param mode the form to write in
	 */
	public CertificateWriter(OutputStream out, OutputMode mode) {
		this.out = out;
		this.mode = mode;
	}

	/**
	 * Writes a certificate.
	 *
	 * @param encoded the DER encoding of the certificate
	 * @throws IOException if the stream cannot be written
	 */
	public void writeCertificate(byte[] encoded) throws IOException {
		write(CERTIFICATE_LABEL, encoded);
	}

	/**
	 * Writes a PKCS#10 certificate request.
	 *
	 * @param encoded the DER encoding of the request
	 * @throws IOException if the stream cannot be written
	 */
	public void writeCertificateRequest(byte[] encoded) throws IOException {
		write(CERTIFICATE_REQUEST_LABEL, encoded);
	}

	private void write(String label, byte[] encoded) throws IOException {
		// In binary form, successive encodings follow each other with nothing between them.
		if (mode == OutputMode.Binary) {
			out.write(encoded);
		} else {
			// Everything in a text block is ASCII: the fixed lines, the label and the base64.
			out.write(textBlock(label, encoded).getBytes(StandardCharsets.US_ASCII));
		}
		// The writer does not close the stream, so each item is flushed as soon as it is written.
		out.flush();
	}

	/**
	 * Builds a text block: the BEGIN line, the header lines followed by an empty line if there are
	 * any, the base64 lines and the END line, each line ending with the platform's line separator.
	 *
	 * @param label the label of the block
	 * @param encoded the bytes to write in base64
	 * @param headers the header lines, without line separators
	 * @return the text of the block
	 */
	static String textBlock(String label, byte[] encoded, String... headers) {
		String lineSeparator = System.lineSeparator();
		StringBuilder text = new StringBuilder();
		// For a certificate this line is "-----BEGIN CERTIFICATE-----".
		text.append(BEGIN).append(label).append("-----").append(lineSeparator); //$NON-NLS-1$
		for (String header : headers) {
			text.append(header).append(lineSeparator);
		}
		// The empty line separates the headers from the base64, so it is written only when there
		// are headers.
		if (headers.length > 0) {
			text.append(lineSeparator);
		}
		// The encoder breaks lines every 64 characters but adds no separator after the last line,
		// hence the next append. For example, 100 bytes give 136 characters, in lines of 64, 64
		// and 8.
		text.append(java.util.Base64.getMimeEncoder(LINE_LENGTH, lineSeparator.getBytes(StandardCharsets.US_ASCII)).encodeToString(encoded));
		text.append(lineSeparator);
		text.append(END).append(label).append("-----").append(lineSeparator); //$NON-NLS-1$
		return text.toString();
	}
}
