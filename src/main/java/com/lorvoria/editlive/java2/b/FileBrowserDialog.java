/*
 * Modal dialog that wraps a FileChooserPanel and reports the path picked in it. The constructor
 * chooses HTML filters in open mode or empty ones in save mode, builds the panel, then lays it out
 * above optional URL and name fields and a row of OK and Cancel buttons. OK, Enter or any action
 * event from the chooser sets the accepted flag and disposes the dialog; Cancel or Escape clears
 * the flag. Callers add link targets, call show, then read getResult, which is null unless the
 * dialog was accepted.
 */
package com.lorvoria.editlive.java2.b;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.common.pool.ThreadPool;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FileBrowserDialog extends JDialog {

	private FileChooserPanel chooser;
	/**
	 * Written only by the two button listeners, and read by getResult after the modal show has
	 * returned.
	 */
	private boolean accepted = false;
	private boolean openMode = true;
	private JTextField urlField;
	private JTextField nameField;

	/**
	 * Static arrays shared by every open-mode dialog and passed to the panel as they are.
	 */
	private static final String[] htmlMimeTypes = new String[] {"text/html"};
	private static final String[] htmlExtensions = new String[] {"html", "htm", "xml"};

	public FileBrowserDialog(
		Frame parent,
		ThreadPool threadPool,
		boolean openMode)
	{
		super(parent, openMode ? Languages.getString(1021) : Languages.getString(1022), true);
		this.openMode = openMode;

		org.apache.b.a.g.a = EditorCommandHandler.getHttpClient();

		String[] mimeTypes, extensions;

		if (this.openMode) {
			mimeTypes = htmlMimeTypes;
			extensions = htmlExtensions;
		} else {
			mimeTypes = new String[0];
			extensions = new String[0];
		}

		// The final flag is true only in save mode, so it always agrees with the empty filter
		// arrays chosen above.
		chooser = new FileChooserPanel(
			threadPool, "", mimeTypes, extensions,
			null, null, !openMode);

		buildLayout();
	}

	private void buildLayout() {

		Dimension d = chooser.getPreferredSize();
		// Adds 200 pixels to the panel's natural height before the dialog is packed, so pack sizes
		// the dialog around the taller panel.
		chooser.setPreferredSize(new Dimension(
			(int)d.getWidth(),
			(int)d.getHeight() + 200));

		String okLabel;

		if (openMode) {
			okLabel = Languages.getString(1097);
		} else {
			okLabel = Languages.getString(218);
		}

		JButton ok = new JButton(okLabel);
		JButton cancel = new JButton(Languages.getString(29));

		UIUtils.setButtonPrefSize(ok, cancel);

		// Shared by the OK button and the chooser, so an action event fired by the panel accepts
		// the dialog exactly as OK does.
		ActionListener a1 = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				accepted = true;
				dispose();
			}
		};

		ok.addActionListener(a1);
		chooser.addActionListener(a1);

		ActionListener a2 = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				accepted = false;
				dispose();
			}
		};

		cancel.addActionListener(a2);
		UIUtils.registerEscape(this, a2);

		JButton button1, button2;

		// On the MRJ runtime Cancel is added first and OK second, which swaps the order in which
		// the two buttons appear.
		if (EditorCommandHandler.isMrjRuntime) {
			button1 = cancel;
			button2 = ok;
		} else {
			button1 = ok;
			button2 = cancel;
		}

		GridBagConstraints c;
		getContentPane().setLayout(new GridBagLayout());
		c = new GridBagConstraints();

		// REMAINDER gives the chooser a whole row of its own; the later components reuse this same
		// constraints object, so every field changed below carries over to them.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets.top = 20;
		c.insets.left = 20;
		c.insets.bottom = 0;
		c.insets.right = 20;

		getContentPane().add(chooser, c);

		if (!openMode) {
			JLabel urlLabel = new JLabel(Languages.getString(1111));
			urlField = new JTextField();
			JLabel nameLabel = new JLabel(Languages.getString(1112));
			nameField = new JTextField();

			// Each label takes one cell and its text field fills the rest of the row. Fill is
			// reset to NONE so that the labels do not stretch.
			c.gridwidth = 1;
			c.insets.top = 0;
			getContentPane().add(urlLabel, c);

			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = GridBagConstraints.REMAINDER;
			getContentPane().add(urlField, c);

			c.gridwidth = 1;
			c.fill = GridBagConstraints.NONE;
			getContentPane().add(nameLabel, c);

			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = GridBagConstraints.REMAINDER;
			getContentPane().add(nameField, c);
		}

		JPanel controls = new JPanel();
		controls.add(button1);
		controls.add(button2);

		// The button panel takes the last row and, with weightx 1, is pushed to the east edge.
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		c.anchor = GridBagConstraints.EAST;
		c.insets.top = 4;
		c.insets.bottom = 20;
		c.insets.right = 20;
		getContentPane().add(controls, c);

		ok.setDefaultCapable(true);
		getRootPane().setDefaultButton(ok);
		// Packing comes first so that the dialog has its final size when positionDialog places it.
		pack();

		UIUtils.positionDialog(this);

	}

	/**
	 * Adds a server to browse; the first one added is shown.
	 */
	public void addLinkTarget(LinkTarget t) {
		chooser.addLinkTarget(t);
	}

	public void setSelection(LinkTarget t) {
		chooser.setSelection(t);
	}

	/**
	 * The chooser is refreshed before super.show, because show on a modal dialog blocks until the
	 * dialog is disposed.
	 */
	public void show() {
		chooser.refresh();
		super.show();
	}

	/**
	 * Only valid when the dialog was built in save mode, because urlField is created only in that
	 * branch of buildLayout.
	 */
	public String getUrlText() {
		return urlField.getText();
	}

	/**
	 * Same precondition as getUrlText: nameField exists only in save mode.
	 */
	public String getNameText() {
		return nameField.getText();
	}

	public LinkTarget getSelection() {
		return chooser.getSelection();
	}

	/**
	 * Returns null after Cancel, after Escape, or when the dialog is closed without OK, because
	 * accepted starts out false.
	 */
	public String getResult() {
		if (accepted) {
			return chooser.getSelectedPath();
		} else {
			return null;
		}
	}

}
