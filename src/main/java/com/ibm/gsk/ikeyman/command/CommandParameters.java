package com.ibm.gsk.ikeyman.command;

import com.ibm.gsk.ikeyman.command.Constants.CommandType;
import com.ibm.gsk.ikeyman.command.Constants.DatabaseType;
import com.ibm.gsk.ikeyman.command.Constants.ListFilter;
import com.ibm.gsk.ikeyman.command.Constants.Parameter;
import com.ibm.gsk.ikeyman.command.Constants.SignatureAlgorithms;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.io.CertificateWriter;
import com.ibm.gsk.ikeyman.keystore.entry.DisplayItemFactory;
import com.ibm.gsk.ikeyman.keystore.entry.X509Version;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.DatabaseDescriptor;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.DescriptorType;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.CallbackHandler;

/**
 * The parameters of a command as it runs, read through typed getters. A getter parses the value
 * given in the ParameterMap with the parameter's parser (Parameter.validate()); for a parameter
 * that was not given it parses the command's default value, if the command has one. Without
 * either, a getter of an object returns null and a getter of a number or a flag throws
 * MISSING_PARAMETER.
 */
public class CommandParameters {
	/**
	 * The standard key purposes of RFC 5280 that -eku accepts by name.
	 */
	private static final Map<String, String> KEY_PURPOSES = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	static {
		// The map ignores letter case, so "serverauth" and "SERVERAUTH" find the same identifier.
		KEY_PURPOSES.put("serverAuth", "1.3.6.1.5.5.7.3.1"); //$NON-NLS-1$ //$NON-NLS-2$
		KEY_PURPOSES.put("clientAuth", "1.3.6.1.5.5.7.3.2"); //$NON-NLS-1$ //$NON-NLS-2$
		KEY_PURPOSES.put("codeSigning", "1.3.6.1.5.5.7.3.3"); //$NON-NLS-1$ //$NON-NLS-2$
		KEY_PURPOSES.put("emailProtection", "1.3.6.1.5.5.7.3.4"); //$NON-NLS-1$ //$NON-NLS-2$
		KEY_PURPOSES.put("timeStamping", "1.3.6.1.5.5.7.3.8"); //$NON-NLS-1$ //$NON-NLS-2$
		KEY_PURPOSES.put("OCSPSigning", "1.3.6.1.5.5.7.3.9"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The separator of the labels in -label, of the key purposes in -eku and of the values of the
	 * subject alternative name parameters.
	 */
	private static final String LIST_SEPARATOR = ","; //$NON-NLS-1$

	/**
	 * Splits a list at the commas, removing the blanks around each value and the empty values.
	 *
	 * @param values the list, or null
	 * @return the values in order; empty if values is null
	 */
	public static List<String> split(String values) {
		List<String> list = new ArrayList<String>();
		if (values != null) {
			// String.split() treats the separator as a regular expression, where ',' is literal,
			// and drops trailing empty values. Empty values in the middle are removed by the test
			// below, so " a, ,b," gives [a, b].
			for (String value : values.split(LIST_SEPARATOR)) {
				if (value.trim().length() > 0) {
					list.add(value.trim());
				}
			}
		}
		return list;
	}

	private final ParameterMap map;
	private final Map<Parameter, Object> defaults;
	private DatabaseDescriptor sourceDescriptor;
	private DatabaseDescriptor targetDescriptor;

	/**
	 * @param map the parameters given
	 * @param defaults the command's default values, or null for none
	 */
	CommandParameters(ParameterMap map, Map<Parameter, Object> defaults) {
		this.map = map;
		// Null becomes an empty map so that getValue() can look up defaults without a null check.
		this.defaults = defaults == null ? Collections.<Parameter, Object>emptyMap() : defaults;
	}

	/**
	 * @param parameter a parameter
	 * @return true if the parameter was given; a default value does not count
	 */
	public boolean isParameterPresent(Parameter parameter) {
		return map.containsKey(parameter);
	}

	/**
	 * The source database: the descriptor set in the ParameterMap, or else the one the
	 * parameters describe, built once and then returned again.
	 *
	 * @param handler asks the user for the database's password when it is needed
	 */
	public DatabaseDescriptor getSourceDescriptor(CallbackHandler handler) throws KeyManagerException {
		// The descriptor is built once: a later call returns the same one and ignores its handler.
		// If the result is null, the next call builds again.
		if (sourceDescriptor == null) {
			sourceDescriptor = getDescriptor(map.getSourceDescriptor(), handler, DescriptorType.Source);
		}
		return sourceDescriptor;
	}

	/**
	 * The target database: the descriptor set in the ParameterMap, or else the one the
	 * parameters describe, built once and then returned again.
	 *
	 * @param handler asks the user for the database's password when it is needed
	 */
	public DatabaseDescriptor getTargetDescriptor(CallbackHandler handler) throws KeyManagerException {
		// This caches the same way as the source descriptor.
		if (targetDescriptor == null) {
			targetDescriptor = getDescriptor(map.getTargetDescriptor(), handler, DescriptorType.Target);
		}
		return targetDescriptor;
	}

	/**
	 * @param set the descriptor set in the ParameterMap, or null
	 * @return set, or else the descriptor the parameters describe for the role
	 */
	private DatabaseDescriptor getDescriptor(DatabaseDescriptor set, CallbackHandler handler, DescriptorType role) throws KeyManagerException {
		return set != null ? set : DatabaseDescriptorFactory.getDatabaseDescriptor(this, handler, role);
	}

	/**
	 * @return the parsed value given or the default value, or null if there is neither
	 */
	private Object getValue(Parameter parameter) throws KeyManagerException {
		Object value;
		// A parameter given with a null value yields null here. The default is used only when the
		// parameter is absent, not when its value is null.
		if (map.containsKey(parameter)) {
			value = map.get(parameter);
		} else {
			value = defaults.get(parameter);
		}
		// Defaults go through the same parser as given values, so a default in the wrong form
		// fails like wrong input. The value is parsed again on every call.
		return value == null ? null : parameter.validate(value);
	}

	private String getString(Parameter parameter) throws KeyManagerException {
		return (String) getValue(parameter);
	}

	private DatabaseType getDatabaseType(Parameter parameter) throws KeyManagerException {
		return (DatabaseType) getValue(parameter);
	}

	/**
	 * @return the parsed value given or the default value
	 * @throws KeyManagerException MISSING_PARAMETER if there is neither
	 */
	private Object getRequiredValue(Parameter parameter) throws KeyManagerException {
		Object value = getValue(parameter);
		// Number and flag getters come here, since an int or boolean cannot hold null.
		if (value == null) {
			throw new KeyManagerException(ExceptionReason.MISSING_PARAMETER, parameter.toString());
		}
		return value;
	}

	private int getInt(Parameter parameter) throws KeyManagerException {
		return ((Integer) getRequiredValue(parameter)).intValue();
	}

	private boolean getBoolean(Parameter parameter) throws KeyManagerException {
		return ((Boolean) getRequiredValue(parameter)).booleanValue();
	}

	/** @return -ca: whether a new certificate is a certificate authority */
	public boolean isCA() throws KeyManagerException {
		return getBoolean(Parameter.CA);
	}

	/** @return -db */
	public String getDatabaseName() throws KeyManagerException {
		return getString(Parameter.DatabaseName);
	}

	/** @return -default_cert: whether the new key becomes the default key */
	public boolean isDefaultCert() throws KeyManagerException {
		return getBoolean(Parameter.DefaultCert);
	}

	/** @return -dn */
	public DisplayItemFactory.DNItem getDN() throws KeyManagerException {
		return (DisplayItemFactory.DNItem) getValue(Parameter.DN);
	}

	/** @return -expire, in days */
	public int getExpire() throws KeyManagerException {
		return getInt(Parameter.Expire);
	}

	/** @return -expiry, in days; Integer.MAX_VALUE if the flag was given without a number */
	public int getExpiry() throws KeyManagerException {
		return getInt(Parameter.Expiry);
	}

	/** @return -file */
	public String getFile() throws KeyManagerException {
		return getString(Parameter.File);
	}

	/** @return -format */
	public CertificateWriter.OutputMode getFormat() throws KeyManagerException {
		return (CertificateWriter.OutputMode) getValue(Parameter.Format);
	}

	/** @return -keyalg */
	public String getKeyAlgorithm() throws KeyManagerException {
		return getString(Parameter.KeyAlgorithm);
	}

	/** @return -keyalias */
	public String getKeyAlias() throws KeyManagerException {
		return getString(Parameter.KeyAlias);
	}

	/** @return -keysize: the size of new secret keys */
	public int getKeySize() throws KeyManagerException {
		return getInt(Parameter.KeySize);
	}

	/** @return -label */
	public String getLabel() throws KeyManagerException {
		return getString(Parameter.Label);
	}

	/** @return -labelrange, as given */
	public String getLabelRange() throws KeyManagerException {
		return getString(Parameter.LabelRange);
	}

	/** @return the list filter word */
	public ListFilter getListFilter() throws KeyManagerException {
		return (ListFilter) getValue(Parameter.ListFilter);
	}

	/** @return -new_label */
	public String getNewLabel() throws KeyManagerException {
		return getString(Parameter.NewLabel);
	}

	/** @return -new_pw */
	public String getNewPassword() throws KeyManagerException {
		return getString(Parameter.NewPassword);
	}

	/** @return the first -pw */
	public String getPassword() throws KeyManagerException {
		return getString(Parameter.Password);
	}

	/** @return the second -pw */
	public String getSecondPassword() throws KeyManagerException {
		return getString(Parameter.SecondPassword);
	}

	/** @return -san_dnsname */
	public String getSanDnsName() throws KeyManagerException {
		return getString(Parameter.SanDnsName);
	}

	/** @return -san_emailaddr */
	public String getSanEmailAddress() throws KeyManagerException {
		return getString(Parameter.SanEmailAddress);
	}

	/** @return -san_ipaddr */
	public String getSanIpAddress() throws KeyManagerException {
		return getString(Parameter.SanIpAddress);
	}

	/** @return -sernum */
	public int getSerNum() throws KeyManagerException {
		return getInt(Parameter.SerNum);
	}

	/** @return -sig_alg */
	public SignatureAlgorithms getSigAlg() throws KeyManagerException {
		return (SignatureAlgorithms) getValue(Parameter.SigAlg);
	}

	/** @return -size: the size of new key pairs */
	public int getSize() throws KeyManagerException {
		return getInt(Parameter.Size);
	}

	/** @return -stash */
	public boolean isStash() throws KeyManagerException {
		return getBoolean(Parameter.StashPassword);
	}

	/** @return -target */
	public String getTarget() throws KeyManagerException {
		return getString(Parameter.Target);
	}

	/** @return -target_pw */
	public String getTargetPassword() throws KeyManagerException {
		return getString(Parameter.TargetPassword);
	}

	/** @return -target_type */
	public DatabaseType getTargetType() throws KeyManagerException {
		return getDatabaseType(Parameter.TargetType);
	}

	/** @return -trust: whether a certificate is trusted */
	public boolean isTrust() throws KeyManagerException {
		return getBoolean(Parameter.Trust);
	}

	/** @return -type */
	public DatabaseType getType() throws KeyManagerException {
		return getDatabaseType(Parameter.Type);
	}

	/** @return -x509version */
	public X509Version getX509Version() throws KeyManagerException {
		return (X509Version) getValue(Parameter.X509Version);
	}

	/** @return -label_map */
	public LabelMap getLabelMap() throws KeyManagerException {
		return (LabelMap) getValue(Parameter.LabelMap);
	}

	/** @return -crypto: the PKCS#11 module; "" if the flag was given without one */
	public String getCrypto() throws KeyManagerException {
		return getString(Parameter.Crypto);
	}

	/** @return -tokenlabel */
	public String getTokenLabel() throws KeyManagerException {
		return getString(Parameter.TokenLabel);
	}

	/** @return -relativeSlotNumber */
	public int getRelativeSlotNumber() throws KeyManagerException {
		return getInt(Parameter.RelativeSlotNumber);
	}

	/** @return -secondaryDB */
	public String getSecondaryDb() throws KeyManagerException {
		return getString(Parameter.SecondaryDb);
	}

	/** @return -secondaryDBpw */
	public String getSecondaryDbPassword() throws KeyManagerException {
		return getString(Parameter.SecondaryDbPassword);
	}

	/** @return -old_format */
	public DatabaseType getOldFormat() throws KeyManagerException {
		return getDatabaseType(Parameter.OldFormat);
	}

	/** @return -new_format */
	public DatabaseType getNewFormat() throws KeyManagerException {
		return getDatabaseType(Parameter.NewFormat);
	}

	/** @return -pfx */
	public boolean isPfx() throws KeyManagerException {
		return getBoolean(Parameter.Pfx);
	}

	/** @return -secondaryDbType */
	public DatabaseType getSecondaryDbType() throws KeyManagerException {
		return getDatabaseType(Parameter.SecondaryDbType);
	}

	/** @return -provider_class: the class name, followed by the constructor's arguments */
	public String getProviderClassName() throws KeyManagerException {
		return getString(Parameter.ProviderClass);
	}

	/** @return -eku, as given */
	public String getEKU() throws KeyManagerException {
		return getString(Parameter.EKU);
	}

	/**
	 * The password of the cryptographic token (-crypto): the second -pw when a database is given
	 * as well, since its password is the first -pw; the first -pw otherwise. -db names a database,
	 * and so does -file for -cert -import; for the other commands -file names a certificate,
	 * request or key file.
	 *
	 * @return the password, or null if it was not given
	 */
	public String getCryptoPassword() throws KeyManagerException {
		CommandType type = map.getCommandType();
		boolean fileIsDatabase = type == CommandType.ImportCert || type == CommandType.ImportCertRename;
		// && binds tighter than ||, so the second -pw is used when -db is given, or when -file is
		// given to -cert -import. For example, -crypto with -db and two -pw takes the second.
		if (isParameterPresent(Parameter.DatabaseName) || fileIsDatabase && isParameterPresent(Parameter.File)) {
			return getSecondPassword();
		}
		return getPassword();
	}

	/**
	 * The labels the command works on: those of -labelrange if it is given (see
	 * getLabelRangeBounds()), or else the labels of -label separated by commas, blanks around each
	 * removed.
	 *
	 * @return the labels in order; empty if neither parameter is given
	 */
	public List<String> getLabels() throws KeyManagerException {
		if (!isParameterPresent(Parameter.LabelRange)) {
			return split(getLabel());
		}
		List<String> labels = new ArrayList<String>();
		LabelRange range = getLabelRangeBounds();
		// Both bounds are inclusive, so the list holds last - first + 1 labels: key1-key3 gives
		// key1, key2, key3.
		for (long number = range.first; number <= range.last; number++) {
			labels.add(range.getLabel(number));
		}
		return labels;
	}

	/**
	 * The key purposes of -eku, separated by commas, each a standard name (serverAuth,
	 * clientAuth, codeSigning, emailProtection, timeStamping, OCSPSigning, in any letter case) or
	 * an object identifier such as 1.3.6.1.5.5.7.3.1.
	 *
	 * @return the purposes in order; empty if -eku is not given
	 * @throws KeyManagerException INVALID_PARAMETER_VALUE for a purpose that is neither
	 */
	public Vector<ObjectIdentifier> getExtendedKeyUsage() throws KeyManagerException {
		Vector<ObjectIdentifier> purposes = new Vector<ObjectIdentifier>();
		for (String purpose : split(getEKU())) {
			// Names are looked up ignoring letter case; any other text is taken as an object
			// identifier.
			String oid = KEY_PURPOSES.containsKey(purpose) ? KEY_PURPOSES.get(purpose) : purpose;
			try {
				purposes.add(new ObjectIdentifier(oid));
			} catch (IOException | RuntimeException e) {
				// The error lists the accepted names and keeps the parse failure as its cause.
				KeyManagerException invalid = new KeyManagerException(ExceptionReason.INVALID_PARAMETER_VALUE,
				                                                      purpose,
				                                                      KEY_PURPOSES.keySet().toString());
				invalid.initCause(e);
				invalid.addDetail(Parameter.EKU.toString());
				throw invalid;
			}
		}
		return purposes;
	}

	/**
	 * Reads -labelrange, written as two labels joined by '-' that have the same text before a
	 * number, for example "key1-key20" or "key001-key100": the range holds that text followed by
	 * each number from the first to the last. A number written with leading zeros keeps the
	 * width of the first label in the labels of the range.
	 *
	 * @return the range
	 * @throws KeyManagerException INVALID_PARAMETER_VALUE if the value has another form
	 */
	LabelRange getLabelRangeBounds() throws KeyManagerException {
		String value = getLabelRange();
		// Without -labelrange the value is null and no matcher is made, so this throws
		// INVALID_PARAMETER_VALUE with a null value.
		Matcher matcher = value == null ? null : LabelRange.PATTERN.matcher(value);
		if (matcher != null && matcher.matches()) {
			try {
				// A digit run too long for a long throws NumberFormatException, which is caught
				// below and refused like a bad form.
				long first = Long.parseLong(matcher.group(2));
				long last = Long.parseLong(matcher.group(3));
				// A falling range such as key9-key1 is refused.
				if (first <= last) {
					// The width comes from the first label only. key001-key100 gives width 3 and
					// labels key001 to key100; key1-key010 gives width 0 and labels key1 to key10;
					// key0-key5 gives width 1, which changes nothing.
					int width = matcher.group(2).startsWith("0") ? matcher.group(2).length() : 0; //$NON-NLS-1$
					return new LabelRange(matcher.group(1), first, last, width);
				}
			} catch (NumberFormatException e) {
				// a number too long for a long: refused below
			}
		}
		KeyManagerException invalid = new KeyManagerException(ExceptionReason.INVALID_PARAMETER_VALUE, value, LabelRange.FORM);
		invalid.addDetail(Parameter.LabelRange.toString());
		throw invalid;
	}

	/**
	 * The labels of a -labelrange: a prefix followed by a number from first to last.
	 */
	static final class LabelRange {
		/**
		 * The whole value must match. The prefix is lazy, so it is the shortest text for which the
		 * rest matches, and \1 makes the second label repeat it exactly. "key12-key20" gives
		 * prefix "key" and numbers 12 and 20; "a-b1-a-b5" gives prefix "a-b"; "key1-abc2" does not
		 * match.
		 */
		static final Pattern PATTERN = Pattern.compile("(.*?)(\\d+)-\\1(\\d+)"); //$NON-NLS-1$
		/**
		 * This is shown in the error as the expected form.
		 */
		static final String FORM = "<label>1-<label>9"; //$NON-NLS-1$

		final String prefix;
		final long first;
		final long last;
		final int width;

		LabelRange(String prefix, long first, long last, int width) {
			this.prefix = prefix;
			this.first = first;
			this.last = last;
			this.width = width;
		}

		/**
		 * @return the label of the range for the number
		 */
		String getLabel(long number) {
			StringBuilder digits = new StringBuilder(Long.toString(number));
			// Numbers wider than width are left as they are: width 3 and 1000 give "1000".
			while (digits.length() < width) {
				digits.insert(0, '0');
			}
			return prefix + digits;
		}

		/**
		 * @return true if the label is the prefix followed by a number of the range, whatever
		 *         its leading zeros
		 */
		boolean contains(String label) {
			// A label equal to the prefix has no number and is not in the range.
			if (label == null || !label.startsWith(prefix) || label.length() == prefix.length()) {
				return false;
			}
			String digits = label.substring(prefix.length());
			// Only ASCII digits pass here, because Long.parseLong() also takes a leading '+' or
			// '-', which would let "key+3" match.
			for (int i = 0; i < digits.length(); i++) {
				if (digits.charAt(i) < '0' || digits.charAt(i) > '9') {
					return false;
				}
			}
			try {
				// Leading zeros do not count: with range 1 to 5, key3, key03 and key003 all match,
				// whatever the width.
				long number = Long.parseLong(digits);
				return number >= first && number <= last;
			} catch (NumberFormatException e) {
				return false;
			}
		}
	}
}
