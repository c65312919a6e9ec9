package com.ibm.gsk.ikeyman.util;

import com.ibm.gsk.ikeyman.command.Constants.DatabaseType;
import com.ibm.gsk.ikeyman.messages.Messages;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers about the system the tool runs on and the tool itself.
 */
public final class KeymanUtil {
	/**
	 * The name of the cryptographic provider com.ibm.crypto.provider.IBMJCE.
	 */
	private static final String JCE_PROVIDER_NAME = "IBMJCE"; //$NON-NLS-1$

	/**
	 * The two-letter country codes of ISO 3166, in alphabetical order.
	 */
	public static final String[] ISO_3166_ORDERED_COUNTRY_CODES = orderedCountryCodes();

	private KeymanUtil() {
	}

	/**
	 * @return the name of the cryptographic provider that the tool uses for its algorithms
	 */
	public static String getJCEProviderName() {
		return JCE_PROVIDER_NAME;
	}

	/**
	 * @return true if the operating system is Windows
	 */
	public static boolean isWindowsSystem() {
		String osName = System.getProperty("os.name"); //$NON-NLS-1$
		// os.name can be unset, and then the answer is false.
		return osName != null && osName.startsWith("Windows"); //$NON-NLS-1$
	}

	/**
	 * @param date a date and time
	 * @return the date and time written in the long form of the default locale
	 */
	public static String getLocalisedDateTimeToString(Date date) {
		// A new DateFormat is made on each call, since DateFormat instances are not thread-safe.
		// The default locale is read at call time.
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(date);
	}

	/**
	 * @return the names of the database types that can be used now, separated by commas; the
	 *         types whose key store or provider is not installed are left out
	 */
	public static String getSupportedDatabaseTypes() {
		StringBuilder names = new StringBuilder();
		for (DatabaseType type : DatabaseType.values(DatabaseType.SupportType.All)) {
			// The separator goes only between names, so no supported type gives "".
			if (names.length() > 0) {
				names.append(", "); //$NON-NLS-1$
			}
			names.append(type.toString());
		}
		return names.toString();
	}

	/**
	 * @return the text that tells the version of the tool and of the Java runtime it runs on
	 */
	public static String getVersionString() {
		Package toolPackage = KeymanUtil.class.getPackage();
		// getPackage can be null. The implementation version comes from the jar manifest and is
		// null without one.
		String version = toolPackage == null ? null : toolPackage.getImplementationVersion();
		if (version == null) {
			version = Messages.getString("Message.VersionUnknown"); //$NON-NLS-1$
		}
		return MessageFormat.format(Messages.getString("Message.Version"), //$NON-NLS-1$
				version,
				System.getProperty("java.version"), //$NON-NLS-1$
				System.getProperty("java.vendor")); //$NON-NLS-1$
	}

	/**
	 * @return the fully qualified name of this computer, or "" if it cannot be found
	 */
	public static String getHostName() {
		try {
			// When the name lookup fails without an exception, getCanonicalHostName gives the
			// address as text.
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Gives the type of key that a signature algorithm signs with, for example "RSA" for
	 * "SHA256WithRSA", "DSA" for "SHA1WithDSA" and "EC" for "SHA256withECDSA". A key algorithm
	 * name gives its own type ("ECDSA" gives "EC").
	 *
	 * @param signatureAlgorithm the name of a signature or key algorithm
	 * @return "RSA", "DSA" or "EC", or for other algorithms the part after "with" (the whole
	 *         name if it has none), in upper case
	 */
	public static String getKeyType(String signatureAlgorithm) {
		// Locale.ENGLISH keeps the upper-casing independent of the default locale, where the 'i'
		// of "with" could become another letter.
		String name = signatureAlgorithm.toUpperCase(Locale.ENGLISH);
		// The last "WITH" is used, and startsWith below accepts suffixes. For example,
		// "SHA256withRSAandMGF1" gives "RSAANDMGF1" and then "RSA".
		int with = name.lastIndexOf("WITH"); //$NON-NLS-1$
		String keyPart = with < 0 ? name : name.substring(with + "WITH".length()); //$NON-NLS-1$
		if (keyPart.startsWith("ECDSA") || keyPart.equals("EC")) { //$NON-NLS-1$ //$NON-NLS-2$
			return "EC"; //$NON-NLS-1$
		}
		if (keyPart.startsWith("DSA")) { //$NON-NLS-1$
			return "DSA"; //$NON-NLS-1$
		}
		if (keyPart.startsWith("RSA")) { //$NON-NLS-1$
			return "RSA"; //$NON-NLS-1$
		}
		return keyPart;
	}

	private static String[] orderedCountryCodes() {
		String[] codes = Locale.getISOCountries();
		// The order of getISOCountries is not specified, so it is sorted here.
		Arrays.sort(codes);
		return codes;
	}
}
