package com.ibm.gsk.ikeyman.gui.controls;

import com.ibm.gsk.ikeyman.messages.Messages;

import javax.swing.JLabel;

/**
 * A label whose text marks its mnemonic with '&amp;' before the mnemonic character, as
 * Messages.getStringWithMnemonics() gives it ("&amp;&amp;" stands for a plain '&amp;'). The label
 * shows the text without the marks and underlines the mnemonic; with setLabelFor() the mnemonic
 * moves the focus to the labelled component.
 */
public class MnemonicLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	/**
	 * @param textWithMnemonic the text, with the mnemonic marked; a text without a mark gets no
	 *        mnemonic
	 */
	public MnemonicLabel(String textWithMnemonic) {
		// The marks are only taken out, so the text is never longer than the input.
		StringBuilder text = new StringBuilder(textWithMnemonic.length());
		int mnemonicIndex = Messages.removeMnemonicMarkers(textWithMnemonic, text);
		setText(text.toString());
		// A negative index means the text had no mark, and the label gets no mnemonic.
		if (mnemonicIndex >= 0) {
			setDisplayedMnemonic(text.charAt(mnemonicIndex));
			// This must follow setDisplayedMnemonic, which underlines the first matching
			// character. For "Ban&ana" it would underline index 1 instead of the marked index 3.
			setDisplayedMnemonicIndex(mnemonicIndex);
		}
	}
}
