/*
 * Shows a modal dialog that asks for a number and whether it counts table columns or rows, then
 * returns the answers through getters. The constructor builds the dialog and ends with
 * setVisible(true), which blocks until OK, Cancel or Escape calls dispose(). Only after that does
 * it copy the radio choice and the parsed number into the fields, so the getters are meaningful
 * once the constructor has returned. The fields are filled whichever way the dialog closed, so
 * callers should check getConfirmed before using the other two values.
 */
package com.lorvoria.editlive.java2.editor.table2;

import com.lorvoria.editlive.common.DigitsOnlyDocument;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class  TableSizeDialog extends JDialog {
    /**
     * Stays 0 when the field text cannot be parsed as an int.
     */
    private int count = 0;
    private boolean byColumns = true;
    /**
     * Only the OK button sets this to true, while Cancel and Escape share cancelListener and set
     * it to false.
     */
    private boolean confirmed = false;

    private JRadioButton  columnsButton;
    private JRadioButton rowsButton;
    private JLabel hintLabel;

    private ActionListener  cancelListener = new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
            confirmed = false;
            dispose();
        }
    };

    /**
     * Swaps the hint text whenever either radio button is clicked, so the label always matches the
     * selected mode.
     */
    private ActionListener radioListener = new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
            if (columnsButton.isSelected()) {
                hintLabel.setText(Languages.getString(118));
            } else {
                hintLabel.setText(Languages.getString(119));
            }
        }
    };


    /**
     * Each constructor returns only after the user closes the dialog, because buildLayout shows it
     * modally.
     */
    public TableSizeDialog(Dialog owner) {
        super(owner);
        buildLayout();
    }

    public TableSizeDialog(Frame owner) {
        super(owner);
        buildLayout();
    }

    private void buildLayout() {
        UIUtils.registerEscape(this, cancelListener);
        setModal(true);
        setResizable(false);
        setTitle(Languages.getString(297));
        columnsButton = new JRadioButton(Languages.getString(301));
        columnsButton.setName("radioColumns");
        columnsButton.addActionListener(radioListener);
        rowsButton = new JRadioButton(Languages.getString(302));
        rowsButton.setName("radioRows");
        rowsButton.addActionListener(radioListener);
        ButtonGroup radioGroup = new ButtonGroup();
        radioGroup.add(columnsButton);
        radioGroup.add(rowsButton);
        // Columns is the starting choice, which matches the hint text that the label is left
        // holding below.
        columnsButton.setSelected(true);
        // size the label to fit the longer of its two texts
        hintLabel = new JLabel(Languages.getString(119));
        Dimension secondPrefSize = hintLabel.getPreferredSize();
        hintLabel.setText(Languages.getString(118));
        Dimension firstPrefSize = hintLabel.getPreferredSize();
        Dimension prefSize = UIUtils.getMaxDimension(secondPrefSize, firstPrefSize);
        // Fixing the preferred size lets radioListener switch texts without the label needing more
        // room than the dialog was packed with.
        hintLabel.setPreferredSize(prefSize);

        JTextField numberField = new JTextField(5);
        numberField.setName("txtNumber");
        numberField.setDocument(new DigitsOnlyDocument());
        // Starts at 2, so pressing OK at once yields a count of 2.
        numberField.setText("2");
        JSeparator separator = new JSeparator();
        JButton okButton = new JButton(Languages.getString(200));
        okButton.setName("btnOk");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                confirmed = true;
                dispose();
            }
        });
        JButton cancelButton = new JButton(Languages.getString(29));
        cancelButton.setName("btnCancel");
        cancelButton.addActionListener(cancelListener);
        UIUtils.setButtonPrefSize(cancelButton, okButton);
        JPanel buttons = new JPanel();
        buttons.setName("buttons");
        String vmName = System.getProperty("java.vm.vendor").toLowerCase();
        // On VMs whose vendor contains "apple", Cancel is placed before OK, and on all others OK
        // comes first.
        if (vmName.indexOf("apple") >= 0) {
            buttons.add(cancelButton);
            buttons.add(okButton);
        } else {
            buttons.add(okButton);
            buttons.add(cancelButton);
        }
        okButton.setDefaultCapable(true);
        // Pressing Enter while the dialog has focus triggers OK.
        getRootPane().setDefaultButton(okButton);

        // GridBagLayout keeps a copy of the constraints for each add, so later changes to cons
        // apply only to components added afterwards, and reordering the adds changes the insets
        // each one gets.
        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints cons = new GridBagConstraints();
        cons.gridwidth = GridBagConstraints.REMAINDER;
        cons.weightx = 1;
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.insets.top = 14;
        cons.insets.left = 20;  cons.insets.right = 20;
        getContentPane().add(columnsButton, cons);
        cons.insets.top = 6;
        getContentPane().add(rowsButton, cons);
        // RELATIVE makes the hint label the last-but-one cell in its row, so the number field,
        // added with REMAINDER, sits beside it.
        cons.gridwidth = GridBagConstraints.RELATIVE;
        cons.insets.top = 14;   cons.insets.right = 0;
        getContentPane().add(hintLabel, cons);
        cons.gridwidth = GridBagConstraints.REMAINDER;
        cons.weightx = 0;
        cons.fill = GridBagConstraints.NONE;
        cons.insets.left = 0;   cons.insets.right = 20;
        getContentPane().add(numberField, cons);
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.insets.left = 20;  cons.insets.bottom = 14;
        getContentPane().add(separator, cons);
        cons.gridheight = GridBagConstraints.REMAINDER;
        cons.weightx = 1;
        cons.anchor = GridBagConstraints.EAST;
        cons.fill = GridBagConstraints.NONE;
        cons.insets.top = 0;    cons.insets.bottom = 14;
        getContentPane().add(buttons, cons);

        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = getSize();
        // Don't center window larger than screen
        if (size.height > screenSize.height)
            size.height = screenSize.height;
        if (size.width > screenSize.width)
            size.width = screenSize.width;
        // A 300 by 200 dialog on a 1024 by 768 screen lands at ((1024-300)/2, (768-200)/2) = (362,
        // 284).
        setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
        // Blocks here until one of the listeners calls dispose().
        setVisible(true);
        byColumns = columnsButton.isSelected();
        try {
            // Empty text or digits beyond the int range throw NumberFormatException, which the
            // catch turns into 0.
            count = Integer.parseInt(numberField.getText());
        } catch (NumberFormatException nfEx) {
            count = 0;
        }
    }

    public int   getCount() {
        return this.count;
    }

    public boolean  getByColumns() { return this.byColumns; }

    /**
     * True only when the dialog was closed with the OK button.
     */
    public boolean  getConfirmed() { return this.confirmed; }
}
