package com.ibm.gsk.ikeyman.keystore.entry;

/**
 * Binary data as it is shown to the user: the bytes in hexadecimal, two digits per byte,
 * separated by blanks, for example "05 00"; no bytes (or none at all) show as an empty text.
 */
public class ByteArray {
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray(); //$NON-NLS-1$

	private final byte[] data;

	/**
	 * @param data the bytes, or null for none; the array is copied
	 */
	public ByteArray(byte[] data) {
		this.data = data == null ? new byte[0] : data.clone();
	}

	@Override
	public String toString() {
		// Three characters per byte is one more than needed: the last byte has no trailing blank.
		StringBuilder text = new StringBuilder(data.length * 3);
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				text.append(' ');
			}
			// The shift sign-extends a negative byte, so the mask keeps four bits; (byte) 0xA5
			// gives "A", then "5".
			text.append(HEX_DIGITS[(data[i] >> 4) & 0xf]).append(HEX_DIGITS[data[i] & 0xf]);
		}
		return text.toString();
	}
}
