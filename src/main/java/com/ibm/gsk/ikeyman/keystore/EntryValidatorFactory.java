package com.ibm.gsk.ikeyman.keystore;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.error.KeyManagerException.ExceptionReason;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateItem;
import com.ibm.gsk.ikeyman.keystore.entry.Entry;
import com.ibm.gsk.ikeyman.keystore.ext.KeyStoreItem;

/**
 * The checks made on an entry before it is put into a key database.
 */
public class EntryValidatorFactory {
	/**
	 * Not instantiated: only the static factories are used.
	 */
	private EntryValidatorFactory() {
	}

	/**
	 * A check of an entry against a key database.
	 */
	public interface EntryValidator {
		/**
		 * @param entry the entry to put into the database
		 * @param item the database
		 * @throws KeyManagerException if the entry fails the check
		 */
		public void validate(Entry entry, KeyStoreItem<?> item) throws KeyManagerException;
	}

	/**
	 * @return a check that the label of the entry is not in use in the database; labels that
	 *         differ only in letter case count as the same, as most database types treat them
	 */
	public static EntryValidator newDuplicateLabelValidator() {
		return new EntryValidator() {
			@Override
			public void validate(Entry entry, KeyStoreItem<?> item) throws KeyManagerException {
				// Each check walks every alias of the database.
				for (String label : item.getAliases()) {
					// A null entry label never matches, because equalsIgnoreCase(null) is false.
					if (label.equalsIgnoreCase(entry.getLabel())) {
						throw new KeyManagerException(ExceptionReason.DUPLICATE_LABEL, entry.getLabel());
					}
				}
			}
		};
	}

	/**
	 * @return a check that a certificate entry is not in the database already, under any label;
	 *         other entries pass
	 */
	public static EntryValidator newDuplicateCertificateValidator() {
		return new EntryValidator() {
			@Override
			public void validate(Entry entry, KeyStoreItem<?> item) throws KeyManagerException {
				// Other types of entry pass without a check.
				if (entry instanceof CertificateItem) {
					for (CertificateItem stored : item.getEntries(CertificateItem.class)) {
						// Certificate equality compares the encoded forms, so the same certificate
						// matches under any label.
						if (stored.getCertificate().equals(((CertificateItem) entry).getCertificate())) {
							// The label reported is that of the stored copy, which may differ from
							// the new entry's label.
							throw new KeyManagerException(ExceptionReason.DUPLICATE_CERTIFICATE, stored.getLabel());
						}
					}
				}
			}
		};
	}
}
