/*
 * Supplies a key generator that hands the first entry of its static string table and the number 64
 * to HmacKeyGenerator, and it can only be constructed when IBMJCE verifies the class.
 */
package com.ibm.crypto.provider;

public final class HmacSHA256KeyGenerator extends HmacKeyGenerator {

	private static final String[] strings;
	
//	 stuff to deobfuscate strings
	static {
		String[] arrayOfString = new String[2];
		int i = 0;
		String str = "";
		String[] arrayOfString1 = arrayOfString;
		int i1 = 0 - 1;
		// Each pass XORs every character with a key picked by position modulo 5, then stores it in
		// slot i: slot 0 on the first pass, when i1 is -1, and slot 1 on the second, after which
		// the labelled loop exits.
		outer: do {
			char[] arrayOfChar = str.toCharArray();
			int k = arrayOfChar.length;
			for (int j = 0; k > j; ++j) {
				int i2 = (j) % 5;
				int i3 = 29;	
				switch (i2) {
				case 0:
					i3 = 29;
					break;

				case 1:
					i3 = 118;
					break;

				case 2:
					i3 = (103) | 0;
					break;

				case 3:
					i3 = (117) | 0;
					break;

				case 4:
					i3 = (29) ^ (0);
					break;
				}
				arrayOfChar[j] = (char)(arrayOfChar[j] ^ i3);
			}
			str = new String(arrayOfChar).intern();
			switch (i1) {
			case 0:
				arrayOfString1[i] = str;
				break outer;
			default:
				arrayOfString1[i] = str;
				arrayOfString1 = arrayOfString;
				i = 1;
				str = "";
				i1 = 0;
				break;
			}
		} while (true);
		strings = arrayOfString;
	}
	
	public HmacSHA256KeyGenerator() {
		super(strings[0], 64);
		// The verification runs after the parent constructor; on failure it throws
		// SecurityException with the second table entry.
		if(!IBMJCE.isVerified(this.getClass())) {
			throw new SecurityException(strings[1]);
		}
	}
}
