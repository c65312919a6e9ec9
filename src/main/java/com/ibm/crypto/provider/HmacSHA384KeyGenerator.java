/*
 * Supplies a key generator that passes the first entry of its static string table and the number
 * 128 to HmacKeyGenerator, and it throws unless IBMJCE verifies the class.
 */
package com.ibm.crypto.provider;

public final class HmacSHA384KeyGenerator extends HmacKeyGenerator {
	
	private static final String[] strings;
	
//	 stuff to deobfuscate strings
	static {
		String[] arrayOfString = new String[2];
		int i = 0;
		String str = "";
		String[] arrayOfString1 = arrayOfString;
		int i1 = 0 - 1;
		// Each pass XORs characters with a key chosen by position modulo 5; the first pass fills
		// slot 0, the second, with i1 now 0, fills slot 1 and breaks out.
		outer: while (true) {
			char[] arrayOfChar = str.toCharArray();
			int k = arrayOfChar.length;
			for (int j = 0; k > j; ++j) {
				int i3;
				switch (j % 5) {
				case 0:
					i3 = 28;
					break;
				case 1:
					i3 = 88;
					break;
				case 2:
					i3 = 73;
					break;
				case 3:
					i3 = 3;
					break;
				default:
					i3 = 12;
					break;
				}
				arrayOfChar[j] = (char) (arrayOfChar[j] ^ i3);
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
		}
		strings = arrayOfString;
	}
	
	public HmacSHA384KeyGenerator() {
		super(strings[0], 128);
		// Checked after the parent constructor; a failure throws SecurityException with the second
		// entry.
		if(!IBMJCE.isVerified(this.getClass())) {
			throw new SecurityException(strings[1]);
		}
	}

}
