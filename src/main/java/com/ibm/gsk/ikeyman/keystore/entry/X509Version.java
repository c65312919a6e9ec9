package com.ibm.gsk.ikeyman.keystore.entry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The versions of X.509 certificates that the tool makes, in order: version 1, 2 and 3. Only a
 * version 3 certificate holds extensions.
 */
public enum X509Version {
	V1("1"), //$NON-NLS-1$
	V2("2"), //$NON-NLS-1$
	V3("3"); //$NON-NLS-1$

	private static final Map<String, X509Version> parseMap;

	static {
		// LinkedHashMap keeps declaration order, so the parse map lists "1", "2", "3" in that
		// order.
		Map<String, X509Version> map = new LinkedHashMap<String, X509Version>();
		for (X509Version version : values()) {
			map.put(version.number, version);
		}
		// Every caller of getParseMap gets this same map, so it is made read-only.
		parseMap = Collections.unmodifiableMap(map);
	}

	private final String number;

	private X509Version(String number) {
		this.number = number;
	}

	/**
	 * @return the versions by the number that names them on the command line: "1", "2" and "3"
	 */
	public static Map<String, X509Version> getParseMap() {
		return parseMap;
	}
}
