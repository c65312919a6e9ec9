package com.ibm.gsk.ikeyman.command.cli;

import com.ibm.gsk.ikeyman.error.KeyManagerException;
import com.ibm.gsk.ikeyman.keystore.ext.Displayable;
import com.ibm.gsk.ikeyman.keystore.ext.KeymanTree;
import com.ibm.gsk.ikeyman.keystore.ext.KeymanTree.KeymanTreeNode;
import com.ibm.gsk.ikeyman.keystore.ext.TreeDisplayer;

import java.io.PrintStream;

/**
 * The view of the command line: it writes the results of the commands to standard output.
 * Titles are not shown. Details and trees are written one node a line, "name: value", each child
 * indented under its parent.
 */
public class ConsoleDisplayer implements TreeDisplayer {
	private static final String INDENT = "  "; //$NON-NLS-1$

	private final PrintStream out;

	/**
	 * Creates a view that writes to standard output.
	 */
	public ConsoleDisplayer() {
		this.out = System.out;
	}

	@Override
	public void showMessage(String message) {
		out.println(message);
		out.flush();
	}

	/**
	 * Shows the message alone: the console has no titles.
	 */
	@Override
	public void showMessage(String message, String title) {
		showMessage(message);
	}

	/**
	 * Shows the details of the item as its tree.
	 */
	@Override
	public void displayDetails(Displayable item) throws KeyManagerException {
		displayTree(item.toTree());
	}

	@Override
	public void displayTree(KeymanTree tree) {
		StringBuilder text = new StringBuilder();
		for (KeymanTreeNode node : tree.getNodes()) {
			appendNode(text, node, ""); //$NON-NLS-1$
		}
		out.print(text);
		out.flush();
	}

	/**
	 * Appends a node and, below it, its children one level further in. The lines of a value that
	 * has several are all indented like the node's first line, plus one level.
	 */
	private static void appendNode(StringBuilder text, KeymanTreeNode node, String indent) {
		text.append(indent).append(node.getName());
		String value = node.getValue();
		if (value != null) {
			String[] lines = value.split("\r?\n", -1); //$NON-NLS-1$
			text.append(": ").append(lines[0]); //$NON-NLS-1$
			for (int i = 1; i < lines.length; i++) {
				text.append(System.lineSeparator()).append(indent).append(INDENT).append(lines[i]);
			}
		}
		text.append(System.lineSeparator());
		for (KeymanTreeNode child : node.getChildren()) {
			appendNode(text, child, indent + INDENT);
		}
	}
}
