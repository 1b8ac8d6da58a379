/*
 * A modal dialog for editing an HTML table's attributes. The constructor builds the form, then
 * fills it from a Hashtable of attribute strings. OK sets the result to 0, and Cancel, Escape or
 * closing the window leaves it at 2. A caller then reads getResult and, when it wants the edits,
 * calls collectAttributes, which writes them back into that same Hashtable. The width and height
 * flags follow their checkboxes through toggleWidth and toggleHeight, and colorChanged tracks the
 * colour list and adds picked custom colours to it.
 */
package com.lorvoria.editlive.java2.editor.table2;

import com.lorvoria.editlive.common.DigitsOnlyDocument;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.java2.editor.color.ColorCellRenderer;
import com.lorvoria.editlive.java2.editor.color.ColorChooserDialog;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class TablePropertiesDialog extends JDialog {
    /**
     * Mirrors specifyWidthBox. toggleWidth flips this flag rather than reading the checkbox, so
     * the two stay in step only because the constructor sets both together. collectAttributes
     * writes a width only while it is true.
     */
    boolean widthEnabled;
    /**
     * Mirrors specifyHeightBox in the same way, and gates the height that collectAttributes
     * writes.
     */
    boolean heightEnabled;
    /**
     * 0 after OK and 2 otherwise. It starts at 2, so closing the window without a button also
     * reads as cancel.
     */
    int result = 2;

    /**
     * The caller's table, kept by reference. collectAttributes changes it in place and returns it,
     * and colorChanged reads the original bgcolor back from it.
     */
    private Hashtable attributes;

    JLabel titleLabel = new JLabel();
    JLabel alignmentLabel = new JLabel();
    JLabel cellPaddingLabel = new JLabel();
    JLabel cellSpacingLabel = new JLabel();
    JLabel heightLabel = new JLabel();
    JLabel borderLabel = new JLabel();
    JLabel colorHintLabel = new JLabel();
    JLabel colorLabel = new JLabel();

    JTextField cellSpacingField = new JTextField();
    JTextField cellPaddingField = new JTextField();
    JTextField heightField = new JTextField(5);
    JTextField borderField = new JTextField();
    JTextField widthField = new JTextField(5);

    JComboBox alignmentBox = new JComboBox();
    JComboBox colorBox = new JComboBox();

    /**
     * Each numeric field gets its own document instance in buildLayout, so no two fields share
     * text.
     */
    DigitsOnlyDocument cellPaddingDocument = new DigitsOnlyDocument();
    DigitsOnlyDocument cellSpacingDocument = new DigitsOnlyDocument();
    DigitsOnlyDocument borderDocument = new DigitsOnlyDocument();
    DigitsOnlyDocument heightDocument = new DigitsOnlyDocument();
    DigitsOnlyDocument widthDocument = new DigitsOnlyDocument();

    /**
     * The radios in each pair sit in a ButtonGroup, so at most one unit per dimension is selected,
     * and collectAttributes adds "%" unless the pixels radio is selected.
     */
    JRadioButton widthInPercentRadio = new JRadioButton();
    JRadioButton widthInPixelsRadio = new JRadioButton();
    JRadioButton heightInPercentRadio = new JRadioButton();
    JRadioButton heightInPixelsRadio = new JRadioButton();

    ButtonGroup widthGroup = new ButtonGroup();
    ButtonGroup heightGroup = new ButtonGroup();

    /**
     * Both boxes start ticked. The constructor unticks either one whose attribute is absent.
     */
    JCheckBox specifyHeightBox = new JCheckBox("", true);
    JCheckBox specifyWidthBox = new JCheckBox("", true);

    JSeparator topSeparator = new JSeparator();
    JSeparator separator = new JSeparator();
    JButton cancelButton = new JButton();
    JButton okButton = new JButton();
    JSeparator bottomSeparator = new JSeparator();
    JSeparator sideSeparator = new JSeparator();

    /**
     * Shared by the Cancel button and the Escape registration in buildLayout, so both take the
     * same cancel path.
     */
    private ActionListener cancelListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            cancelPressed(e);
        }
    };

    /**
     * buildLayout must run first, because the steps below select items in combo boxes it fills.
     * Any exception, including one from a missing or non-String attribute, is printed, and
     * construction goes on, leaving whatever was already filled.
     */
    public TablePropertiesDialog(Frame fr, Hashtable attribs) {
        super(fr);
        try {
            buildLayout();
            attributes = attribs;
            String propertyName;
            // The combo box is made editable for a moment so setSelectedItem accepts a string that
            // may not be in the list. The selection change fires colorChanged, which records the
            // selected index, -1 when the string matched no entry.
            if (attribs.containsKey("bgcolor")) {
                colorBox.setEditable(true);
                String colorString = (String) attribs.get("bgcolor").toString();
                colorBox.setSelectedItem(colorString);
                colorBox.setEditable(false);
            }
            if (attribs.containsKey("cellspacing")) {
                propertyName = (String) attributes.get("cellspacing");
                cellSpacingField.setText(propertyName);
            }
            // Matching ignores case. Any other value leaves index 0, the default entry, which
            // collectAttributes writes back as "blank".
            if (attribs.containsKey("align")) {
                propertyName = (String) attributes.get("align");
                if (propertyName.equalsIgnoreCase("left")) {
                    alignmentBox.setSelectedIndex(1);
                } else if (propertyName.equalsIgnoreCase("right")) {
                    alignmentBox.setSelectedIndex(2);
                } else if (propertyName.equalsIgnoreCase("center")) {
                    alignmentBox.setSelectedIndex(3);
                }
            }
            if (attribs.containsKey("cellpadding")) {
                propertyName = (String) attributes.get("cellpadding");
                cellPaddingField.setText(propertyName);
            }
            if (attribs.containsKey("border")) {
                propertyName = (String) attributes.get("border");
                borderField.setText(propertyName);
            }
            // A present width enables the field and restores its normal text background. It then
            // splits off a trailing "%", so "50%" shows as 50 with the percent radio set, and
            // "120" shows as 120 with pixels set.
            if (attribs.containsKey("width")) {
                Color backgroundColor = UIManager.getColor("TextField.background");
                widthField.setBackground(backgroundColor);
                widthField.setEditable(true);
                propertyName = (String) attributes.get("width");
                if (propertyName.endsWith("%")) {
                    propertyName = propertyName.substring(0, propertyName.length() - 1);
                    widthInPercentRadio.setSelected(true);
                } else
                    widthInPixelsRadio.setSelected(true);
                widthField.setText(propertyName);
                widthEnabled = true;
            } else {
                // With no width, the checkbox, flag, field and radios are all switched off, and
                // percent is preselected so it is the unit once the width is turned on.
                specifyWidthBox.setSelected(false);
                widthEnabled = false;
                widthField.setEnabled(false);
                widthInPercentRadio.setEnabled(false);
                widthInPixelsRadio.setEnabled(false);
                widthInPercentRadio.setSelected(true);
                // Unless EditorCommandHandler.isMrjRuntime is set, the field is also made
                // non-editable on top of being disabled. The enabling paths always set it editable
                // again.
                if (!EditorCommandHandler.isMrjRuntime) {
                    widthField.setEditable(false);
                }
            }
            // Same split as for width. In the absent case there is no unit selection here, because
            // buildLayout already selected heightInPercentRadio.
            if (attribs.containsKey("height")) {
                Color backgroundColor = UIManager.getColor("TextField.background");
                heightField.setBackground(backgroundColor);
                heightField.setEditable(true);
                propertyName = (String) attributes.get("height");
                if (propertyName.endsWith("%")) {
                    propertyName = propertyName.substring(0, propertyName.length() - 1);
                    heightInPercentRadio.setSelected(true);
                } else
                    heightInPixelsRadio.setSelected(true);
                heightField.setText(propertyName);
                heightEnabled = true;
            } else {
                if (!EditorCommandHandler.isMrjRuntime) {
                    heightField.setEditable(false);
                }
                specifyHeightBox.setSelected(false);
                heightEnabled = false;
                heightField.setEnabled(false);
                heightInPercentRadio.setEnabled(false);
                heightInPixelsRadio.setEnabled(false);
            }
        } catch (Exception ex) {
            // Printed only, so a bad attribute still yields a usable dialog with the other fields
            // filled.
            ex.printStackTrace();
        }
        // Runs outside the try, so names are assigned even when filling failed.
        assignComponentNames();
    }

    /**
     * Gives the interactive components fixed names so they can be found through Component.getName,
     * independent of the localized label texts.
     */
    private void assignComponentNames() {
        cellSpacingField.setName("cellSpacingField");
        cellPaddingField.setName("cellPaddingField");
        heightField.setName("heightField");
        borderField.setName("borderField");
        widthField.setName("widthField");
        alignmentBox.setName("alignmentBox");
        colorBox.setName("colorBox");
        widthInPercentRadio.setName("widthInPercent");
        widthInPixelsRadio.setName("widthInPixels");
        heightInPercentRadio.setName("heightInPercent");
        heightInPixelsRadio.setName("heightInPixels");
        specifyHeightBox.setName("specifyHeight");
        specifyWidthBox.setName("specifyWidth");
    }

    /**
     * Builds and lays out every component, wires the listeners and the focus order, packs the
     * dialog and centres it on screen. It replaces the colorBox created at field initialisation,
     * so all later code uses the box built here.
     */
    private void buildLayout() throws Exception {
        // Escape runs the same listener as Cancel, so result is set to 2 before dispose.
        UIUtils.registerEscape(this, cancelListener);
        String defaultColor = new String(Languages.getString(51));
        String customColor = new String(Languages.getString(299));
        // Index 0 is the default entry, 1 to 16 are fixed hex colours, and the last entry, index
        // 17, opens the chooser in colorChanged. Inserting or removing an entry shifts that index,
        // and the hard-coded 17 there must change with it.
        String constructColors[] = {
            defaultColor, "#000000", "#ffffff", "#008000",
            "#800000", "#808000", "#000080", "#800080",
            "#808080", "#ffff00", "#00ffff", "#ff00ff",
            "#c0c0c0",// these are silver, gray, yellow
            // aqua, fuschia
            "#ff0000", "#0000ff", "#00ff00", "#008080",// these are red, blue, lime, teal
            customColor};
        // The renderer set below draws these entries. Only entries starting with "#" are saved as
        // bgcolor, so the default entry removes the attribute.
        colorBox = new JComboBox(constructColors);
        ColorCellRenderer renderer = new ColorCellRenderer();

        // Replaced by GridBagLayout before any component is added.
        getContentPane().setLayout(null);

        titleLabel.setText(Languages.getString(96));
        alignmentLabel.setText(Languages.getString(15));
        cellPaddingLabel.setText(Languages.getString(31));
        cellSpacingLabel.setText(Languages.getString(33));
        heightLabel.setText(Languages.getString(26));
        borderLabel.setText(Languages.getString(24));

        // The focus chain runs alignment, padding, spacing, width box, width field, pixels,
        // percent, height box, height field, pixels, percent, border, colour, OK, Cancel and back
        // to alignment. Each link is set on a different component, so adding a field means
        // relinking its neighbours.
        cellSpacingField.setNextFocusableComponent(specifyWidthBox);
        cellSpacingField.setDocument(cellSpacingDocument);
        cellSpacingField.setHorizontalAlignment(JTextField.LEFT);

        cellPaddingField.setNextFocusableComponent(cellSpacingField);
        cellPaddingField.setDocument(cellPaddingDocument);
        cellPaddingField.setHorizontalAlignment(JTextField.LEFT);

        // The order of these four items is the contract with the constructor and
        // collectAttributes: 0 default, 1 left, 2 right, 3 center.
        alignmentBox.addItem(Languages.getString(51));
        alignmentBox.addItem(Languages.getString(97));
        alignmentBox.addItem(Languages.getString(214));
        alignmentBox.addItem(Languages.getString(34));
        alignmentBox.setNextFocusableComponent(cellPaddingField);
        alignmentBox.setEditable(false);

        okButton.setNextFocusableComponent(cancelButton);
        okButton.setText(Languages.getString(200));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okPressed(e);
            }
        });

        // Modal, so showing the dialog blocks the caller until OK or Cancel disposes it, and
        // getResult is meaningful only after that.
        setResizable(false);
        setModal(true);
        this.setTitle(Languages.getString(240));

        borderField.setNextFocusableComponent(colorBox);
        borderField.setDocument(borderDocument);
        borderField.setHorizontalAlignment(JTextField.LEFT);

        cancelButton.setNextFocusableComponent(alignmentBox);
        cancelButton.setText(Languages.getString(29));
        cancelButton.addActionListener(cancelListener);

        JPanel buttonPanel = new JPanel();
        UIUtils.setButtonPrefSize(cancelButton, okButton);
        // The button order depends on the VM vendor string: Cancel comes first when it matches, OK
        // first otherwise.
        if (System.getProperty("java.vm.vendor").toLowerCase().indexOf("apple") >= 0) {
            buttonPanel.add(cancelButton);
            buttonPanel.add(okButton);
        } else {
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
        }

        widthField.setNextFocusableComponent(widthInPixelsRadio);
        widthField.setDocument(widthDocument);
        widthField.setHorizontalAlignment(JTextField.LEFT);

        widthInPercentRadio.setNextFocusableComponent(specifyHeightBox);
        widthInPercentRadio.setText(Languages.getString(86));

        widthInPixelsRadio.setNextFocusableComponent(widthInPercentRadio);
        widthInPixelsRadio.setText(Languages.getString(87));

        specifyHeightBox.setNextFocusableComponent(heightField);
        specifyHeightBox.setText(Languages.getString(228));
        specifyHeightBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                toggleHeight(e);
            }
        });

        heightField.setNextFocusableComponent(heightInPixelsRadio);
        heightField.setDocument(heightDocument);
        heightField.setHorizontalAlignment(JTextField.LEFT);

        heightInPercentRadio.setText(Languages.getString(86));

        heightInPixelsRadio.setNextFocusableComponent(heightInPercentRadio);
        heightInPixelsRadio.setText(Languages.getString(87));

        specifyWidthBox.setNextFocusableComponent(widthField);
        specifyWidthBox.setText(Languages.getString(230));
        specifyWidthBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                toggleWidth(e);
            }
        });

        heightInPercentRadio.setNextFocusableComponent(borderField);
        // Makes percent the default height unit when the table has no height, matching what the
        // constructor does for width.
        heightInPercentRadio.setSelected(true);

        colorHintLabel.setText(Languages.getString(296));
        colorLabel.setText(Languages.getString(290) + ":");

        colorBox.setRenderer(renderer);
        colorBox.setEditable(false);
        colorBox.setNextFocusableComponent(okButton);
        colorBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                colorChanged(e);
            }
        });

        widthGroup.add(widthInPercentRadio);
        widthGroup.add(widthInPixelsRadio);
        heightGroup.add(heightInPercentRadio);
        heightGroup.add(heightInPixelsRadio);

        // Enter in any field triggers OK through the root pane's default button.
        okButton.setDefaultCapable(true);
        getRootPane().setDefaultButton(okButton);

        // One GridBagConstraints object is reused for every add, so each component inherits every
        // setting left by the one before. Changing a value here affects all later adds until
        // something resets it.
        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.top = 20;
        gbc.insets.left = 20;
        gbc.insets.right = 6;
        this.getContentPane().add(titleLabel, gbc);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets.left = 0;
        gbc.insets.right = 20;
        this.getContentPane().add(topSeparator, gbc);

        gbc.gridwidth = 2;
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.top = 14;
        gbc.insets.left = 20;
        gbc.insets.right = 0;
        this.getContentPane().add(alignmentLabel, gbc);

        gbc.gridwidth = 1;
        gbc.weightx = 1;
        gbc.insets.left = 0;
        this.getContentPane().add(alignmentBox, gbc);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 0;
        gbc.insets.left = 20;
        gbc.insets.right = 20;
        this.getContentPane().add(specifyWidthBox, gbc);

        // Columns 0 and 1 hold labels, column 2 the padding, spacing and border fields, column 3
        // the width and height fields, and column 4 the unit radios. The width and height fields
        // span two rows so that each pixels/percent pair stacks beside them.
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets.top = 8;
        gbc.insets.left = 20;
        gbc.insets.right = 0;
        this.getContentPane().add(cellPaddingLabel, gbc);

        gbc.gridx = 2;
        gbc.gridwidth = 1;
        gbc.insets.left = 0;
        this.getContentPane().add(cellPaddingField, gbc);

        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridheight = 2;
        gbc.insets.left = 20;
        this.getContentPane().add(widthField, gbc);

        gbc.gridx = 4;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 1;
        gbc.insets.left = 6;
        gbc.insets.right = 20;
        this.getContentPane().add(widthInPixelsRadio, gbc);

        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.insets.left = 20;
        gbc.insets.right = 0;
        this.getContentPane().add(cellSpacingLabel, gbc);

        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridwidth = 1;
        gbc.insets.left = 0;
        this.getContentPane().add(cellSpacingField, gbc);

        gbc.gridx = 4;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets.top = 6;
        gbc.insets.left = 6;
        gbc.insets.right = 20;
        this.getContentPane().add(widthInPercentRadio, gbc);

        // The height checkbox starts at column 3, under the width field. The height field below
        // spans two rows beside its radios, as the width field does.
        gbc.gridx = 3;
        gbc.insets.top = 12;
        gbc.insets.left = 20;
        this.getContentPane().add(specifyHeightBox, gbc);

        gbc.gridwidth = 1;
        gbc.gridheight = 2;
        gbc.insets.top = 6;
        gbc.insets.right = 0;
        this.getContentPane().add(heightField, gbc);

        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 1;
        gbc.insets.left = 6;
        gbc.insets.right = 20;
        this.getContentPane().add(heightInPixelsRadio, gbc);

        gbc.gridx = 4;
        gbc.fill = GridBagConstraints.NONE;
        this.getContentPane().add(heightInPercentRadio, gbc);

        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.top = 14;
        gbc.insets.left = 20;
        gbc.insets.right = 6;
        this.getContentPane().add(heightLabel, gbc);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1;
        gbc.insets.left = 0;
        gbc.insets.right = 20;
        this.getContentPane().add(separator, gbc);

        gbc.gridwidth = 2;
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets.left = 20;
        gbc.insets.right = 0;
        this.getContentPane().add(borderLabel, gbc);

        gbc.gridwidth = 1;
        gbc.insets.left = 0;
        this.getContentPane().add(borderField, gbc);

        gbc.gridx = 0;
        gbc.insets.left = 20;
        this.getContentPane().add(colorHintLabel, gbc);

        gbc.gridx = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets.left = 0;
        gbc.insets.right = 20;
        this.getContentPane().add(sideSeparator, gbc);

        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridwidth = 2;
        gbc.insets.left = 20;
        gbc.insets.right = 0;
        this.getContentPane().add(colorLabel, gbc);

        gbc.gridwidth = 1;
        gbc.insets.left = 0;
        this.getContentPane().add(colorBox, gbc);

        // A RELATIVE gridheight makes this separator the next-to-last row, so the button panel
        // below fills the last row, right-aligned with a 20-pixel bottom margin.
        gbc.gridx = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = GridBagConstraints.RELATIVE;
        gbc.weightx = 1;
        gbc.insets.left = 20;
        gbc.insets.right = 20;
        this.getContentPane().add(bottomSeparator, gbc);

        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets.left = 0;
        gbc.insets.bottom = 20;
        this.getContentPane().add(buttonPanel, gbc);

        // Sizes the dialog from its components' preferred sizes before centring, so getSize below
        // returns the real size.
        pack();

        // center window relative to screen
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Each dimension is clamped to the screen so the centring offset cannot go negative.
        Dimension frameSize = this.getSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        // For example, a 400x300 dialog on a 1280x800 screen goes to (440, 250). A dialog larger
        // than the screen lands at 0 on that axis.
        this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    } // end of layout

    /**
     * Index selected before the latest colour event, starting at 0. It is -1 when the table's
     * initial bgcolor matched no list entry, and cancelling the chooser returns to it.
     */
    int previousColorIndex = 0;


    /**
     * Writes every field back into the attribute table passed to the constructor and returns that
     * same object. Empty or switched-off values are stored as the string "blank" instead of being
     * removed. bgcolor is the one exception and is removed when no hex colour is selected.
     */
    public Hashtable collectAttributes() {
        // The documents let these fields hold only the text that was typed, and collectAttributes
        // does not check its range. An empty field becomes the "blank" marker.
        if (!cellSpacingField.getText().equals(""))
            attributes.put("cellspacing", cellSpacingField.getText());
        else
            attributes.put("cellspacing", "blank");
        if (!cellPaddingField.getText().equals(""))
            attributes.put("cellpadding", cellPaddingField.getText());
        else
            attributes.put("cellpadding", "blank");
        if (!borderField.getText().equals(""))
            attributes.put("border", borderField.getText());
        else
            attributes.put("border", "blank");
        // The index-to-value map follows the item order set in buildLayout. Index 0 and any other
        // index become "blank".
        String align;
        switch (alignmentBox.getSelectedIndex()) {
            case 1:
                align = "left";
                attributes.put("align", align);
                break;
            case 2:
                align = "right";
                attributes.put("align", align);
                break;
            case 3:
                align = "center";
                attributes.put("align", align);
                break;
            default:
                attributes.put("align", "blank");
        }
        // A width is written only when it is both switched on and non-empty. Text typed and then
        // switched off becomes "blank". With percent selected, "50" is stored as "50%".
        if (widthEnabled && !widthField.getText().equals("")) {
            if (widthInPixelsRadio.isSelected())
                attributes.put("width", widthField.getText());
            else {
                String widthValue = widthField.getText() + "%";
                attributes.put("width", widthValue);
            }
        } else
            attributes.put("width", "blank");
        if (heightEnabled && !heightField.getText().equals("")) {
            if (heightInPixelsRadio.isSelected())
                attributes.put("height", heightField.getText());
            else {
                String heightValue = heightField.getText() + "%";
                attributes.put("height", heightValue);
            }
        } else
            attributes.put("height", "blank");

        // Only entries starting with "#" are colours. The default entry removes bgcolor, so the
        // table falls back to having none.
        if (colorBox.getSelectedItem().toString().startsWith("#"))
            attributes.put("bgcolor", colorBox.getSelectedItem().toString());
        else {
            attributes.remove("bgcolor");
        }

        return attributes;
    }

    /**
     * Only sets the result and closes. The caller collects the attributes, so OK alone changes
     * nothing in the table.
     */
    void okPressed(ActionEvent e) {
        result = 0;
        dispose();
    }

    /**
     * Sets the cancel value again, since the dialog may be reused after OK.
     */
    void cancelPressed(ActionEvent e) {
        result = 2;
        dispose();
    }

    /**
     * 0 for OK, 2 for cancel.
     */
    public int getResult() {
        return result;
    }

    /**
     * Flips the width controls between on and off based on widthEnabled. Turning them on also
     * restores the text background and editability, undoing the constructor's or an earlier
     * toggle's off state.
     */
    void toggleWidth(ActionEvent e) {
        if (widthEnabled) {
            widthEnabled = false;
            widthField.setEnabled(false);
            widthInPercentRadio.setEnabled(false);
            widthInPixelsRadio.setEnabled(false);
            if (!EditorCommandHandler.isMrjRuntime) {
                widthField.setEditable(false);
            }
        } else {
            Color backgroundColor = UIManager.getColor("TextField.background");
            widthField.setBackground(backgroundColor);
            widthField.setEditable(true);
            widthEnabled = true;
            widthField.setEnabled(true);
            widthInPercentRadio.setEnabled(true);
            widthInPixelsRadio.setEnabled(true);
        }
    }

    /**
     * Same as toggleWidth for the height controls. The typed text and the unit selection survive a
     * toggle off and back on.
     */
    void toggleHeight(ActionEvent e) {
        if (heightEnabled) {
            heightEnabled = false;
            heightField.setEnabled(false);
            heightInPercentRadio.setEnabled(false);
            heightInPixelsRadio.setEnabled(false);
            if (!EditorCommandHandler.isMrjRuntime) {
                heightField.setEditable(false);
            }
        } else {
            heightEnabled = true;
            heightField.setEnabled(true);
            heightInPercentRadio.setEnabled(true);
            heightInPixelsRadio.setEnabled(true);
            Color backgroundColor = UIManager.getColor("TextField.background");
            heightField.setBackground(backgroundColor);
            heightField.setEditable(true);
        }
    }

    /**
     * Runs on every colour selection, including selections the code makes itself, and always ends
     * by recording the current index for the next cancel.
     */
    void colorChanged(ActionEvent e) {
        // Index 17 is the last fixed entry, the one that opens the chooser. Selecting any other
        // entry only updates previousColorIndex.
        if (colorBox.getSelectedIndex() == 17) {
            ColorChooserDialog colorDialog = new ColorChooserDialog(this);
            if (colorDialog.getResult() == JOptionPane.OK_OPTION) {
                Color color = colorDialog.getColor();
                // Each channel is written in base 16 and padded to two digits. For example, RGB
                // (10, 128, 255) gives "a", "80", "ff", then "0a80ff", so "#0a80ff" is added.
                String red = Integer.toString(color.getRed(), 16);
                String green = Integer.toString(color.getGreen(), 16);
                String blue = Integer.toString(color.getBlue(), 16);
                if (red.length() < 2)
                    red = "0" + red;
                if (green.length() < 2)
                    green = "0" + green;
                if (blue.length() < 2)
                    blue = "0" + blue;
                // The new colour is appended and selected. That selection fires this method again
                // with an index above 17, which simply records it. Picking the same colour twice
                // appends a second identical entry.
                colorBox.addItem("#" + red + green + blue);
                colorBox.setSelectedIndex(colorBox.getItemCount() - 1);
            } else {
                // On cancel the previous selection is restored, so the chooser entry does not stay
                // selected. When the previous index is -1, the table's own bgcolor string is
                // reselected with the same editable trick the constructor uses, since no index
                // points to it.
                if (previousColorIndex < 0 && attributes != null && attributes.containsKey("bgcolor")) {
                    colorBox.setEditable(true);
                    colorBox.setSelectedItem(attributes.get("bgcolor").toString());
                    colorBox.setEditable(false);
                } else {
                    colorBox.setSelectedIndex(previousColorIndex);
                }
            }
        }
        // After a nested selection call, this stores the same index again, so the value is
        // consistent either way.
        previousColorIndex = colorBox.getSelectedIndex();
    }
}
