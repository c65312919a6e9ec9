package com.ibm.gsk.ikeyman.command;

import com.ibm.gsk.ikeyman.error.CancelledException;
import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.keystore.KeyStoreItemFactory;
import com.ibm.gsk.ikeyman.keystore.ext.DatabaseDescriptorFactory.DatabaseDescriptor;
import com.ibm.gsk.ikeyman.keystore.ext.KeyStoreItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The databases opened so far in one run of the tool. A command opens a database through the
 * loader it is invoked with; a database that is already open is found by its descriptor (two
 * descriptors of the same file are equal) and not opened, or its password asked for, again. The
 * caller creates one loader for a run, passes it to every command it invokes, and closes it at
 * the end.
 */
public class KeyStoreItemLoader {
	/**
	 * LinkedHashMap keeps the order of opening, so closeAll() closes databases in that order.
	 * Lookup relies on the descriptors' equals and hashCode.
	 */
	private final Map<DatabaseDescriptor, KeyStoreItem<?>> items = new LinkedHashMap<DatabaseDescriptor, KeyStoreItem<?>>();

	/**
	 * @param descriptor the database
	 * @return the open database, opened now if it was not open yet
	 * @throws KeyManagerException if the database cannot be opened
	 * @throws CancelledException if the user cancels the password prompt
	 */
	public KeyStoreItem<?> getKeyStoreItem(DatabaseDescriptor descriptor) throws KeyManagerException, CancelledException {
		KeyStoreItem<?> item = items.get(descriptor);
		// A failed open stores nothing, so the next call tries again and may ask for the password
		// again.
		if (item == null) {
			item = KeyStoreItemFactory.openKeyStore(descriptor);
			items.put(descriptor, item);
		}
		return item;
	}

	/**
	 * Closes the database if it is open; nothing happens otherwise.
	 *
	 * @param descriptor the database
	 * @throws KeyManagerException if the database cannot be closed; it is forgotten anyway
	 */
	public void closeKeyStoreItem(DatabaseDescriptor descriptor) throws KeyManagerException {
		// Removed before closing, so a database that fails to close is forgotten and closeAll()
		// does not close it again.
		KeyStoreItem<?> item = items.remove(descriptor);
		if (item != null) {
			item.close();
		}
	}

	/**
	 * Closes every open database, for the end of a run. All are closed even if one fails.
	 *
	 * @throws KeyManagerException the first failure to close a database
	 */
	public void closeAll() throws KeyManagerException {
		// A copy is taken and the map cleared first, so the loader is empty even when a close
		// throws.
		List<KeyStoreItem<?>> open = new ArrayList<KeyStoreItem<?>>(items.values());
		items.clear();
		KeyManagerException failure = null;
		for (KeyStoreItem<?> item : open) {
			try {
				item.close();
			} catch (KeyManagerException e) {
				// Later failures are dropped; only the first is thrown, after every database has
				// been tried.
				if (failure == null) {
					failure = e;
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}
}
