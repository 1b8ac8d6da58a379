package com.lorvoria.editlive.java2.editor.image;

import com.lorvoria.editlive.common.ImageFileFilter;
import com.lorvoria.editlive.common.ImagePreviewPanel;

import java.awt.Component;

import javax.swing.JFileChooser;

/**
 * Lets the user pick an image file on the local disk, with a thumbnail of the selected file beside
 * the list.
 */
public class LocalImageChooser {

	private Component parent;

	public LocalImageChooser(Component parent) {
		this.parent = parent;
	}

	/**
	 * Returns the absolute path of the chosen file, or "" when the chooser is cancelled.
	 */
	public String chooseImagePath() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new ImageFileFilter());
		chooser.setAccessory(new ImagePreviewPanel(chooser));

		if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION
			&& chooser.getSelectedFile() != null)
		{
			return chooser.getSelectedFile().getAbsolutePath();
		}
		return "";
	}

}
