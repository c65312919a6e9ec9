package com.ibm.gsk.ikeyman.keystore.ext;

/**
 * A view that can also show a tree, such as the details of a certificate with the object
 * identifiers of its parts.
 */
public interface TreeDisplayer extends Displayer {
	/**
	 * Shows a tree.
	 *
	 * @param tree the tree
	 */
	public void displayTree(KeymanTree tree);
}
