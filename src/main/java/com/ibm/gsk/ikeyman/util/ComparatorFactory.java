package com.ibm.gsk.ikeyman.util;

import java.util.Comparator;

/**
 * Comparators for the tool's lookup tables.
 */
public final class ComparatorFactory {
	private ComparatorFactory() {
	}

	/**
	 * @return a comparator that orders strings alphabetically regardless of letter case, so a
	 *         map sorted by it finds "STRONG" under the key "strong"
	 */
	public static Comparator<String> newIgnoreCaseStringComparator() {
		// This is the JDK's shared comparator. It compares character by character, without locale
		// rules.
		return String.CASE_INSENSITIVE_ORDER;
	}
}
