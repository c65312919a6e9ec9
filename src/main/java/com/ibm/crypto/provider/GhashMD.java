/*
 * Computes GCM's GHASH as a MessageDigest: the state is XORed with each 16-byte input block and
 * multiplied by the hash subkey H in GF(2^128). setupH must run before any data is fed, since it
 * builds the 256-row table that multiplyH reads. Reset and digest clear state and buffer but keep
 * H. Input is buffered in 16-byte blocks, and a partial last block is zero-padded at digest time.
 */
package com.ibm.crypto.provider;

import java.security.DigestException;
import java.security.MessageDigestSpi;

public final class GhashMD extends MessageDigestSpi {
	private static final byte reductionConstant = -31;
	private static final byte reductionTop = 64;
	private static final int blockSize = 16;
	private static final int blockLength = 16;
	/**
	 * Row b holds the first two bytes of b (as the top byte) times the reduction constant; only
	 * those bytes can be nonzero because the product reaches at most bit 14, so no carry passes
	 * bit 127.
	 */
	private static byte[][] reduceTable;
	private byte[] state = new byte[blockSize];

	private byte[] tmpBlock = new byte[blockSize];
	private byte[] buffer;
	private int bufferPos;
	private long bitCount;
	private byte[] hashSubkey = new byte[blockSize];
	/**
	 * Row b is H times the field element whose first byte is b and whose other bytes are zero, so
	 * one lookup multiplies H by a whole byte.
	 */
	private byte[][] hTable;
	private static final String[] strings;

	// Decodes the class's string table, then builds the reduction table.
	static {
		String[] decoded = new String[2];
		String[] target = decoded;
		int i = 0;
		String s = "";
		int j = -1;
		while (true) {
			int k = j;

			char[] chars = s.toCharArray();
			int m = chars.length;

			for (int n = 0; m > n; n++) {
				char ch = chars[n];

				int key = 0;
				switch ((n % 5)) {
				case 0:
					key = 73;
					break;
				case 1:
					key = 43;
					break;
				case 2:
					key = 2;
					break;
				case 3:
					key = 16;
					break;
				default:
					key = 71;
				}

				chars[n] = ((char) (ch ^ key));
			}
			String str = new String(chars).intern();
			switch (k) {
			case 0:
				target[i] = str;

				strings = target;
				reduceTable = new byte[256][2];
				for (int i4 = 0; i4 < 256; i4++) {
					byte[] block = new byte[16];
					block[0] = ((byte) i4);
					System.arraycopy(gfMultiply(block, (byte) -31), 0,
							reduceTable[i4], 0, 2);
				}
				break;
			default:
				target[i] = str;

				target = decoded;
				i = 1;
				s = "";
				j = 0;
				continue;
			}
			break;
		}
	}

	public GhashMD() {
		resetState();
	}

	private void resetState() {
		this.state = new byte[blockSize];
		this.buffer = new byte[blockSize];
		this.bitCount = 0L;
		this.bufferPos = 0;
	}

	protected int engineGetDigestLength() {
		return 16;
	}

	/**
	 * The DigestException cannot occur here, since the array is exactly 16 bytes.
	 */
	protected byte[] engineDigest() {
		byte[] result = new byte[16];
		try {
			engineDigest(result, 0, 16);
		} catch (DigestException e) {
			e.printStackTrace();
		}

		return result;
	}

	protected int engineDigest(byte[] outputBuffer, int offset, int length)
			throws DigestException {
		if (length < 16) {
			throw new DigestException(strings[0]);
		}

		if (outputBuffer.length - offset < 16) {
			throw new DigestException(strings[1]);
		}

		// buffer is zeroed after every full block, so a partial block is hashed with zero padding;
		// when no partial block is pending, nothing extra is hashed.
		if (this.bufferPos != 0) {
			processBlock(this.buffer);
		}

		System.arraycopy(this.state, 0, outputBuffer, offset, 16);

		resetState();

		return 16;
	}

	protected void engineReset() {
		resetState();
	}

	protected void engineUpdate(byte input) {
		engineUpdate(new byte[] { input }, 0, 1);
	}

	protected void engineUpdate(byte[] inBuffer, int offset, int dataLen) {
		int i = 0;

		// work is the room left in buffer. Example: bufferPos 10, dataLen 20: 6 bytes complete a
		// block, then the other 14 stay in buffer with bufferPos 14.
		int work = blockSize - this.bufferPos;

		this.bitCount += (dataLen * 8);
		while (i < dataLen) {
			if (work <= dataLen - i) {
				System.arraycopy(inBuffer, i + offset, this.buffer, this.bufferPos,
						work);

				processBlock(this.buffer);

				for (int i4 = 0; i4 < blockSize; i4++) {
					this.buffer[i4] = 0;
				}

				i += work;
				this.bufferPos = 0;
				work = blockSize;
				continue;
			}

			System.arraycopy(inBuffer, i + offset, this.buffer, this.bufferPos,
					dataLen - i);
			this.bufferPos += dataLen - i;
			break;
		}
	}

	/**
	 * One GHASH step: state becomes (state XOR block) times H.
	 */
	private void processBlock(byte[] input) {
		System.arraycopy(input, 0, this.tmpBlock, 0, blockSize);
		for (int i = 0; i < this.tmpBlock.length; i++) {
			byte[] current = this.state;
			current[i] = ((byte) (current[i] ^ this.tmpBlock[i]));
		}
		this.state = multiplyH(this.state);
	}

	/**
	 * Copies as many bytes as hashSubkey holds, 16, so subkey needs at least 16 bytes.
	 */
	public void setupH(byte[] subkey) {
		if (this.hashSubkey == null) {
			this.hashSubkey = new byte[subkey.length];
		}
		System.arraycopy(subkey, 0, this.hashSubkey, 0, this.hashSubkey.length);
		precomputeTable();
	}

	private void precomputeTable() {
		this.hTable = new byte[256][blockSize];
		System.arraycopy(this.hashSubkey, 0, this.hTable[128], 0, blockSize);

		// Index 128 is the element 1, so H goes there; each halving of the index multiplies by x,
		// done by gfMultiply with first byte 64.
		for (int i = 64; i > 0; i /= 2) {
			this.hTable[i] = gfMultiply(this.hTable[(2 * i)], (byte) 64);
		}
		// Other rows follow by linearity: for a power of two i and j below it, row i+j is row i
		// XOR row j, e.g. row 3 is row 2 XOR row 1 and row 130 is row 128 XOR row 2.
		for (int i = 2; i < this.hTable.length; i *= 2)
			for (int j = 1; j < i; j++)
				for (int k = 0; k < this.hTable[(i + j)].length; k++)
					this.hTable[(i + j)][k] = ((byte) (this.hTable[i][k] ^ this.hTable[j][k] & 0xFF));
	}

	/**
	 * Horner's rule over bytes: from x[15] down to x[1], XOR in the row for that byte, then
	 * multiply by x^8 by shifting one byte right and folding the dropped byte back through
	 * reduceTable; x[0] is added last without a shift.
	 */
	private byte[] multiplyH(byte[] x) {
		byte[] result = new byte[blockSize];

		for (int i = 15; i > 0; i--) {
			for (int j = 0; j < result.length; j++) {
				result[j] = ((byte) (result[j] ^ this.hTable[(x[i] & 0xFF)][j]));
			}

			int old = result[15] & 0xFF;
			for (int j = 15; j > 0; j--) {
				result[j] = result[(j - 1)];
			}
			result[0] = reduceTable[old][0];

			result[1] = ((byte) (result[1] ^ reduceTable[old][1]));
		}

		for (int i = 0; i < result.length; i++) {
			result[i] = ((byte) (result[i] ^ this.hTable[(x[0] & 0xFF)][i]));
		}
		return result;
	}

	/**
	 * Bitwise multiply in GCM bit order: v starts as the element with first byte reduction, and
	 * each set bit i of state adds v, by then that element times x^i; each right shift multiplies
	 * v by x, and a bit carried out of position 127 is reduced by XORing the constant into v[0].
	 */
	private static byte[] gfMultiply(byte[] state, byte reduction) {
		byte[] result = new byte[blockSize];
		byte[] v = new byte[blockSize];

		v[0] = reduction;
		for (int i = 0; i < 128; i++) {
			if (getBit(state, i)) {
				for (int j = 0; j < result.length; j++) {
					result[j] = ((byte) (result[j] ^ v[j]));
				}
			}
			boolean carry = getBit(v, 127);
			shiftRight(v);
			if (carry) {
				v[0] = ((byte) (v[0] ^ reductionConstant));
			}
		}
		return result;
	}

	/**
	 * Bits count from the top bit of byte 0: pos 0 is mask 0x80 of input[0], pos 127 is mask 0x01
	 * of input[15].
	 */
	private static boolean getBit(byte[] input, int pos) {
		int byteIndex = pos / 8;
		int bitIndex = pos % 8;

		int n1 = input[byteIndex] >>> 7 - bitIndex & 0x1;

		return n1 != 0;
	}

	/**
	 * Moves each byte's low bit into the next byte's high bit, e.g. {0x01, 0x00} becomes {0x00,
	 * 0x80}; the bit leaving the last byte is dropped.
	 */
	private static void shiftRight(byte[] input) {
		byte last = 0;
		for (int i = 0; i < input.length; i++) {
			byte next = (byte) ((input[i] & 0x1) << 7);
			input[i] = ((byte) ((input[i] & 0xFF) >>> 1));
			input[i] = ((byte) (input[i] | last));
			last = next;
		}
	}
}
