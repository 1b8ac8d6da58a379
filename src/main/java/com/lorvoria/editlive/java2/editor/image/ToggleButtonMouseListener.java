/*
 * Gives the dialog's source toggle buttons their hover and press look. Entering an unselected
 * button shows the line border on the hover color, and leaving it restores the plain background.
 * Pressing a button first clears the border and color from the image library, local file and DAV
 * buttons, then marks the pressed button with the pressed color and border and selects it.
 */
package com.lorvoria.editlive.java2.editor.image;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JToggleButton;

class ToggleButtonMouseListener extends MouseAdapter {
    private final ServerImageDialog dialog;

    ToggleButtonMouseListener(ServerImageDialog dialog) {
        this.dialog = dialog;
    }

    public void mouseEntered(MouseEvent me) {
        JToggleButton b = (JToggleButton)me.getComponent();
        if (!b.isSelected()) {
            b.setBorder(BorderFactory.createLineBorder(ServerImageDialog.borderColor));
            b.setBackground(ServerImageDialog.hoverColor);
            b.setBorderPainted(true);
        }
    }

    public void mouseExited(MouseEvent event) {
        JToggleButton b = (JToggleButton)event.getComponent();
        if (!b.isSelected()) {
            b.setBackground(ServerImageDialog.backgroundColor);
            b.setBorderPainted(false);
        }
    }

    /**
     * Only the three built-in buttons are reset here. A plugin button keeps its pressed color
     * after another button is chosen, until the pointer leaves it while it is unselected.
     */
    public void mousePressed(MouseEvent e) {
        dialog.localFileButton.setBorderPainted(false);
        dialog.webDavButton.setBorderPainted(false);
        dialog.imageLibraryButton.setBorderPainted(false);
        dialog.localFileButton.setBackground(ServerImageDialog.backgroundColor);
        dialog.webDavButton.setBackground(ServerImageDialog.backgroundColor);
        dialog.imageLibraryButton.setBackground(ServerImageDialog.backgroundColor);
        JToggleButton b = (JToggleButton)e.getComponent();
        b.setBackground(ServerImageDialog.pressedColor);
        b.setBorder(BorderFactory.createLineBorder(ServerImageDialog.borderColor));
        b.setBorderPainted(true);
        b.setSelected(true);
    }

}
