/*
 * Modal dialog that edits the alignment, the width or height, and the background colour of table
 * cells, starting from a map of string attributes and producing a new one. The constructor builds
 * every widget in buildLayout, then setAttributes maps the incoming values onto localized combo
 * entries, the tri-state box and the unit buttons. isConfirmed tells whether OK closed the dialog,
 * and getAttributes rebuilds a map from whatever the widgets show at that moment. The localized
 * entry Languages.getString(873) stands for values that differ between cells; it is added to a
 * combo only when the incoming map carries the matching "different..." key.
 */
package com.lorvoria.editlive.java2.editor.table2;

import com.lorvoria.editlive.common.DigitsOnlyDocument;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.TriStateCheckBox;
import com.lorvoria.editlive.common.UIUtils;
import com.lorvoria.editlive.java2.editor.color.ColorCellRenderer;
import com.lorvoria.editlive.java2.editor.color.ColorChooserDialog;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class CellPropertiesDialog extends JDialog {
    /**
     * Chooses whether the size controls edit "height" or "width"; the constructor must assign it
     * before buildLayout, which reads it for the checkbox label.
     */
    private boolean heightMode = false;

    private JComboBox hAlignBox;
    private JComboBox vAlignBox;
    private TriStateCheckBox specifySizeBox;
    private JTextField sizeField;
    private JComboBox colorBox;
    /**
     * Index and item to fall back to when the custom colour chooser is cancelled; the index is -1
     * when the selection is a stored colour that is not in the list.
     */
    private int lastColorIndex = 0;
    private Object lastColorItem;
    private JRadioButton pixelsButton;
    private JRadioButton percentButton;

    /**
     * Set to true only by the OK button; cancel and Escape both set it back to false.
     */
    private boolean confirmed = false;

    /**
     * Shared by the Cancel button and the Escape key binding, so both close the dialog the same
     * way.
     */
    private ActionListener cancelListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                confirmed = false;
                CellPropertiesDialog.this.dispose();
            }
        };

    public CellPropertiesDialog(Component owner, 
                                Map attributes, 
                                boolean heightMode) {
        // The second argument makes the dialog modal, attached to the frame that holds the owner
        // component.
        super(JOptionPane.getFrameForComponent(owner), true);

        this.heightMode = heightMode;

        // Widgets must exist before setAttributes fills them, and pack runs last so its size
        // includes any mixed-value entry setAttributes appends.
        buildLayout();
        setAttributes(attributes);
        pack();
        UIUtils.positionDialog(this);
    }

    /**
     * "align" and "valign" are always put, with a null value for the default entry or the mixed
     * entry; for example choosing the default horizontal entry yields align=null and no
     * differentAligns key.
     */
    public Map getAttributes() {
        Map attributes = new HashMap();

        String hAlignVal = (String)hAlignBox.getSelectedItem();
        String hAlign = null;
        // Matching is done against the same localized strings used to fill the box, so the ids
        // here and in buildLayout must stay in step.
        if ( hAlignVal.equals(Languages.getString(97)) ) {
            hAlign = "left";
        } else if ( hAlignVal.equals(Languages.getString(214)) ) {
            hAlign = "right";
        } else if ( hAlignVal.equals(Languages.getString(34)) ) {
            hAlign = "center";
        } else if ( hAlignVal.equals(Languages.getString(873)) ) {
            attributes.put("differentAligns", "true");
        }
        attributes.put("align", hAlign);

        String vAlignVal = (String)vAlignBox.getSelectedItem();
        String vAlign = null;
        if ( vAlignVal.equals(Languages.getString(249)) ) {
            vAlign = "top";
        } else if ( vAlignVal.equals(Languages.getString(27)) ) {
            vAlign = "bottom";
        } else if ( vAlignVal.equals(Languages.getString(111)) ) {
            vAlign = "middle";
        } else if ( vAlignVal.equals(Languages.getString(321)) ) {
            vAlign = "baseline";
        } else if ( vAlignVal.equals(Languages.getString(873)) ) {
            attributes.put("differentVAligns", "true");
        }
        attributes.put("valign", vAlign);

        // Size is written only while the box is ticked; text "50" with percent selected becomes
        // "50%", while pixels adds no suffix.
        if (specifySizeBox.isSelected()) {
            String size = sizeField.getText();

            if (percentButton.isSelected()) {
                size += "%";
            }

            if (heightMode) {
                attributes.put("height", size);
            } else {
                attributes.put("width", size);
            }
        }

        // Anything but the default entry is copied as bgcolor, such as "#ff0000" or a chooser
        // result; the mixed entry is copied too and also raises differentBGColors.
        if (!Languages.getString(51).equals(colorBox.getSelectedItem())) {
            attributes.put("bgcolor", colorBox.getSelectedItem());
            if ( colorBox.getSelectedItem().equals(Languages.getString(873)) ) {
                attributes.put("differentBGColors", "true");
            }
        }

        // State 1 is the state setAttributes sets for differentSizes, and it is reported
        // separately from isSelected.
        if ( specifySizeBox.getState() == 1 ) {
            attributes.put("differentSizes", "true");
        }

        return attributes;
    }

    /**
     * For each property the mixed flag is tested before the concrete value, and matching ignores
     * case, so "LEFT" selects the left entry; an unknown value leaves the first, default entry
     * selected.
     */
    private void setAttributes(Map attributes) {
        if ( attributes.get("differentAligns") != null ) {
            hAlignBox.addItem(Languages.getString(873));
            hAlignBox.setSelectedItem(Languages.getString(873));
        } else if ( attributes.get("align") != null ) {
            String hAlign = (String)attributes.get("align");
            if (hAlign.equalsIgnoreCase("left")) {
                hAlignBox.setSelectedItem(Languages.getString(97));
            } else if (hAlign.equalsIgnoreCase("right")) {
                hAlignBox.setSelectedItem(Languages.getString(214));
            } else if (hAlign.equalsIgnoreCase("center")) {
                hAlignBox.setSelectedItem(Languages.getString(34));
            }
        }

        if ( attributes.get("differentVAligns") != null ) {
            vAlignBox.addItem(Languages.getString(873));
            vAlignBox.setSelectedItem(Languages.getString(873));
        } else if ( attributes.get("valign") != null ) {
            String vAlign = (String)attributes.get("valign");
            if (vAlign.equalsIgnoreCase("top")) {
                vAlignBox.setSelectedItem(Languages.getString(249));
            } else if (vAlign.equalsIgnoreCase("bottom")) {
                vAlignBox.setSelectedItem(Languages.getString(27));
            } else if (vAlign.equalsIgnoreCase("middle")) {
                vAlignBox.setSelectedItem(Languages.getString(111));
            } else if (vAlign.equalsIgnoreCase("baseline")) {
                vAlignBox.setSelectedItem(Languages.getString(321));
            }
        }

        if ( attributes.get("differentBGColors") != null ) {
            // The mixed entry lands at index 18, so the action event this selection fires does not
            // open the colour chooser in onColorChanged.
            colorBox.addItem(Languages.getString(873));
            colorBox.setSelectedItem(Languages.getString(873));
        } else if ( attributes.get("bgcolor") != null ) {
            // A non-editable JComboBox only selects items already in its list, so it is made
            // editable for a moment to show a stored colour such as "#123456"; the action event
            // this fires stores index -1 and that value in lastColorIndex and lastColorItem.
            colorBox.setEditable(true);
            colorBox.setSelectedItem(attributes.get("bgcolor").toString());
            colorBox.setEditable(false);
        }

        // With no stored size the field and both unit buttons are disabled; on the MRJ runtime the
        // field is left editable while disabled.
        String sizeString = null;
        //setting up the layout to reflect the cell's attribute settings
        if (heightMode) {
            if (attributes.get("height") != null) {
                specifySizeBox.setSelected(true);
                sizeField.setEnabled(true);
                sizeString = (String)attributes.get("height");
            } else {
                specifySizeBox.setSelected(false);
                sizeField.setEnabled(false);
                percentButton.setEnabled(false);
                pixelsButton.setEnabled(false);
                if(!EditorCommandHandler.isMrjRuntime){
                    sizeField.setEditable(false);
                }
            }

            setTitle(Languages.getString(871));
        } else {
            if (attributes.get("width") != null) {
                specifySizeBox.setSelected(true);
                sizeField.setEnabled(true);
                sizeField.setEditable(true);
                sizeString = (String)attributes.get("width");
            } else {
                specifySizeBox.setSelected(false);
                sizeField.setEnabled(false);
                percentButton.setEnabled(false);
                pixelsButton.setEnabled(false);
                if(!EditorCommandHandler.isMrjRuntime){
                    sizeField.setEditable(false);
                }
            }

            setTitle(Languages.getString(872));
        }

        // Input " 50% " is trimmed to "50%", selects percent and leaves "50" in the field; a value
        // without a trailing "%" selects pixels, as does having no size at all.
        if ( sizeString != null ) {
            sizeString = sizeString.trim();
            if (sizeString.endsWith("%")) {
                percentButton.setSelected(true);
                sizeString = sizeString.substring(0, sizeString.length() - 1);
            } else {
                pixelsButton.setSelected(true);
            }

            sizeField.setText(sizeString);
        } else {
            pixelsButton.setSelected(true);
        }

        // Mixed sizes put the box in its third state and disable the field again after the
        // branches above.
        if ("true".equalsIgnoreCase((String)attributes.get("differentSizes"))) {
            specifySizeBox.setState(1);
            sizeField.setEnabled(false);
        }
    }

    /**
     * Builds and places all widgets; listeners attached here are already live when setAttributes
     * later changes the selections.
     */
    private void buildLayout() {
        setResizable(false);

        UIUtils.registerEscape(this, cancelListener);

        JLabel alignLabel = new JLabel(Languages.getString(96));
        JSeparator alignSeparator = new JSeparator(SwingConstants.HORIZONTAL);
        JLabel hAlignLabel = new JLabel(Languages.getString(15));
        JLabel vAlignLabel = new JLabel(Languages.getString(322));
        JLabel sizeLabel = new JLabel(Languages.getString(296));
        JSeparator sizeSeparator = new JSeparator(SwingConstants.HORIZONTAL);

        JLabel bgColorLabel = new JLabel(Languages.getString(290));

        final String defaultOption = new String(Languages.getString(51));
        final String customOption = new String(Languages.getString(299));

        // Index 0 is the default entry, 1 to 16 are fixed hex colours and 17 is the custom entry;
        // onColorChanged depends on the custom entry staying at index 17.
        String[] colorNames = new String[] {defaultOption,
                                            "#000000",
                                            "#ffffff",
                                            "#008000",
                                            "#800000",
                                            "#808000",
                                            "#000080",
                                            "#800080",
                                            "#808080",
                                            "#ffff00",
                                            "#00ffff",
                                            "#ff00ff",
                                            "#c0c0c0",
                                            "#ff0000",
                                            "#0000ff",
                                            "#00ff00",
                                            "#008080",
                                            customOption
        };
        colorBox = new JComboBox(colorNames);
        colorBox.setName("_color");
        ColorCellRenderer colorRenderer = new ColorCellRenderer();
        colorRenderer.setName("renderer");
        colorBox.setRenderer(colorRenderer);
        colorBox.setEditable(false);
        // Runs for programmatic selections too, including those made in setAttributes and inside
        // onColorChanged itself.
        colorBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onColorChanged(e);
                }
            });

        hAlignBox = new JComboBox();
        hAlignBox.setName("_hAlign");
        // The first entry in each alignment box is the default, which getAttributes turns into a
        // null value.
        hAlignBox.addItem(Languages.getString(51));
        hAlignBox.addItem(Languages.getString(97));
        hAlignBox.addItem(Languages.getString(214));
        hAlignBox.addItem(Languages.getString(34));

        vAlignBox = new JComboBox();
        vAlignBox.setName("_vAlign");
        vAlignBox.addItem(Languages.getString(51));
        vAlignBox.addItem(Languages.getString(27));
        vAlignBox.addItem(Languages.getString(111));
        vAlignBox.addItem(Languages.getString(249));
        vAlignBox.addItem(Languages.getString(321));

        // Four columns wide; its document is a DigitsOnlyDocument.
        sizeField = new JTextField(new DigitsOnlyDocument(), "", 4);
        sizeField.setName("_size");

        // The label depends on heightMode, which is why the constructor assigns it before calling
        // this method.
        String specifySizeString = heightMode
                ? Languages.getString(228)
                : Languages.getString(230);
        specifySizeBox = new TriStateCheckBox(specifySizeString);
        specifySizeBox.setName("_specSize");
        specifySizeBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onSpecifySizeToggled(e);
                }
            });

        pixelsButton = new JRadioButton(Languages.getString(87));
        pixelsButton.setName("_pixels");
        percentButton = new JRadioButton(Languages.getString(86));
        percentButton.setName("_percent");
        // The group makes the two units exclusive; neither starts selected until setAttributes
        // picks one.
        ButtonGroup group = new ButtonGroup();
        group.add(pixelsButton);
        group.add(percentButton);

        JSeparator actionsSeparator = new JSeparator(SwingConstants.HORIZONTAL);
        JPanel actionsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        actionsPanel.setName("buttons");
        JButton okButton = new JButton(Languages.getString(200));
        okButton.setName("ok");
        okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    confirmed = true;
                    CellPropertiesDialog.this.dispose();
                }
            });
        JButton cancelButton = new JButton(Languages.getString(29));
        cancelButton.setName("cancel");
        cancelButton.addActionListener(cancelListener);
        UIUtils.setButtonPrefSize(okButton, cancelButton);

        // On the MRJ runtime Cancel is placed before OK; elsewhere OK comes first.
        if (EditorCommandHandler.isMrjRuntime) {
            actionsPanel.add(cancelButton);
            actionsPanel.add(okButton);
        } else {
            actionsPanel.add(okButton);
            actionsPanel.add(cancelButton);
        }

        // One GridBagConstraints is reused for every component, so each add changes only the
        // fields that differ and the rest carry over from earlier rows; reordering these blocks
        // changes the layout.
        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // row 1
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.top = 20;
        gbc.insets.left = 20;
        gbc.insets.bottom = 6;
        gbc.insets.right = 4;
        getContentPane().add(alignLabel, gbc);

        // REMAINDER ends the row, so the next component starts a new one.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 0;
        gbc.insets.right = 20;
        getContentPane().add(alignSeparator, gbc);

        // row 2
        gbc.gridwidth = 3;
        gbc.gridheight = 3;
        gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets.top = 0;
        gbc.insets.left = 20;
        gbc.insets.bottom = 8;
        gbc.insets.right = 4;
        getContentPane().add(hAlignLabel, gbc);

        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 0;
        gbc.insets.right = 20;
        getContentPane().add(hAlignBox, gbc);

        // row 3
        gbc.gridx = 0;
        gbc.gridwidth = 3;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets.left = 20;
        gbc.insets.bottom = 12;
        gbc.insets.right = 4;
        getContentPane().add(vAlignLabel, gbc);
        
        gbc.gridx = 3;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 0;
        gbc.insets.right = 20;
        getContentPane().add(vAlignBox, gbc);

        // row 4
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets.bottom = 8;
        getContentPane().add(specifySizeBox, gbc);

        gbc.gridwidth = 1;
        gbc.gridheight = 4;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.bottom = 12;
        getContentPane().add(sizeField, gbc);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets.bottom = 6;
        getContentPane().add(pixelsButton, gbc);

        gbc.gridwidth = 1;
        gbc.insets.bottom = 0;
        getContentPane().add(percentButton, gbc);

        // row 5
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.top = 4;
        gbc.insets.left = 20;
        gbc.insets.bottom = 6;
        gbc.insets.right = 4;
        getContentPane().add(sizeLabel, gbc);

        gbc.gridx = 2;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 0;
        gbc.insets.right = 20;
        getContentPane().add(sizeSeparator, gbc);

        // row 6
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridwidth = 3;
        gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets.top = 0;
        gbc.insets.left = 20;
        gbc.insets.bottom = 12;
        gbc.insets.right = 4;
        getContentPane().add(bgColorLabel, gbc);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 0;
        gbc.insets.right = 20;
        getContentPane().add(colorBox, gbc);

        // row 7
        gbc.insets.left = 20;
        getContentPane().add(actionsSeparator, gbc);

        // row 8
        gbc.insets.bottom = 20;
        getContentPane().add(actionsPanel, gbc);

        // Enter presses OK through the root pane's default button.
        okButton.setDefaultCapable(true);
        getRootPane().setDefaultButton(okButton);

        UIUtils.positionDialog(this);
    }

    /**
     * Unticking disables the field and units; ticking enables them and takes the text field
     * background from the look and feel's "TextField.background" entry.
     */
    protected void onSpecifySizeToggled(ActionEvent e) {
        if (specifySizeBox.isSelected() == false) {
            sizeField.setEnabled(false);
            percentButton.setEnabled(false);
            pixelsButton.setEnabled(false);
            if(!EditorCommandHandler.isMrjRuntime){
                sizeField.setEditable(false);
            }
        } else {
            sizeField.setEnabled(true);
            sizeField.setEditable(true);
            percentButton.setEnabled(true);
            pixelsButton.setEnabled(true);
            // restore the look and feel's text field background
            Color c= UIManager.getColor("TextField.background");
            sizeField.setBackground(c);
        }
    }

    /**
     * Opens the chooser only for the custom entry at index 17; every other selection just updates
     * the fall-back state at the end.
     */
    void onColorChanged(ActionEvent e) {
        // index 17 is the custom colour entry, which opens the colour chooser
        if (colorBox.getSelectedIndex() == 17) {
            ColorChooserDialog cd = new ColorChooserDialog(CellPropertiesDialog.this);
            if (cd.getResult() == JOptionPane.OK_OPTION) {
                Color c = cd.getColor();
                // Each channel is written in base 16 and padded to two digits, so Color(10, 200,
                // 0) gives "a", "c8", "0" and then "#0ac800".
                String r = Integer.toString(c.getRed(), 16);
                String g = Integer.toString(c.getGreen(), 16);
                String b = Integer.toString(c.getBlue(), 16);
                if (r.length() < 2) {
                    r = "0" + r;
                }
                if (g.length() < 2) {
                    g = "0" + g;
                }
                if (b.length() < 2) {
                    b = "0" + b;
                }
                // Each accepted choice appends a new entry; selecting it fires this listener again
                // with an index of 18 or more, so the chooser does not reopen.
                colorBox.addItem("#" + r + g + b);

                colorBox.setSelectedIndex(colorBox.getItemCount() - 1);
            } else {
                // setSelectedIndex also fires this listener again, and the nested call records the
                // restored selection.
                if (lastColorIndex >= 0) {
                    colorBox.setSelectedIndex(lastColorIndex);
                } else {
                    // The previous entry was a stored colour outside the list, so it is restored
                    // by value the same way setAttributes shows it.
                    colorBox.setEditable(true);
                    colorBox.setSelectedItem(lastColorItem);
                    colorBox.setEditable(false);
                }
            }
        }

        // This runs for every selection change, so it always holds the index and item to fall
        // back to if the chooser is cancelled.
        lastColorIndex = colorBox.getSelectedIndex();
        lastColorItem = colorBox.getSelectedItem();
    }

    /**
     * True only when OK closed the dialog; cancel and Escape leave it false.
     */
    public boolean isConfirmed() {
        return confirmed;
    }
}
