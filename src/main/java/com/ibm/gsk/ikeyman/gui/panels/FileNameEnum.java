package com.ibm.gsk.ikeyman.gui.panels;

/**
 * A kind of file that a file chooser offers: its default extension and file
 * name, and whether the chooser starts in the last folder opened.
 */
public interface FileNameEnum {

	/**
	 * @return the extension of such files, with its dot
	 */
	public String getDefaultExtension();

	/**
	 * @return the name a new file of this kind gets
	 */
	public String getDefaultFileName();

	/**
	 * @return whether the chooser opens in the last folder used
	 */
	public boolean useLastOpenedLocation();
}
