package com.ibm.gsk.ikeyman.event;

import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.DatabaseDescriptor;
import com.ibm.gsk.ikeyman.keystore.ext.KeyStoreItem;

/**
 * Receives the changes that commands make, so that a view (for example the graphical interface)
 * can follow them. The command line passes a listener that ignores them or none at all.
 */
public interface KeyManagerEventListener {
	/**
	 * A key database was opened or created.
	 *
	 * @param item the database
	 */
	void databaseOpened(KeyStoreItem<?> item);

	/**
	 * The content or the password of an open key database changed.
	 *
	 * @param item the database
	 */
	void databaseChanged(KeyStoreItem<?> item);

	/**
	 * A key database was closed.
	 *
	 * @param descriptor the description of the database that was closed
	 */
	void databaseClosed(DatabaseDescriptor descriptor);

	/**
	 * A security provider was added to the running program.
	 *
	 * @param providerName the name of the provider
	 */
	void providerAdded(String providerName);
}
