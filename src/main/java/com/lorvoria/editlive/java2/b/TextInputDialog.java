/*
 * Modal dialog that asks for one line of text. OK, or Enter through the default button, sets the
 * confirmed flag and disposes the dialog; Cancel or Escape clears the flag and disposes it. After
 * the modal show returns, getEnteredText reports the typed text only if the dialog was confirmed.
 */
package com.lorvoria.editlive.java2.b;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.languages.Languages;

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

public class TextInputDialog extends JDialog {

	/**
	 * Starts false, so closing the window by other means also counts as not confirmed.
	 */
	private boolean confirmed = false;
	private JTextField nameField;

	public TextInputDialog(Frame parent) {
		super(parent, Languages.getString(1022), true);
		buildLayout();
	}

	private void buildLayout() {

		JButton ok = new JButton(Languages.getString(218));
		JButton cancel = new JButton(Languages.getString(29));

		UIUtils.setButtonPrefSize(ok, cancel);

		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirmed = true;
				dispose();
			}
		});

		ActionListener a = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirmed = false;
				dispose();
			}
		};

		cancel.addActionListener(a);
		UIUtils.registerEscape(this, a);

		JButton button1, button2;

		// On the MRJ runtime Cancel is added before OK, which reverses the order of the buttons.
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

		JLabel nameLabel = new JLabel(Languages.getString(1112));
		nameField = new JTextField();

		/*** Layout ***/

		c.gridwidth = 1;
		// The label sits in one cell with a small gap on its right; the same constraints object is
		// then reused for the field and the buttons.
		c.insets.top = 4;
		c.insets.left = 5;
		c.insets.right = 1;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		getContentPane().add(nameLabel, c);

		// The text field fills the rest of the first row horizontally.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets.left = 1;
		c.insets.right = 5;
		c.gridwidth = GridBagConstraints.REMAINDER;
		getContentPane().add(nameField, c);

		JPanel controls = new JPanel();
		controls.add(button1);
		controls.add(button2);

		// The button panel takes the final row and, with weightx 1, is anchored to the east edge.
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		c.anchor = GridBagConstraints.EAST;
		c.insets.top = 4;
		c.insets.left = 20;
		c.insets.bottom = 4;
		c.insets.right = 20;
		getContentPane().add(controls, c);

		ok.setDefaultCapable(true);
		// Makes Enter in the text field act as OK.
		getRootPane().setDefaultButton(ok);
		// Packing comes before positionDialog, so the dialog has its final size when it is placed.
		pack();

		UIUtils.positionDialog(this);

	}

	/**
	 * Returns null unless OK was used, so null is how callers detect a cancel.
	 */
	public String getEnteredText() {
		if (confirmed) {
			return nameField.getText();
		} else {
			return null;
		}
	}

}
