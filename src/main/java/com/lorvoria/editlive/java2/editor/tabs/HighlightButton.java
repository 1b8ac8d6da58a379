/*
 * Button that changes its background and border to show hover and selection. Mouse enter and exit
 * switch between the hover and default looks only while the button is not selected. setSelected
 * applies the selected look, or on deselect the hover or default look according to the hovered
 * flag.
 */
package com.lorvoria.editlive.java2.editor.tabs;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.Border;

/**
 * A button that's  highlighted by changing the background and border.
 */
public class HighlightButton extends JButton implements MouseListener
{
    private static final Color selectedColor = new Color(255, 180, 91);
    private static final Color hoverColor = new Color(255, 234, 182);
    /**
     * Captured from the button's own background when the instance is created; the resting border
     * uses this color, so it blends with the button while keeping the one-pixel width of the hover
     * border.
     */
    private final Color defaultBackground = this.getBackground();
    private final Border defaultBorder = BorderFactory.createLineBorder(defaultBackground);
    private static final Border hoverBorder = BorderFactory.createLineBorder(new Color(0, 0, 109));
    private static final Border selectedBorder = hoverBorder;
    private boolean hovered = false;

    public HighlightButton() {
        setBorder(defaultBorder);
        this.addMouseListener(this);
    }
    public HighlightButton(String t) {
        this();
        this.setText(t);
    }

    public void mouseClicked(MouseEvent e) {}

    public void mousePressed(MouseEvent e)  {  }

    public void mouseReleased(MouseEvent e)  { }

    public void mouseEntered(MouseEvent e)  {
        hovered = true;
        if (!isSelected()) {
            setBackground(hoverColor);
            setBorder(hoverBorder);
        }
        repaint();
    }

    public void mouseExited(MouseEvent e)   {
        hovered = false;
        if (!isSelected()) {
            setBackground(defaultBackground);
            setBorder(defaultBorder);
        }
        repaint();
    }

    public void setSelected(boolean b) {
        super.setSelected(b);
        if (b) {
            setBackground(selectedColor);
            setBorder(selectedBorder);
        } else {
            // Deselecting while the pointer is over the button goes straight to the hover look,
            // because no new enter event will arrive to apply it.
            if (hovered) {
                setBackground(hoverColor);
                setBorder(hoverBorder);
            } else {
                setBackground(defaultBackground);
                setBorder(defaultBorder);
            }
        }
    }

}
