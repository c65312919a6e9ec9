package com.ibm.gsk.ikeyman.keystore.ext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A tree of named values, for example the details of a certificate: a list of top-level nodes,
 * each of which may have children.
 */
public class KeymanTree {
	private final List<KeymanTreeNode> nodes;

	/**
	 * @param nodes the top-level nodes, in the order they are shown
	 */
	public KeymanTree(Collection<KeymanTreeNode> nodes) {
		// The nodes are copied, so later changes to the caller's collection do not show here. The
		// nodes themselves can still gain children.
		this.nodes = Collections.unmodifiableList(new ArrayList<KeymanTreeNode>(nodes));
	}

	/**
	 * @return the top-level nodes, in the order they are shown
	 */
	public List<KeymanTreeNode> getNodes() {
		return nodes;
	}

	/**
	 * @param name the name of the node
	 * @return a node without a value, to which children can be added
	 */
	public static KeymanTreeNode newNode(String name) {
		// With a null value, toString gives the name alone.
		return new KeymanTreeNodeImpl(name, null);
	}

	/**
	 * @param name the name of the node
	 * @param value its value
	 * @return a node with a value
	 */
	public static KeymanTreeNode newNode(String name, String value) {
		return new KeymanTreeNodeImpl(name, value);
	}

	/**
	 * A node of a tree: a name, an optional value and the child nodes.
	 */
	public interface KeymanTreeNode {
		/**
		 * @return the name
		 */
		public String getName();

		/**
		 * @return the value, or null if the node has none
		 */
		public String getValue();

		/**
		 * @return the children, in the order they were added
		 */
		public List<KeymanTreeNode> getChildren();

		/**
		 * Adds a child after the existing ones.
		 *
		 * @param child the node to add
		 */
		public void addChild(KeymanTreeNode child);
	}

	private static class KeymanTreeNodeImpl implements KeymanTreeNode {
		private final String name;
		private final String value;
		private final List<KeymanTreeNode> children = new ArrayList<KeymanTreeNode>();

		public KeymanTreeNodeImpl(String name, String value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getValue() {
			return value;
		}

		@Override
		public List<KeymanTreeNode> getChildren() {
			// This is a read-only view, not a copy: a list obtained earlier also shows children
			// added later.
			return Collections.unmodifiableList(children);
		}

		@Override
		public void addChild(KeymanTreeNode child) {
			children.add(child);
		}

		/**
		 * The text a tree view shows for the node: "name: value", or the name alone.
		 */
		@Override
		public String toString() {
			// For example, name "Version" with value "3" gives "Version: 3". An empty value still
			// gives "Version: ".
			return value == null ? name : name + ": " + value; //$NON-NLS-1$
		}
	}
}
