package com.ibm.gsk.ikeyman.command;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;

/**
 * Checks that tell whether a database type can be used in the running program. Each check looks
 * at the installed security providers when it is called, so a provider added later is seen.
 */
public final class SupportCheckerFactory {
	private SupportCheckerFactory() {
	}

	/**
	 * Tells whether something is available.
	 */
	public interface SupportChecker {
		/**
		 * @return true if it can be used now
		 */
		boolean isSupported();
	}

	/**
	 * @param value the answer
	 * @return a checker that always gives the answer
	 */
	public static SupportChecker newConstantChecker(final boolean value) {
		return new SupportChecker() {
			@Override
			public boolean isSupported() {
				return value;
			}
		};
	}

	/**
	 * @param keyStoreType a KeyStore type, for example "JKS"
	 * @return a checker that answers true if an installed provider offers the KeyStore type
	 */
	public static SupportChecker newKeyStoreSupportChecker(final String keyStoreType) {
		return new SupportChecker() {
			@Override
			public boolean isSupported() {
				try {
					KeyStore.getInstance(keyStoreType);
					return true;
				} catch (KeyStoreException e) {
					return false;
				}
			}
		};
	}

	/**
	 * @param providerName the name of a security provider
	 * @return a checker that answers true if the provider is installed
	 */
	public static SupportChecker newProviderChecker(final String providerName) {
		return new SupportChecker() {
			@Override
			public boolean isSupported() {
				return Security.getProvider(providerName) != null;
			}
		};
	}
}
