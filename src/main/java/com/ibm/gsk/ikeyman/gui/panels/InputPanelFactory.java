package com.ibm.gsk.ikeyman.gui.panels;

import com.ibm.gsk.ikeyman.messages.Messages;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The dialogs that ask the user for the data of a new item: each shows an input panel with the
 * buttons OK and Cancel.
 */
public final class InputPanelFactory {
	/**
	 * Not instantiated: only the static members are used.
	 */
	private InputPanelFactory() {
	}

	/**
	 * The kinds of input dialog, each with its title.
	 */
	public enum InputDialogType {
		/** A new self-signed certificate. */
		SelfsignedCertificate("GUI.Title.NewSelfSignedCertificate"), //$NON-NLS-1$
		/** A new certificate request. */
		CertificateRequest("GUI.Title.NewCertificateRequest"); //$NON-NLS-1$

		/**
		 * A key into the messages, not the title text.
		 */
		private final String titleKey;

		private InputDialogType(String titleKey) {
			this.titleKey = titleKey;
		}

		/**
		 * @return the title of the dialog
		 */
		public String getTitle() {
			// The title is looked up on each call, not when the enum is loaded.
			return Messages.getString(titleKey);
		}
	}

	/**
	 * A panel of labelled input components laid out in a grid (the container's layout must be a
	 * GridBagLayout).
	 */
	public abstract static class InputJPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		/**
		 * Adds a component to a grid cell without horizontal weight.
		 *
		 * @see #addComponent(Container, Component, int, int, Insets, int, int, int, double)
		 */
		protected static void addComponent(Container container, Component component, int gridx, int gridy,
				Insets insets, int gridwidth, int anchor, int fill) {
			// With weight 0 the column gets none of the extra width when the dialog grows.
			addComponent(container, component, gridx, gridy, insets, gridwidth, anchor, fill, 0.0);
		}

		/**
		 * Adds a component to a grid cell.
		 *
		 * @param container the container, laid out by a GridBagLayout
		 * @param component the component added
		 * @param gridx the column
		 * @param gridy the row
		 * @param insets the space around the component
		 * @param gridwidth the number of columns the component spans
		 * @param anchor where the component sits in its cell (a GridBagConstraints anchor)
		 * @param fill how the component fills its cell (a GridBagConstraints fill)
		 * @param weightx the share of extra width the column gets
		 */
		protected static void addComponent(Container container, Component component, int gridx, int gridy,
				Insets insets, int gridwidth, int anchor, int fill, double weightx) {
			// Fields not set here keep the GridBagConstraints defaults: gridheight 1, weighty 0
			// and no internal padding.
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = gridx;
			constraints.gridy = gridy;
			constraints.insets = insets;
			constraints.gridwidth = gridwidth;
			constraints.anchor = anchor;
			constraints.fill = fill;
			constraints.weightx = weightx;
			// Only a GridBagLayout honours these constraints, so the container must use one.
			container.add(component, constraints);
		}
	}

	/**
	 * Shows a modal dialog with the panel and the buttons OK and Cancel.
	 *
	 * @param parent the component the dialog is placed over, or null
	 * @param type the kind of dialog, which gives its title
	 * @param panel the panel shown
	 * @return true if the user pressed OK, false if he cancelled or closed the dialog
	 */
	public static boolean showDialog(Component parent, InputDialogType type, InputJPanel panel) {
		// Closing the window returns CLOSED_OPTION, not OK_OPTION, so it counts as a cancel.
		// PLAIN_MESSAGE shows no icon.
		return JOptionPane.showConfirmDialog(parent, panel, type.getTitle(), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
	}
}
