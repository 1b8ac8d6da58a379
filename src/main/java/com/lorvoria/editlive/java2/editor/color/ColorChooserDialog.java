package com.lorvoria.editlive.java2.editor.color;

import com.lorvoria.editlive.common.HexColorDocument;
import com.lorvoria.editlive.languages.Languages;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A colour chooser dialog with an additional hexadecimal value field.
 */
public class ColorChooserDialog implements ChangeListener, DocumentListener {

    /**
     * The text box where the hex colour value is shown.
     */
    private JTextField hexField = new JTextField(6);

    /**
     * The actual chooser component containing the chooser panels.
     */
    private JColorChooser chooser = new JColorChooser();

    /**
     * Are we in the middle of updating?
     */
    private boolean updating = false;

    /**
     * The currently created colour.
     */
    private Color color = Color.black;

    /**
     * Have we been accepted? It is to be correct for the dialog's return value
     * to be inverse of this.
     */
    private boolean accepted = true;

    /**
     * The dialog that is showing.
     */
    private JDialog dialog = null;

    /**
     * The dialog is modal, so show() at the end blocks until it closes; getColor and getResult are
     * meant to be read after this constructor returns.
     */
    public ColorChooserDialog(Window parent) {
        chooser.getSelectionModel().addChangeListener(this);

        // Only the first chooser panel gets the hex field. Its layout becomes a vertical box, with
        // glue above and below to centre the new row.
        AbstractColorChooserPanel panel = chooser.getChooserPanels()[0];
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(Box.createGlue());

        Box hexBoxy = Box.createHorizontalBox();
        hexBoxy.add(Box.createGlue());
        hexBoxy.add(new JLabel(
                        Languages.getString(300) + ":"));

        // Pinning the maximum to the preferred size stops BoxLayout from stretching the field
        // across the panel.
        hexField.setMaximumSize(hexField.getPreferredSize());
        hexBoxy.add(hexField);

        // The listener is attached before setText("ffffff") below, so that text runs
        // updateColorFromText and the chooser opens on white.
        HexColorDocument document = new HexColorDocument();
        document.addDocumentListener(this);
        hexField.setDocument(document);

        hexBoxy.add(Box.createGlue());
        panel.add(hexBoxy);

        panel.add(Box.createGlue());

        ActionListener okListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // OK stores false and Cancel stores true; getResult maps false to OK_OPTION.
                accepted = false;
                chooser.hide();
                dialog.dispose();
            }
        };

        ActionListener cancelListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                accepted = true;
                chooser.hide();
                dialog.dispose();
            }
        };

        hexField.setText("ffffff");
        dialog = JColorChooser.createDialog(parent,
                                            Languages.getString(863),
                                            true,
                                            chooser,
                                            okListener,
                                            cancelListener);
        // This must follow createDialog, because setComponentNames dereferences dialog.
        this.setComponentNames();
        dialog.show();
    }

    public void setComponentNames() {
        this.hexField.setName("hexValue");
        this.chooser.setName("chooser");
        this.dialog.setName("dialog");
    }

    public Color getColor() {
        return color;
    }

    /**
     * When the change came from the hex field, writing back to the field would modify its document
     * from inside that document's own listener, which Swing rejects.
     */
    public void stateChanged(ChangeEvent e) {
        if (!updating) {
            hexField.setText(toHex(chooser.getColor()));
            color = chooser.getColor();
        }
    }

    /**
     * Generate a hexadecimal colour representation.
     *
     * @param c The colour to hex.
     * @return A six character hex colour string.
     */
    private String toHex(Color c) {
        // Each channel from 0 to 255 becomes two lowercase hex digits; for example (10, 255, 0)
        // gives "0aff00".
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
        return r + g + b;
    }

    public void changedUpdate(DocumentEvent e) {
        updateColorFromText();
    }

    public void insertUpdate(DocumentEvent e) {
        updateColorFromText();
    }

    public void removeUpdate(DocumentEvent e) {
        updateColorFromText();
    }

    public int getResult() {
        if (!accepted) {
            return JOptionPane.OK_OPTION;
        } else {
            return JOptionPane.CANCEL_OPTION;
        }
    }

    /**
     * Work out the currently selected colour based on what is shown in the hex
     * field.
     */
    private void updateColorFromText() {
        // The flag must be set before chooser.setColor so the stateChanged call it fires leaves
        // the field alone.
        updating = true;
        String value = hexField.getText();
        // Partial input is padded on the right with zeros, so "ff" reads as "ff0000" and empty
        // text as "000000".
        while (value.length() < 6) {
            value += "0";
        }
        color = new Color(Integer.parseInt(value.substring(0, 2), 16),
                          Integer.parseInt(value.substring(2, 4), 16),
                          Integer.parseInt(value.substring(4, 6), 16));
        chooser.setColor(color);
        updating = false;
    }
}
