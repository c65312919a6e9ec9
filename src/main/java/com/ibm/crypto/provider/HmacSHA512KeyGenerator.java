/*
 * Supplies a key generator that hands the second entry of its static string table and the number
 * 128 to HmacKeyGenerator, and it can only be constructed when IBMJCE verifies the class.
 */
package com.ibm.crypto.provider;

public final class HmacSHA512KeyGenerator extends HmacKeyGenerator {

	private static final String[] strings;
	
//	 stuff to deobfuscate strings
	static {
		String[] arrayOfString = new String[2];
		int i = 0;
		String str = "";
		String[] arrayOfString1 = arrayOfString;
		int i1 = 0 - 1;
		// Each pass XORs every character with a key picked by position modulo 5 and stores it in
		// slot i: slot 0 first, while i1 is -1, then slot 1, after which the labelled loop exits.
		outer: do {
			char[] arrayOfChar = str.toCharArray();
			int k = arrayOfChar.length;
			for (int j = 0; k > j; ++j) {
				int i2 = (j) % 5;
				int i3 = 25;	
				switch (i2) {
				case 0:
					i3 = 11;
					break;

				case 1:
					i3 = 35;
					break;

				case 2:
					i3 = (27) | 0;
					break;

				case 3:
					i3 = (52) | 0;
					break;

				case 4:
					i3 = (25) ^ (0);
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
	
	public HmacSHA512KeyGenerator() {
		super(strings[1], 128);
		// The check runs after the parent constructor; on failure it throws SecurityException with
		// the first entry.
		if(!IBMJCE.isVerified(this.getClass())) {
			throw new SecurityException(strings[0]);
		}
	}
}
