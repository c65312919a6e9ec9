package com.ibm.gsk.ikeyman.util;

import com.ibm.gsk.ikeyman.command.ParserFactory;
import com.ibm.gsk.ikeyman.error.KeyManagerException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.function.Function;

/**
 * The tool's settings and fixed defaults.
 * <p>
 * The settings are read, when this class is loaded, from the resource
 * keyman-settings.properties shipped in this package, each under the key
 * that {@link Setting#getPropertyKey()} gives. A system property with the same key overrides the
 * shipped value, for example <code>-Dkeyman.DefaultCryptoModule=/usr/lib/pkcs11.so</code>. A
 * setting that neither gives has no value, and its getters return null. The settings are loaded
 * by this class's own initialisation, so they are in place before any code that uses them,
 * including enum constants built from them, reads them.
 * </p>
 */
public final class KeymanSettings {
	/**
	 * The prefix of every setting's property key.
	 */
	private static final String PROPERTY_PREFIX = "keyman."; //$NON-NLS-1$

	/**
	 * The shipped settings, relative to this class.
	 */
	private static final String SETTINGS_RESOURCE = "keyman-settings.properties"; //$NON-NLS-1$

	/**
	 * This runs during class initialisation. A missing or unreadable resource then fails the class
	 * with ExceptionInInitializerError, and later uses fail with NoClassDefFoundError.
	 */
	private static final Properties SHIPPED_SETTINGS = loadShippedSettings();

	/**
	 * The X.509 version of new self-signed certificates, as given on the command line.
	 */
	public static final String X509_VERSION_DEFAULT = "3"; //$NON-NLS-1$

	/**
	 * The signature algorithm of new certificates and certificate requests.
	 */
	public static final String DEFAULT_SIGNATURE_ALGORITHM = "SHA256WithRSA"; //$NON-NLS-1$

	/**
	 * The file a signed certificate is written to if none is given.
	 */
	public static final String TARGET_DEFAULT = "cert.arm"; //$NON-NLS-1$

	/**
	 * The password of a CMS key database that was created without one. It is the empty
	 * password, which a user can never give, since empty passwords are refused.
	 */
	public static final String PASSWORDLESS_CMS_PASSWORD = ""; //$NON-NLS-1$

	/**
	 * The number of days allowed for a password expiry or a certificate validity period.
	 */
	public static final Range VALID_PASSWORD_EXPIRY_RANGE = new Range(1, 7300);

	/**
	 * Whether the tool runs with the command line interface; the graphical interface sets it
	 * off before it starts.
	 */
	private static boolean commandLineInterface = true;

	/**
	 * Only static members; no instances.
	 */
	private KeymanSettings() {
	}

	/**
	 * The settings. Each constant reads its value on every call, so a changed system property
	 * is seen at once.
	 */
	public enum Setting {
		/** Whether the secret key actions (-seckey) are available. */
		SecretKeyFunctionEnabled,
		/** Whether the signer certificate actions (-populate and -listsigners) are available. */
		NoDefaultCertsFunctionEnabled,
		/** Whether certificates can be renamed (-cert -rename). */
		RenameCertFunctionEnabled,
		/** The default file name of a CMS key database, without extension. */
		DefaultCMSFileName,
		/** The extension of CMS key database files. */
		DefaultCMSFileNameExt,
		/** Whether a CMS database is first looked for in the folder last opened. */
		UseLastOpenedLocationCMS,
		/** The default file name of a JKS key store, without extension. */
		DefaultJKSFileName,
		/** The extension of JKS key store files. */
		DefaultJKSFileNameExt,
		/** Whether a JKS key store is first looked for in the folder last opened. */
		UseLastOpenedLocationJKS,
		/** The default file name of a JCEKS key store, without extension. */
		DefaultJCEKSFileName,
		/** The extension of JCEKS key store files. */
		DefaultJCEKSFileNameExt,
		/** Whether a JCEKS key store is first looked for in the folder last opened. */
		UseLastOpenedLocationJCEKS,
		/** The default file name of a PKCS12 file, without extension. */
		DefaultPKCS12FileName,
		/** The extension of PKCS12 files. */
		DefaultPKCS12FileNameExt,
		/** Whether a PKCS12 file is first looked for in the folder last opened. */
		UseLastOpenedLocationPKCS12,
		/** The PKCS#11 module used when no -crypto module is given; empty for none. */
		DefaultCryptoModule,
		/** Whether a new key becomes the default key; without a value the user is asked. */
		DefaultCertDefault,
		/** The key size of new keys. */
		DefaultKeySize,
		/** The validity period of new certificates, in days. */
		DefaultCertExpire,
		/** Whether new self-signed certificates are marked as certificate authorities. */
		DefaultSSCertBasicConstraints,
		/** Whether added certificates are trusted; without a value they are. */
		DefaultCertTrust,
		/** The format of extracted certificates. */
		DefaultCertFormat,
		/** The certificates listed when no list filter is given. */
		DefaultListOption,
		/** Whether a new CMS key database must have a password. */
		CMSPasswordRequired,
		/** A password tried on CMS key databases before the user is asked; no value for none. */
		DefaultCMSPassword,
		/** Whether the password of a CMS key database is stashed when -stash is not given. */
		DefaultPasswordStashingState,
		/** Whether subject alternative names can be given for new certificates. */
		SANEnabled,
		/** Whether the signature algorithm of new certificates can be chosen. */
		SignatureAlgorithmFunctionEnabled;

		private final String propertyKey;

		private Setting() {
			// PROPERTY_PREFIX is a compile-time constant, so this works whatever the
			// initialisation order; for example, DefaultKeySize gets "keyman.DefaultKeySize".
			propertyKey = PROPERTY_PREFIX + name();
		}

		/**
		 * @return the key under which the setting is given in the settings file and as a system
		 *         property
		 */
		public String getPropertyKey() {
			return propertyKey;
		}

		/**
		 * @return the setting's text, or null if it has no value
		 */
		public String getString() {
			// Only null falls through, so an empty system property such as
			// -Dkeyman.DefaultCryptoModule= gives "" and hides the shipped value.
			return getParsed(text -> text);
		}

		/**
		 * Reads the setting with a parser of the command line, for example a list filter word.
		 *
		 * @param type the class of the value
		 * @param parser the parser that turns the setting's text into the value
		 * @return the value, or null if the setting has no value the parser accepts. A system
		 *         property that the parser refuses is ignored for the shipped value.
		 */
		public <T> T getValue(Class<T> type, ParserFactory.ParserDelegate<T> parser) {
			return getParsed(text -> parseValue(type, parser, text));
		}

		private static <T> T parseValue(Class<T> type, ParserFactory.ParserDelegate<T> parser, String text) {
			if (text == null) {
				return null;
			}
			try {
				// The text is trimmed first. Only a KeyManagerException from the parser is turned
				// into null.
				return type.cast(parser.parse(text.trim()));
			} catch (KeyManagerException e) {
				return null;
			}
		}

		/**
		 * @return the setting as a boolean ("true" or "false", in any letter case), or null if it
		 *         has no value. A system property that is neither is ignored for the shipped value.
		 */
		public Boolean getBoolean() {
			return getParsed(KeymanSettings::parseBoolean);
		}

		/**
		 * @return the setting as a decimal integer, or null if it has no value. A system property
		 *         that is not an integer is ignored for the shipped value.
		 */
		public Integer getInteger() {
			return getParsed(KeymanSettings::parseInteger);
		}

		/**
		 * @param parse turns a text, or null, into the value, or null if it accepts no value
		 * @return the value of the system property if parse accepts it, or else that of the shipped
		 *         setting
		 */
		private <T> T getParsed(Function<String, T> parse) {
			// parse gives null both for a missing property and for one it refuses, so either way
			// the shipped value is used.
			T value = parse.apply(System.getProperty(propertyKey));
			// Both sources are read again on every call, and nothing is cached.
			return value != null ? value : parse.apply(SHIPPED_SETTINGS.getProperty(propertyKey));
		}
	}

	/**
	 * An inclusive range of integers.
	 */
	public static final class Range {
		private final int first;
		private final int second;

		/**
		 * @param first the lowest value allowed
		 * @param second the highest value allowed
		 */
		public Range(int first, int second) {
			this.first = first;
			this.second = second;
		}

		/**
		 * @return the lowest value allowed
		 */
		public int getFirst() {
			return first;
		}

		/**
		 * @return the highest value allowed
		 */
		public int getSecond() {
			return second;
		}

		/**
		 * @return the number of decimal digits needed to write any value of the range, sign not
		 *         counted
		 */
		public int getMaximumDigits() {
			// The long cast keeps Math.abs from overflowing on Integer.MIN_VALUE. For example,
			// Range(1, 7300) gives 4 and Range(-50, 9) gives 2.
			long largest = Math.max(Math.abs((long) first), Math.abs((long) second));
			return Long.toString(largest).length();
		}
	}

	/**
	 * @return true if the tool runs with the command line interface, which is the default
	 */
	public static boolean isCLI() {
		return commandLineInterface;
	}

	/**
	 * Tells the program parts which interface runs; the graphical interface calls this with
	 * false before it starts.
	 *
	 * @param cli true for the command line interface, false for the graphical one
	 */
	public static void setCLI(boolean cli) {
		commandLineInterface = cli;
	}

	private static Properties loadShippedSettings() {
		Properties settings = new Properties();
		InputStream in = KeymanSettings.class.getResourceAsStream(SETTINGS_RESOURCE);
		if (in == null) {
			// The name has no leading '/', so it resolves against this class's package. The stream
			// is null when the resource is not found.
			throw new IllegalStateException("The settings resource " + SETTINGS_RESOURCE + " is missing"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			try {
				// The inner finally closes the stream even when load fails. An IOException from
				// load or from close takes the same path.
				settings.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("The settings resource " + SETTINGS_RESOURCE + " cannot be read", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return settings;
	}

	private static Boolean parseBoolean(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		// Surrounding blanks and letter case are ignored, so " TRUE " gives true. Any other word
		// gives null, not false.
		if (trimmed.equalsIgnoreCase("true")) { //$NON-NLS-1$
			return Boolean.TRUE;
		}
		if (trimmed.equalsIgnoreCase("false")) { //$NON-NLS-1$
			return Boolean.FALSE;
		}
		return null;
	}

	private static Integer parseInteger(String value) {
		if (value == null) {
			return null;
		}
		try {
			// A leading sign is accepted, and a number beyond the int range gives null.
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
