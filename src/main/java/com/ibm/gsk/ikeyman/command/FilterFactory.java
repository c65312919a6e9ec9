package com.ibm.gsk.ikeyman.command;

import com.ibm.gsk.ikeyman.command.Constants.ListFilter;
import com.ibm.gsk.ikeyman.command.Constants.Parameter;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateItem;
import com.ibm.gsk.ikeyman.keystore.entry.CertificateKeyItem;
import com.ibm.gsk.ikeyman.keystore.entry.Entry;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Filters that select the values of a collection that pass a set of tests.
 */
public final class FilterFactory {
	private FilterFactory() {
	}

	/**
	 * A test of one value.
	 *
	 * @param <T> the type of the values tested
	 */
	public interface FilterTest<T> {
		/**
		 * @param value the value to test
		 * @return true if the value passes
		 */
		boolean test(T value);
	}

	/**
	 * Selects values from a collection.
	 *
	 * @param <T> the type of the values selected
	 */
	public interface Filter<T> {
		/**
		 * @param values the values to select from; the collection is not changed
		 * @return a new collection of the values that pass, in their order
		 */
		Collection<T> filter(Collection<? extends T> values);
	}

	/**
	 * @param tests the tests; none lets every value pass
	 * @return a filter that keeps the values that pass all the tests
	 */
	@SafeVarargs
	public static <T> Filter<T> getFilter(FilterTest<? super T>... tests) {
		// Arrays.asList wraps the array without copying it, so later changes to the array passed
		// in change the tests. An empty array gives a filter that keeps every value.
		return new TestFilter<T>(Arrays.asList(tests));
	}

	/**
	 * The filter of the certificates that -cert -list shows. The list filter word (or the
	 * command's default) selects the kind:
	 * <ul>
	 * <li>all: every certificate;</li>
	 * <li>personal: the certificates that have their private key;</li>
	 * <li>ca: the certificates without a private key that belong to a certificate authority
	 * (basic constraints allow a CA, or the certificate is self-signed);</li>
	 * <li>site: the other certificates without a private key;</li>
	 * <li>secret: none, since a secret key is not a certificate.</li>
	 * </ul>
	 * With -expiry, only the certificates that are no longer valid that many days from now are
	 * kept; -expiry without a number keeps all.
	 *
	 * @param params the command's parameters
	 * @throws KeyManagerException if the list filter or -expiry has a wrong value
	 */
	public static Filter<CertificateItem> getCertificateFilter(CommandParameters params) throws KeyManagerException {
		List<FilterTest<? super CertificateItem>> tests = new ArrayList<FilterTest<? super CertificateItem>>();
		ListFilter kind = params.getListFilter();
		// With no list filter, no kind test is added and certificates of every kind pass.
		if (kind != null) {
			tests.add(new CertificateKindTest(kind));
		}
		// Only the presence of -expiry decides whether the test is added; the day count comes from
		// getExpiry().
		if (params.isParameterPresent(Parameter.Expiry)) {
			tests.add(new ExpiryTest(params.getExpiry()));
		}
		return new TestFilter<CertificateItem>(tests);
	}

	/**
	 * The filter of the entries whose labels belong to the -labelrange (see
	 * CommandParameters.getLabels()).
	 *
	 * @param params the command's parameters
	 * @throws KeyManagerException if -labelrange is missing or has a wrong form
	 */
	public static Filter<Entry> getAliasRangeFilter(CommandParameters params) throws KeyManagerException {
		CommandParameters.LabelRange range = params.getLabelRangeBounds();
		// The range is read once, here, so a missing or malformed -labelrange fails when the
		// filter is built rather than when it runs.
		return getFilter((Entry value) -> range.contains(value.getLabel()));
	}

	private static class TestFilter<T> implements Filter<T> {
		private final List<FilterTest<? super T>> tests;

		TestFilter(List<FilterTest<? super T>> tests) {
			this.tests = tests;
		}

		@Override
		public Collection<T> filter(Collection<? extends T> values) {
			// A new list is filled, so the input is never changed and the values keep their order.
			Collection<T> result = new ArrayList<T>();
			for (T value : values) {
				if (passes(value)) {
					result.add(value);
				}
			}
			return result;
		}

		private boolean passes(T value) {
			// Stops at the first failing test, so later tests never see that value.
			for (FilterTest<? super T> test : tests) {
				if (!test.test(value)) {
					return false;
				}
			}
			return true;
		}
	}

	private static class CertificateKindTest implements FilterTest<CertificateItem> {
		private final ListFilter kind;

		CertificateKindTest(ListFilter kind) {
			this.kind = kind;
		}

		@Override
		public boolean test(CertificateItem item) {
			// Any CertificateKeyItem counts as personal, whatever certificate it holds.
			boolean personal = CertificateKeyItem.class.isInstance(item);
			switch (kind) {
			case All:
				return true;
			case Personal:
				return personal;
			case CA:
				return !personal && isAuthority(item.getCertificate());
			case Site:
				return !personal && !isAuthority(item.getCertificate());
			// Secret, and any kind added later without a case here, keeps no certificate.
			case Secret:
			default:
				return false;
			}
		}

		private static boolean isAuthority(Certificate certificate) {
			// A certificate that is not X.509 never counts as an authority, so under site it is
			// listed.
			if (!(certificate instanceof X509Certificate)) {
				return false;
			}
			X509Certificate x509 = (X509Certificate) certificate;
			// getBasicConstraints() is -1 unless the certificate allows a CA. Self-signed here
			// means only that subject and issuer are equal; the signature is not checked.
			return x509.getBasicConstraints() != -1 || x509.getSubjectX500Principal().equals(x509.getIssuerX500Principal());
		}
	}

	private static class ExpiryTest implements FilterTest<CertificateItem> {
		private final int days;

		ExpiryTest(int days) {
			this.days = days;
		}

		@Override
		public boolean test(CertificateItem item) {
			// Keeps the certificates that fail the check, that is, those no longer valid days from
			// now.
			return !item.getValidity().checkValidity(days);
		}
	}
}
