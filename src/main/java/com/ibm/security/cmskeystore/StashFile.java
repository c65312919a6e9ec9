package com.ibm.security.cmskeystore;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * <p>
 * The password stash file of a CMS key database: the database name with its extension replaced by
 * ".sth" ("key.kdb" gives "key.sth", "key" gives "key.sth"), in the same directory.
 * </p>
 * <p>
 * The password is obfuscated, not encrypted; the file's permissions are what protect it. Layout:
 * the four bytes "STSH", a version byte (1), a 16-byte random salt, the length of the password's
 * UTF-8 encoding as a 4-byte big-endian integer, then that encoding XORed with a key stream made of
 * SHA-256(salt || counter) blocks, the counter being a 4-byte big-endian integer counting from 0.
 * </p>
 */
final class StashFile {
	private static final byte[] MAGIC = { 'S', 'T', 'S', 'H' };
	private static final int VERSION = 1;
	private static final int SALT_LENGTH = 16;
	/**
	 * Bounds the length read from the file before the array is allocated. A damaged length cannot
	 * make the read allocate more than 65536 bytes.
	 */
	private static final int MAX_PASSWORD_LENGTH = 65536;

	private StashFile() {
	}

	/**
	 * Returns the stash file that belongs to the given database file.
	 */
	static File getStashFile(final File databaseFile) {
		final String name = databaseFile.getName();
		final int index = name.lastIndexOf('.');
		// Only the last extension is replaced: "a.b.kdb" gives "a.b.sth", and ".kdb" gives ".sth".
		final String stashName = (index == -1 ? name : name.substring(0, index)) + ".sth";
		// The path is made absolute so that the stash file gets a parent directory even when the
		// database was named without one.
		return new File(databaseFile.getAbsoluteFile().getParentFile(), stashName);
	}

	/**
	 * Writes the password to the stash file of the given database file, replacing any stash file
	 * that is there.
	 */
	static void write(final File databaseFile, final char[] password) throws IOException {
		// The plain bytes are zeroed in the finally block even when writing fails.
		final byte[] plain = encode(password);
		try {
			final byte[] salt = new byte[SALT_LENGTH];
			new SecureRandom().nextBytes(salt);
			final byte[] obfuscated = xor(plain, salt);

			// The whole file is built in memory first, so the file is opened only once the content
			// is complete.
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(buffer);
			out.write(MAGIC);
			out.writeByte(VERSION);
			out.write(salt);
			out.writeInt(obfuscated.length);
			out.write(obfuscated);
			out.flush();

			// FileOutputStream truncates a stash file that is already there.
			try (OutputStream file = new FileOutputStream(getStashFile(databaseFile))) {
				file.write(buffer.toByteArray());
			}
		} finally {
			Arrays.fill(plain, (byte) 0);
		}
	}

	/**
	 * Reads the password from the stash file of the given database file.
	 * @throws IOException if the stash file is missing or is not a stash file
	 */
	static char[] read(final File databaseFile) throws IOException {
		final File stashFile = getStashFile(databaseFile);
		try (InputStream file = new FileInputStream(stashFile)) {
			final DataInputStream in = new DataInputStream(file);
			final byte[] magic = new byte[MAGIC.length];
			in.readFully(magic);
			// Magic and version are checked first. Any version other than 1 is rejected.
			if (!Arrays.equals(magic, MAGIC) || in.readUnsignedByte() != VERSION) {
				throw new IOException("Not a password stash file: " + stashFile);
			}
			final byte[] salt = new byte[SALT_LENGTH];
			in.readFully(salt);
			final int length = in.readInt();
			// A negative or too-large length marks a damaged file. A file shorter than its length
			// fails in readFully with an EOFException.
			if (length < 0 || length > MAX_PASSWORD_LENGTH) {
				throw new IOException("Damaged password stash file: " + stashFile);
			}
			final byte[] obfuscated = new byte[length];
			in.readFully(obfuscated);
			final byte[] plain = xor(obfuscated, salt);
			try {
				// A new decoder reports malformed UTF-8 rather than replacing it, so a damaged
				// file gives an error instead of a wrong password.
				final CharBuffer chars = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain));
				final char[] password = new char[chars.remaining()];
				chars.get(password);
				// Clears the decoder's buffer, which holds the password too, when its array can be
				// reached.
				if (chars.hasArray()) {
					Arrays.fill(chars.array(), '\0');
				}
				return password;
			} catch (CharacterCodingException e) {
				throw new IOException("Damaged password stash file: " + stashFile, e);
			} finally {
				Arrays.fill(plain, (byte) 0);
			}
		}
	}

	private static byte[] encode(final char[] password) throws IOException {
		try {
			// The strict encoder fails on an unpaired surrogate instead of writing a replacement
			// byte.
			final ByteBuffer bytes = StandardCharsets.UTF_8.newEncoder().encode(CharBuffer.wrap(password));
			final byte[] result = new byte[bytes.remaining()];
			bytes.get(result);
			if (bytes.hasArray()) {
				Arrays.fill(bytes.array(), (byte) 0);
			}
			return result;
		} catch (CharacterCodingException e) {
			throw new IOException("The password cannot be encoded as UTF-8", e);
		}
	}

	/**
	 * XORs the data with the key stream derived from the salt; applying it twice gives the data back.
	 */
	private static byte[] xor(final byte[] data, final byte[] salt) throws IOException {
		final MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("SHA-256 is not available", e);
		}
		final byte[] result = new byte[data.length];
		int counter = 0;
		// Each SHA-256 block covers 32 bytes. A 40-byte password uses counter 0 for bytes 0-31 and
		// counter 1 for bytes 32-39. digest() resets the digest for the next block.
		for (int offset = 0; offset < data.length; offset += 32, counter++) {
			digest.update(salt);
			digest.update(ByteBuffer.allocate(4).putInt(counter).array());
			final byte[] block = digest.digest();
			for (int i = 0; i < block.length && offset + i < data.length; i++) {
				result[offset + i] = (byte) (data[offset + i] ^ block[i]);
			}
		}
		return result;
	}
}
