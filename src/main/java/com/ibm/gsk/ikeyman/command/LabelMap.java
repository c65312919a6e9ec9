package com.ibm.gsk.ikeyman.command;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The labels of the entries an import or add takes, each with the label the entry gets in the
 * target. The old labels keep the order in which they were given.
 */
public class LabelMap {
	/**
	 * A repeated old label keeps its first position and takes the last new label given for it.
	 */
	private final Map<String, String> labels = new LinkedHashMap<String, String>();

	/**
	 * A map of one label.
	 *
	 * @param oldLabel the label of the entry in the source
	 * @param newLabel the label the entry gets
	 */
	public LabelMap(String oldLabel, String newLabel) {
		labels.put(oldLabel, newLabel);
	}

	/**
	 * A map that keeps each label unchanged.
	 *
	 * @param oldLabels the labels of the entries in the source
	 */
	public LabelMap(Collection<String> oldLabels) {
		for (String label : oldLabels) {
			// Duplicate labels collapse into one entry, keeping the position of the first.
			labels.put(label, label);
		}
	}

	/**
	 * @return the labels of the entries in the source, in the order given
	 */
	public Collection<String> getOldLabels() {
		// The key set is a view backed by the map; removing from it removes the mapping.
		return labels.keySet();
	}

	/**
	 * @param oldLabel a label returned by getOldLabels()
	 * @return the label the entry gets, or null if oldLabel is not in the map
	 */
	public String getNewLabel(String oldLabel) {
		return labels.get(oldLabel);
	}

	@Override
	public String toString() {
		return labels.toString();
	}
}
